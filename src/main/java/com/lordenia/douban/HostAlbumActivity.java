/*
 * Reads host_name, host_url and host_thumbnail from the intent, shows the host header, and loads
 * the albums in a background task that parses the host page. Tapping an album in the resulting
 * list opens AlbumActivity. The three host fields are set once in onCreate and reused by the
 * refresh, events and favourite actions. Each favourite change opens its own DatabaseHelper.
 */
package com.lordenia.douban;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lordenia.douban.adapter.AlbumAdapter;
import com.lordenia.douban.doubanapi.html.AlbumHtmlParser;
import com.lordenia.douban.exception.PersistenceException;
import com.lordenia.douban.model.Album;
import com.lordenia.douban.model.Channel;
import com.lordenia.douban.model.Favorite;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.persistence.DatabaseHelper;
import com.lordenia.douban.util.ImageDownloader;
import com.lordenia.douban.util.Util;

import java.util.List;

/**
 * Lists a host's albums, parsed from the page at the host_url extra, with menu items to refresh, keep
 * the host as a minisite favourite or open the host's events.
 */
public class HostAlbumActivity extends Activity {
	/**
	 * The ids only need to be distinct within this menu; the display order comes from the third
	 * argument of menu.add, not from these offsets.
	 */
	private static final int MENU_REFRESH = Menu.FIRST + 2;
	private static final int MENU_FAVOURITE_USER = Menu.FIRST + 11;
	private static final int MENU_UN_FAVOURITE_USER = Menu.FIRST + 12;
	private static final int MENU_CHECK_EVENTS = Menu.FIRST + 6;

	private ImageDownloader imageDownloader = null;
	private String hostUrl = null;
	private String hostName = null;
	private String hostThumbnail = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.host_albums);

		Intent receivedIntent = getIntent();
		Bundle bundledExtras = receivedIntent.getExtras();
		hostName = bundledExtras.getString("host_name");
		hostUrl = bundledExtras.getString("host_url");
		hostThumbnail = bundledExtras.getString("host_thumbnail");

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.host_icon);
		imageDownloader = Util.getDownloader(this);
		imageDownloader.download(hostThumbnail, imageView, true, false);

		TextView userNameView = (TextView) findViewById(R.id.host_name);
		// Html.fromHtml renders any markup or entities in the host name.
		userNameView.setText(Html.fromHtml(hostName));
		retrieveHostAlbums();
	}

	private void retrieveHostAlbums() {
		toggleProgressBar(true);
		new RetrieveHostAlbums().execute(hostUrl);
	}

	/**
	 * Passes the same three host extras on, which HostEventsActivity reads in its onCreate.
	 */
	private void checkEvents() {
		Intent intent = new Intent(this, HostEventsActivity.class);
		intent.putExtra("host_url", hostUrl);
		intent.putExtra("host_name", hostName);
		intent.putExtra("host_thumbnail", hostThumbnail);
		startActivityForResult(intent, 0);
	}

	private void toggleProgressBar(boolean show) {
		if (show) {
			findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.progressbar).setVisibility(View.GONE);
		}
	}

	/**
	 * Make sure you call onResume/onPause In every activity
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 1, R.string.refresh);
		menu.add(0, MENU_FAVOURITE_USER, 2, R.string.menu_fav_user);
		menu.add(0, MENU_CHECK_EVENTS, 3, R.string.menu_check_events);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the ids handled below and becomes false otherwise, so the framework can
		// pass unknown items on.
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_REFRESH:
			retrieveHostAlbums();
			break;
		case MENU_CHECK_EVENTS:
			checkEvents();
			break;
		case MENU_FAVOURITE_USER:
			try {
				// Uses a helper created for this one call, since the activity keeps no
				// DatabaseHelper as a field.
				new DatabaseHelper(this).insertFavorite(hostFavorite());
				Toast.makeText(getApplicationContext(), R.string.add_fav_succ_msg, Toast.LENGTH_SHORT).show();
			} catch (PersistenceException e) {
				Toast.makeText(getApplicationContext(), R.string.add_fav_fail_msg, Toast.LENGTH_SHORT).show();
				MobclickAgent.onEvent(this, "persistence_exception", "Insert fav host error");
			}
			break;
		case MENU_UN_FAVOURITE_USER:
			try {
				new DatabaseHelper(this).removeFavorite(hostFavorite());
				Toast.makeText(getApplicationContext(), R.string.remove_fav_succ_msg, Toast.LENGTH_SHORT).show();
			} catch (PersistenceException e) {
				Toast.makeText(getApplicationContext(), R.string.add_fav_fail_msg, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * The host as a minisite favourite, keyed on its url as SiteAlbumActivity keys a site.
	 */
	private Favorite hostFavorite() {
		return new Favorite(FavoriteType.MINISITE, hostUrl.hashCode(), hostUrl, hostThumbnail, hostName, null, 0);
	}

	private class RetrieveHostAlbums extends AsyncTask<String, Album, List<Album>> {

		@Override
		protected List<Album> doInBackground(String... params) {
			List<Album> albums = null;
			try {
				albums = AlbumHtmlParser.getAlbumsForHost(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return albums;
		}

		@Override
		protected void onPostExecute(final List<Album> result) {
			if (result != null) {
				AlbumAdapter adatper = new AlbumAdapter(
						getApplicationContext(), 0, result, imageDownloader);
				ListView albumsViews = (ListView) findViewById(R.id.host_albums);
				albumsViews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int index, long id) {
						Album album = result.get(index);
						Intent intent = new Intent(view.getContext(),
								AlbumActivity.class);
						((DoubanFotoApplication) getApplicationContext())
								.setCurrentAlbum(album);
						intent.putExtra("album_url", album.getUrl());
						intent.putExtra("album_name", album.getName());
						intent.putExtra("album_count",
								album.getTotal());
						intent.putExtra("album_desc", album.getDescription());
						intent.putExtra("channel", Channel.MY.toString());
						HostAlbumActivity.this.startActivityForResult(intent,
								0);
					}
				});
				albumsViews.setAdapter(adatper);
			}
			toggleProgressBar(false);
		}
	}
}
