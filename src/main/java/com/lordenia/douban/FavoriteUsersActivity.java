/*
 * Shows the users saved locally as favourites. A background task reads the USER favourites from
 * the database and copies each one into a User. On the UI thread the list is then bound to a
 * LocalFriendsAdapter, and tapping a row opens UserAlbumsActivity. The DatabaseHelper opened in
 * onCreate is shared with that task and closed in onDestroy. The progress bar stays visible from
 * the start of the load until the adapter is set.
 */
package com.lordenia.douban;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordenia.douban.adapter.FriendsAdapter;
import com.lordenia.douban.adapter.LocalFriendsAdapter;
import com.lordenia.douban.exception.PersistenceException;
import com.lordenia.douban.model.Favorite;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.model.User;
import com.lordenia.douban.persistence.DatabaseHelper;
import com.lordenia.douban.util.ImageDownloader;
import com.lordenia.douban.util.Util;

import java.util.ArrayList;
import java.util.List;

public class FavoriteUsersActivity extends Activity {
	private final static String TAG = FavoriteUsersActivity.class
			.getSimpleName();
	private Handler handler;
	private ImageDownloader imageDownloader = null;
	private DatabaseHelper dbHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the user albums layout: its header icon gets the favourites drawable, its name
		// shows the favourites title, and its favourite control is hidden.
		setContentView(R.layout.user_albums);

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.user_icon);
		imageView.setImageDrawable(getResources().getDrawable(
				R.drawable.fav_user_big));
		imageDownloader = Util.getDownloader(this);

		((TextView) findViewById(R.id.user_name))
				.setText(R.string.user_fav_title);
		// Hides the header's favourite control, which this screen does not wire to any action.
		findViewById(R.id.user_favourite).setVisibility(View.GONE);

		dbHelper = new DatabaseHelper(this);

		// Created on the UI thread, so it is bound to the main looper; it is handed to the adapter
		// in onPostExecute.
		handler = new Handler();
		retrieveFavUsers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbHelper.closeDatabase();
	}

	private void retrieveFavUsers() {
		toggleProgressBar(true);
		new RetrieveUserAlumsRemoteTask().execute();
	}

	private void toggleProgressBar(boolean show) {
		if (show) {
			findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.progressbar).setVisibility(View.GONE);
		}
	}

	private class RetrieveUserAlumsRemoteTask extends
			AsyncTask<String, String, List<User>> {

		@Override
		protected List<User> doInBackground(String... params) {
			List<User> result = new ArrayList<User>();
			List<Favorite> albums;
			try {
				albums = dbHelper.getFavorites(FavoriteType.USER, 0);
				for (Favorite fav : albums) {
					User user = new User();
					user.setIcon(fav.getThumbnail());
					user.setDoubanId(fav.getDoubanId());
					user.setDoubanURL(fav.getDoubanUrl());
					user.setName(fav.getName());
					user.setSignature(fav.getDesc());
					result.add(user);
				}
			} catch (PersistenceException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(final List<User> albums) {
			FriendsAdapter adatper = new LocalFriendsAdapter(
					FavoriteUsersActivity.this, handler, null, albums,
					imageDownloader, false);
			ListView albumsViews = (ListView) findViewById(R.id.user_albums);
			albumsViews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int index, long id) {
					User user = albums.get(index);
					Intent intent = new Intent(view.getContext(),
							UserAlbumsActivity.class);
					((DoubanFotoApplication) getApplicationContext())
							.setCurrentUser(user);
					FavoriteUsersActivity.this.startActivityForResult(intent,
							0);
				}
			});

			albumsViews.setAdapter(adatper);
			toggleProgressBar(false);
		}
	}
}
