/*
 * Supplies friend or contact rows fetched from the Douban service for the signed-in user. Paging
 * comes from the parent adapter: cacheInBackground fetches the next batch and toggleProgressView
 * drives a spinner and status text in the hosting activity. isFriend chooses between the friend
 * and contact connection.
 */
package com.lordenia.douban.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordenia.douban.R;
import com.lordenia.douban.doubanapi.DoubanService;
import com.lordenia.douban.model.Connection;
import com.lordenia.douban.model.User;
import com.lordenia.douban.persistence.PreferencesManager;
import com.lordenia.douban.util.ImageDownloader;

import java.util.List;

public class RemoteFriendsAdapter extends FriendsAdapter {
	private TextView pendingTextView;
	private ImageView pendingImageView;
	private RotateAnimation rotate = null;

	public RemoteFriendsAdapter(Context context, Handler handler,
			PreferencesManager prefManager, List<User> items,
			ImageDownloader imageDownloader, boolean isFriend,
			RotateAnimation rotate) {
		super(context, handler, prefManager, items, imageDownloader, isFriend);
		// Both views are looked up in the hosting activity, so the context must be an Activity.
		this.pendingImageView = (ImageView) ((Activity) context)
				.findViewById(R.id.main_rotate);
		this.pendingTextView = (TextView) ((Activity) context)
				.findViewById(R.id.updating_text);
		this.rotate = rotate;
	}

	@Override
	public List<User> cacheInBackground() {
		Log.d("Recommendation", "cacheInBackground");
		List<User> users = null;
		try {
			// Friends and contacts differ only in the Connection value sent.
			if (isFriend) {
				users = DoubanService.getFriendOrContacts(
						prefManager.getAccessToken(),
						prefManager.getAccessTokenSecret(),
						prefManager.getCurrentUser().getDoubanId(),
						Connection.FRIEND, pages * 10 + 1);
			} else {
				users = DoubanService
						.getFriendOrContacts(
								prefManager.getAccessToken(),
								prefManager.getAccessTokenSecret(),
								prefManager.getCurrentUser().getDoubanId(),
								Connection.CONTACT, pages * 10 + 1);
			}
			// Advanced only after the call returns, so a failed call repeats the same start index
			// next time.
			pages++;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return users;
	}

	@Override
	public void toggleProgressView(boolean isLoadingMore) {
		// Spins the rotate image with the updating text during a load and shows the updated text
		// when done.
		if (isLoadingMore) {
			pendingImageView.startAnimation(rotate);
			pendingTextView.setText(R.string.updating);
		} else {
			pendingTextView.setText(R.string.updated);
			pendingImageView.clearAnimation();
		}
	}

}
