/*
 * Abstract adapter for a list of users that loads more rows as the user scrolls to the end.
 * Binding the last row runs the subclass's cacheInBackground on a worker thread, appends the batch
 * on the UI thread and redraws; an empty batch stops further loading. Subclasses supply the fetch
 * and the progress indicator, and may track paging in the protected pages field. Rows hold their
 * views in a ViewHolder tag so recycled rows skip findViewById.
 */
package com.lordenia.douban.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.lordenia.douban.R;
import com.lordenia.douban.model.User;
import com.lordenia.douban.persistence.PreferencesManager;
import com.lordenia.douban.util.ImageDownloader;
import com.lordenia.douban.util.Util;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FriendsAdapter extends BaseAdapter {
	private static String TAG = "FriendsAdapter";
	private List<User> items;
	private LayoutInflater inflater;
	private final ImageDownloader imageDownloader;
	private Handler handler;
	protected Context context;
	protected PreferencesManager prefManager;

	boolean isFriend;
	
	/**
	 * True while another batch may be fetched; getAndSet lets only one fetch run at a time.
	 */
	private AtomicBoolean keepOnAppending = new AtomicBoolean(true);
	
	/**
	 * Starts at 1; nothing here changes it, so subclasses drive their own paging through it.
	 */
	protected int pages = 1;

	public FriendsAdapter(Context context, Handler handler, PreferencesManager prefManager,
			List<User> objects, ImageDownloader imageDownloader, boolean isFriend) {
		this.items = objects;
		
		inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.context = context;
		this.handler = handler;
		
		// Falls back to Util's friend downloader when none is supplied.
		if (imageDownloader == null)
			this.imageDownloader = Util.getFriendDownloader(context);
		else
			this.imageDownloader = imageDownloader;
		
		this.prefManager = prefManager;
		
		this.isFriend = isFriend;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// Example: with 20 users, binding position 19 while the flag is true starts one fetch
			// and clears the flag.
			if (position == items.size() - 1 && keepOnAppending.getAndSet(false)) {
				toggleProgressView(true);
				// cacheInBackground runs off the UI thread, and items.addAll on it once the batch
				// is there. The flag stays off while the batch is fetched.
				new AsyncTask<Void, Void, List<User>>() {
					@Override
					protected List<User> doInBackground(Void... params) {
						return cacheInBackground();
					}

					@Override
					protected void onPostExecute(List<User> cachedFriends) {
						// A failed fetch (null) leaves the list as it is and lets the last row retry.
						if (cachedFriends != null) {
							items.addAll(cachedFriends);
							notifyDataSetChanged();
						}
						// stop appending once no more users are returned
	                    keepOnAppending.set(cachedFriends == null || cachedFriends.size() != 0);
	                    toggleProgressView(false);
					}
				}.execute();
			}

			ViewHolder holder;
			// The holder is created with the view and stored as its tag, so a recycled view can be
			// cast back to it.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.friend_row, null);

				holder = new ViewHolder();
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
				holder.titleView= (TextView) convertView.findViewById(R.id.title);
				holder.signatureView = (TextView) convertView.findViewById(R.id.signature);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			User user = items.get(position);

			StringBuffer title = new StringBuffer();

			 title.append(user.getName());

			// The city is appended as " @city" only when it is not blank.
			if (user.getCity() != null && user.getCity().trim().length() > 0)
				title.append(" @").append(user.getCity());

			holder.titleView.setText(Html.fromHtml(title.toString()));

			// A blank or null signature clears the text so a recycled row shows nothing stale.
			if (user.getSignature() != null && user.getSignature().trim().length() > 0) {
				holder.signatureView.setText(user.getSignature().trim());
			} else {
			    holder.signatureView.setText("");
			}

			if (user.getIcon() != null) {
			    // The third argument is true only for the first and last rows.
			    imageDownloader.download(user.getIcon(), holder.thumbnail,
	                    position == 0 || position == items.size() - 1, false);
			}
		} catch (Exception ex) {
		    ex.printStackTrace();
		    MobclickAgent.onEvent(context, "adapter_exception", "friend adapter Exception");
		}

		return convertView;
	}

	/**
	 * Called on a worker thread; returns the next batch, an empty list when there are no more
	 * users, or null on failure.
	 */
	public abstract List<User> cacheInBackground();

	/**
	 * Called on the UI thread, with true when a fetch starts and false once its batch has been
	 * handled.
	 */
	public abstract void toggleProgressView(boolean show);

	static class ViewHolder {
		ImageView thumbnail;
		TextView titleView;
		TextView signatureView;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
