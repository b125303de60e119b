/*
 * Supplies friend rows from users saved as favorites in the local database instead of from the
 * network. Paging comes from the parent adapter: each call to cacheInBackground reads the next
 * page of user favorites and turns each one into a User. There is no progress indicator for local
 * loads.
 */
package com.lordenia.douban.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lordenia.douban.exception.PersistenceException;
import com.lordenia.douban.model.Favorite;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.model.User;
import com.lordenia.douban.persistence.DatabaseHelper;
import com.lordenia.douban.persistence.PreferencesManager;
import com.lordenia.douban.util.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class LocalFriendsAdapter extends FriendsAdapter {

	public LocalFriendsAdapter(Context context, Handler handler,
			PreferencesManager prefManager, List<User> items,
			ImageDownloader imageDownloader, boolean isFriend) {
		super(context, handler, prefManager, items, imageDownloader, isFriend);
	}

	@Override
	public List<User> cacheInBackground() {
		List<User> results = new ArrayList<User>();
		try {
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			List<Favorite> favs = dbHelper.getFavorites(FavoriteType.USER,
					pages++);

			for (Favorite fav : favs) {
				User user = new User();
				user.setIcon(fav.getThumbnail());
				user.setDoubanId(fav.getDoubanId());
				user.setDoubanURL(fav.getDoubanUrl());
				user.setName(fav.getName());
				user.setSignature(fav.getDesc());
				results.add(user);
			}
		} catch (PersistenceException e) {
			Log.e("localAdapters", e.getMessage(), e);
		}

		return results;
	}

	@Override
	public void toggleProgressView(boolean isLoadingMore) {
	}
}
