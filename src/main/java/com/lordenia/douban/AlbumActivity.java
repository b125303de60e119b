/*
 * Shows one album's header (thumbnail, name with its total, description), a favourite toggle
 * stored in the local database, and a grid of the album's photos fetched off the UI thread.
 * onCreate reads the album URL, name and channel from the launching intent. It takes the Album
 * object itself from the application-wide state: the current event's album for the EVENT channel,
 * the current album otherwise. With no album it finishes at once. The photo task picks a parser by
 * channel, publishes its list to the application state and fills the grid, whose item clicks open
 * FotoTestActivity for the tapped photo.
 */
package com.lordenia.douban;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lordenia.douban.adapter.ImageAdapter;
import com.lordenia.douban.doubanapi.DoubanService;
import com.lordenia.douban.doubanapi.html.AlbumHtmlParser;
import com.lordenia.douban.doubanapi.html.EventHtmlParser;
import com.lordenia.douban.model.Album;
import com.lordenia.douban.model.Channel;
import com.lordenia.douban.model.Favorite;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.model.Foto;
import com.lordenia.douban.persistence.DatabaseHelper;
import com.lordenia.douban.persistence.PreferencesManager;
import com.lordenia.douban.util.ImageDownloader;
import com.lordenia.douban.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends Activity {
	
	/**
	 * Photos shown in the grid; starts as an empty list and is replaced wholesale by each finished
	 * fetch.
	 */
	private List<Foto> fotos = new ArrayList<Foto>();
	/**
	 * Parsed with Channel.valueOf, which throws for a missing or unknown name; it selects both
	 * where onCreate takes the album from and which parser the fetch task calls.
	 */
	private Channel channel = null;
	private static final String TAG = AlbumActivity.class.getName();

	/**
	 * Album page URL and display name from the intent extras; url goes to every parser call, and
	 * both go into the share text.
	 */
	private String url, name;
	/**
	 * Consecutive ids from Menu.FIRST, so they stay distinct; onOptionsItemSelected dispatches on
	 * them.
	 */
	private static final int MENU_REFRESH = Menu.FIRST;
	private static final int MENU_REF_TO_DOUBAN = Menu.FIRST + 1;
	private static final int MENU_SHARE = Menu.FIRST + 2;

	private Album album;
	private ImageDownloader imageDownloader;
	private PreferencesManager prefManager;
	/**
	 * Created on the UI thread in onCreate, so it is bound to the main looper; it is passed to
	 * ImageAdapter.
	 */
	private Handler handler;

	
	private DatabaseHelper dbHelper = null;
	
	/**
	 * Read once from the database in onCreate and flipped only after an insert or remove returns,
	 * so the button icon and this flag stay in step.
	 */
	private boolean isFavourite = false;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		MobclickAgent.enterPage(getApplicationContext(), "ablum");
		handler = new Handler();
		Intent receivedIntent = getIntent();
		Bundle bundledExtras = receivedIntent.getExtras();

		url = bundledExtras.getString("album_url");
		name = bundledExtras.getString("album_name");
		channel = Channel.valueOf(bundledExtras.getString("channel"));

		dbHelper = new DatabaseHelper(this);
		
		if (channel.equals(Channel.EVENT)) {
			album = ((DoubanFotoApplication) getApplicationContext())
					.getCurrentEvent().getAlbum();
		} else {
			album = ((DoubanFotoApplication) getApplicationContext())
					.getCurrentAlbum();
		}

		// Without an album the header, favourite button and fetch are all skipped and the activity
		// ends.
		if (album == null) {
			onDestroy();
			finish();
		} else {
			imageDownloader = Util.getDownloader(getApplicationContext());
			final ImageView album_icon = (ImageView) this
					.findViewById(R.id.album_icon);
			imageDownloader.download(album.getThumbnil(),
					album_icon, true, false);

			TextView album_name = (TextView) this.findViewById(R.id.album_name);
			// Html.fromHtml renders any markup in the name; the total is appended in parentheses,
			// e.g. name "Trip" with total 12 shows "Trip (12)".
			album_name.setText(Html.fromHtml(album.getName() + " ("
					+ album.getTotal() + ")"));

			TextView album_desc = (TextView) this.findViewById(R.id.album_desc);
			// A null description is replaced by an empty string before it reaches Html.fromHtml.
			album_desc.setText(Html.fromHtml(album.getDescription() == null ? ""
					: album.getDescription()));
			
			prefManager = new PreferencesManager(
					getSharedPreferences("MyPrefsFile", MODE_PRIVATE));
			
			// The favourite is keyed on the screen's album: the current event's album for EVENT.
			final Favorite fav = new Favorite(FavoriteType.ALBUM, 
			album.getId(),
			album.getUrl(),
			album.getThumbnil(),
			album.getName(),
			album.getDescription(),
			album.getTotal());
			
			// A failed lookup is only logged, leaving isFavourite false, so the button starts
			// inactive.
			try {
				isFavourite = dbHelper.isFavorite(fav);
			} catch (Exception e) {
				Log.e(TAG, "Fail the db checking favorite", e);
			}
			final ImageButton btn = (ImageButton) this.findViewById(R.id.album_favourite);
			if (isFavourite) {
				btn.setBackgroundResource(R.drawable.small_favorite_active);
			} else {
				btn.setBackgroundResource(R.drawable.small_favorite);
			}
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// If the database call throws, the icon and flag keep their old state and the
					// add-failure toast is shown, for removal as well as insertion.
					try {
						if (isFavourite) {
							dbHelper.removeFavorite(fav);
							btn.setBackgroundResource(R.drawable.small_favorite);
							Toast.makeText(getApplicationContext(), R.string.remove_fav_succ_msg, Toast.LENGTH_SHORT).show();
						} else {
							dbHelper.insertFavorite(fav);
							btn.setBackgroundResource(R.drawable.small_favorite_active);
							Toast.makeText(getApplicationContext(), R.string.add_fav_succ_msg, Toast.LENGTH_SHORT).show();
						}
						isFavourite = !isFavourite;
					} catch (Exception e) {
						MobclickAgent.onEvent(AlbumActivity.this, "persistence_exception", "Insert fav album error");
						Toast.makeText(getApplicationContext(), R.string.add_fav_fail_msg, Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			// First photo fetch; the refresh menu item runs the same task again.
			retrieveAlbums();
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Order values 1 to 3 place refresh, post to Douban and share in that order.
        menu.add(Menu.NONE, MENU_REFRESH, 1, R.string.refresh).setIcon(R.drawable.refresh_icon);
        menu.add(Menu.NONE, MENU_REF_TO_DOUBAN, 2, R.string.menu_to_douban).setIcon(R.drawable.r_to_d);
        menu.add(Menu.NONE, MENU_SHARE, 3, R.string.menu_reference).setIcon(R.drawable.share_icon);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_REFRESH:
        	retrieveAlbums();
            return true;
        case MENU_REF_TO_DOUBAN:
        	toDouban();
        	return true;
        case MENU_SHARE:
        	doReference();
        	return true;
        }
        // Unknown ids return false so the platform can handle them.
        return false;
    }
	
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
	
	/**
	 * Posts off the UI thread. Every exception, including a missing token, ends in the failure
	 * toast. The success toast shows only if the post call returns.
	 */
	private void toDouban() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					DoubanService.postAlbumReference(prefManager.getAccessToken(),
							prefManager.getAccessTokenSecret(), album.getName(),
							" " + getString(R.string.app_ref), album.getId());
					return true;
				} catch (Exception e) {
					Log.d(TAG, "Fail to post to douban.", e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean posted) {
				// onPostExecute runs on the UI thread, where the toast has to be created.
				Toast.makeText(getApplicationContext(), posted ? R.string.succ_to_douban : R.string.fail_to_db, Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	private void retrieveAlbums() {
		// A new task instance is made on each call, because an AsyncTask instance can be executed
		// only once.
		new RetrieveAlbumFotosTask().execute();
	}
	
	private void doReference() {
        Intent intent = new Intent();    
        intent.setAction("android.intent.action.SEND");    
        intent.setType("text/plain");    
        // The text has the form "<share_link>: @<name>, <url>" and is sent as a plain-text
        // ACTION_SEND.
        intent.putExtra("android.intent.extra.TEXT", getString(R.string.share_link) + ": @" + name + ", " + url);
        startActivity(intent);
	}

	private class RetrieveAlbumFotosTask extends
			AsyncTask<String, String, List<Foto>> {

		/**
		 * Album captured on the worker thread before parsing starts; onPostExecute uses it to fill
		 * a zero total and to build the adapter.
		 */
		private Album m_album;
		
		@Override
		protected List<Foto> doInBackground(java.lang.String... params) {
			// Starts as an empty list, so if a parser throws, onPostExecute gets an empty list and
			// shows an empty grid.
			List<Foto> result = new ArrayList<Foto>();
			try {
				// The screen's album, the current event's album for EVENT. onPostExecute uses it
				// through m_album.
				Album album = AlbumActivity.this.album;
				m_album = album;
				// SITE and MINISITE are parsed from the URL alone; EVENT and every other channel
				// also pass the album id.
				if (channel.equals(Channel.EVENT)) {
					result = EventHtmlParser.getFotosForOnlineEvent(url, 0,
							album.getId());
				} else if (channel.equals(Channel.SITE)) {
					result = AlbumHtmlParser.getFotosForSiteAlbum(url, 0);
				} else if (channel.equals(Channel.MINISITE)) {
					result = AlbumHtmlParser.getFotosForMiniSiteAlbum(url, 0);
				} else {
					result = AlbumHtmlParser.getFotosForAlbum(url, 0,
							album.getId());
				}
			} catch (Exception e) {
				Log.e(TAG, "fail to parse album", e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<Foto> result) {
			// The same list goes to the field and to the application state, where the click
			// handler below looks photos up by position.
			fotos = result;
			((DoubanFotoApplication) getApplication()).setCurrentAlbumFotos(result);
			GridView view = (GridView) findViewById(R.id.fotos_grid);
			// A total of 0 is replaced by the fetched count, e.g. 0 becomes 18 when 18 photos came
			// back; a nonzero total is kept.
			if (m_album != null && m_album.getTotal() == 0) {
				m_album.setTotal(result.size());
			}
			// The 18 given to the adapter is sent again as "fotos_in_page" on click, so both get
			// the same value.
			view
					.setAdapter(new ImageAdapter(handler, m_album,
							AlbumActivity.this, fotos, channel,
							18, imageDownloader));
			view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position indexes the list that onPostExecute stored in the application.
					final Foto foto = ((DoubanFotoApplication) getApplication()).getCurrentAlbumFotos().get(
							position);
					((DoubanFotoApplication) getApplicationContext())
							.setCurrentViewPhoto(foto);
					Intent intent = new Intent(view.getContext(),
							FotoTestActivity.class);
					intent.putExtra("foto_url", foto.getUrl());
					Log.d("AlbumActivity", "position is :" + position
							+ " foto index is:" + foto.getIndex() + "foto size is:"
							+ ((DoubanFotoApplication) getApplication())
							.getCurrentAlbumFotos().size());
					intent
							.putExtra("foto_index", foto.getIndex());
					intent.putExtra("foto_desc", foto.getDescription());
					intent.putExtra("fotos_in_page", 18);
					// The channel extra is ALBUM here whatever channel this screen was opened
					// with.
					intent.putExtra("channel", Channel.ALBUM.toString());
					// album_total comes from the application's current album, not from m_album,
					// and is left out when that album is null.
					if (((DoubanFotoApplication) getApplication())
							.getCurrentAlbum() != null) {
						intent
								.putExtra("album_total", ((DoubanFotoApplication) getApplication())
										.getCurrentAlbum().getTotal());
					}
					startActivityForResult(intent, 0);
				}
			});
		}

	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<Foto> getFotos() {
		return this.fotos;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the DatabaseHelper created in onCreate, which the favourite button uses.
		dbHelper.closeDatabase();
	}
}
