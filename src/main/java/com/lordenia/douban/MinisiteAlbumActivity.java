/*
 * Displays a minisite's name and thumbnail, loads its albums into a list, and lets the user toggle
 * the minisite as a favourite. onCreate reads host_name, host_url and host_thumbnail from the
 * launching intent, shows the progress bar and starts RetrieveHostAlbums on the URL. That task
 * parses the albums in the background, then on the UI thread binds them to the list and hides the
 * progress bar. The favourite state is held in isFavourite, read once from the database at
 * creation and flipped by the button only after a successful insert or removal. Tapping an album
 * hands it to the application object and opens AlbumActivity with its details.
 */
package com.lordenia.douban;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lordenia.douban.adapter.AlbumAdapter;
import com.lordenia.douban.doubanapi.html.MiniSiteHtmlParser;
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
 * Shows the albums of a minisite
 * 
 */
public class MinisiteAlbumActivity extends Activity {
	
	/**
	 * Log tag
	 */
	private static final String TAG = MinisiteAlbumActivity.class.getSimpleName();
	
	/**
	 * Used for downloading remote pictures
	 */
    private ImageDownloader imageDownloader = null;
	
	/**
	 * Helper used to operate the favourite data
	 */
	private DatabaseHelper dbHelper = null;
	
	/**
	 * Indicates whether the minisite is in the user's favourites or not
	 */
	private boolean isFavourite = false;
	
    /**
     * Reads the minisite from the intent and starts loading its albums
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        MobclickAgent.onError(this);
        setContentView(R.layout.site_albums);
        
        Intent receivedIntent = getIntent();
        Bundle bundledExtras = receivedIntent.getExtras();
        
        // The launching intent must carry these extras; a missing bundle or host_url makes the
        // later calls throw a NullPointerException.
        String hostName = bundledExtras.getString("host_name");
        String hostUrl = bundledExtras.getString("host_url");
        String hostThumbnail = bundledExtras.getString("host_thumbnail");
        
        // The progress bar is shown before the task starts and is hidden only in onPostExecute, on
        // success or failure alike.
        this.toggleProgressBar(true);
        new RetrieveHostAlbums().execute(hostUrl);
        
        ImageView imageView = (ImageView)findViewById(R.id.site_icon);
        // Assigned after the task is started, but onPostExecute runs on the UI thread only after
        // onCreate returns, so the adapter always receives this downloader.
        imageDownloader = Util.getDownloader(this);
        imageDownloader.download(hostThumbnail, imageView, true, false);
        
        TextView userNameView = (TextView)findViewById(R.id.site_name);
        userNameView.setText(Html.fromHtml(hostName));
        
        dbHelper = new DatabaseHelper(this);
        // The favourite is keyed by the URL's hash code, so every visit with the same host_url
        // builds the same key and the lookup below finds the stored entry.
        final Favorite fav = new Favorite(FavoriteType.MINISITE, hostUrl.hashCode(), hostUrl, hostThumbnail, hostName, null, 0);
        try {
			this.isFavourite = dbHelper.isFavorite(fav);
		} catch (PersistenceException ex) {
			// If the lookup fails, isFavourite stays false and the button shows the inactive icon.
			ex.printStackTrace();
		}
        
        final ImageButton btn = (ImageButton)findViewById(R.id.user_favourite);
        btn.setBackgroundResource(isFavourite ? R.drawable.small_favorite_active : R.drawable.small_favorite);
        
        // If the user already has favoured the minisite, remove it, or add it
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if(MinisiteAlbumActivity.this.isFavourite) {
						dbHelper.removeFavorite(fav);
						btn.setBackgroundResource(R.drawable.small_favorite);
						Toast.makeText(MinisiteAlbumActivity.this.getApplicationContext(), R.string.remove_fav_succ_msg, Toast.LENGTH_SHORT).show();
					} else {
						dbHelper.insertFavorite(fav);
						btn.setBackgroundResource(R.drawable.small_favorite_active);
						Toast.makeText(MinisiteAlbumActivity.this.getApplicationContext(), R.string.add_fav_succ_msg, Toast.LENGTH_SHORT).show();
					}
					// Reached only when the database call succeeded; on an exception the flag and
					// the icon keep their previous state.
					MinisiteAlbumActivity.this.isFavourite = !MinisiteAlbumActivity.this.isFavourite;
				} catch (PersistenceException ex) {
					Toast.makeText(MinisiteAlbumActivity.this.getApplicationContext(), R.string.add_fav_fail_msg, Toast.LENGTH_SHORT).show();
					MobclickAgent.onEvent(MinisiteAlbumActivity.this, "persistence_exception", "Insert fav minisite error");
				}
            }
        });
    }
	
	/**
	 * Just for statistics
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * Just for statistics
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Control the progress bar's status
	 * @param  active whether to show the progress bar or not
	 */
	private void toggleProgressBar(boolean active) {
		if (active) {
			findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.progressbar).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Retrieve host's albums
	 */
	private class RetrieveHostAlbums extends AsyncTask<String, Album, List<Album>> {

		/**
		 * Parse the url and store the albums into a list
		 */
        protected List<Album> doInBackground(String... url) {
    		List<Album> albums = null;
    		try {
    			// Only the first argument is used; any exception, network or parsing, leaves
    			// albums null.
    			albums = MiniSiteHtmlParser.getAlbumsForMinisite(url[0]);
    		} catch (Exception ex) {
    			ex.printStackTrace();
    			MobclickAgent.onEvent(MinisiteAlbumActivity.this, "parser_exception", "mini site Parser Exception");
			}
    		
            return albums;
        }

        /**
         * Bind the albums to the list and open an album when it is clicked
         */
        protected void onPostExecute(final List<Album> result) {
    		// A null result leaves the list unbound, yet the progress bar is still hidden below.
    		if (result != null) {
    			AlbumAdapter adatper = new AlbumAdapter(MinisiteAlbumActivity.this.getApplicationContext(), 0, result, imageDownloader, true);
            	ListView albumsViews = (ListView)MinisiteAlbumActivity.this.findViewById(R.id.site_albums);
            	albumsViews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        				// The position indexes the same list that backs the adapter, so each row
        				// maps to exactly one album.
        				Album album = (Album) result.get(position);
        				Intent intent = new Intent(view.getContext(), AlbumActivity.class);
        				
        				((DoubanFotoApplication) MinisiteAlbumActivity.this.getApplicationContext()).setCurrentAlbum(album);
        				intent.putExtra("album_url", album.getUrl());
        				intent.putExtra("album_name", album.getName());
        				intent.putExtra("album_count", album.getTotal());
        				intent.putExtra("album_desc", album.getDescription());
        				intent.putExtra("channel", Channel.MINISITE.toString());
        				
        				// This activity does not override onActivityResult, so whatever
        				// AlbumActivity returns is ignored.
        				startActivityForResult(intent, 0);
        			}
            	});
            	albumsViews.setAdapter(adatper);
    		}
    		
    		MinisiteAlbumActivity.this.toggleProgressBar(false);
        }
    }
}
