/*
 * Displays a site's name and thumbnail, loads the albums of all its rooms into one list, and lets
 * the user toggle the site as a favourite. onCreate reads host_name, host_url and host_thumbnail
 * from the intent, shows the progress bar and starts RetrieveHostAlbums on the URL. The task
 * parses the site's rooms in the background; on the UI thread it flattens their albums into one
 * list, binds it and hides the progress bar. The favourite state is held in isFavourite, read from
 * the database at creation and flipped only after a successful insert or removal; onDestroy closes
 * the database.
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
import com.lordenia.douban.model.minisite.Room;
import com.lordenia.douban.persistence.DatabaseHelper;
import com.lordenia.douban.util.ImageDownloader;
import com.lordenia.douban.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Show the content of the site
 * 
 */
public class SiteAlbumActivity extends Activity {
	
	/**
	 * Log tag
	 */
	private static final String TAG = SiteAlbumActivity.class.getSimpleName();
	
	/**
	 * Used for downloading remote pictures
	 */
    private ImageDownloader imageDownloader;
	
	/**
	 * Helper used to operate the favourite data
	 */
	private DatabaseHelper dbHelper = null;
	
	/**
	 * Indicates whether the site is in the user's favourites or not
	 */
	private boolean isFavourite = false;
	
	/**
	 * Reads the site from the intent, starts loading its albums and sets up the favourite button
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        MobclickAgent.onError(this);
        
        // Replaced by the downloader from getFriendDownloader before anything uses it, so that
        // later one is what the thumbnail and the album list use.
        imageDownloader = Util.getDownloader(this);
        
        setContentView(R.layout.site_albums);
        
        Intent receivedIntent = getIntent();
        Bundle bundledExtras = receivedIntent.getExtras();
        
        final String hostName = bundledExtras.getString("host_name");
        final String hostUrl = bundledExtras.getString("host_url");
        String hostThumbnail = bundledExtras.getString("host_thumbnail");
        
    	this.toggleProgressBar(true);
        // onPostExecute cannot run until onCreate returns, so by then the layout is set and
        // imageDownloader holds the downloader assigned below.
        new RetrieveHostAlbums().execute(hostUrl);
        
        ImageView imageView = (ImageView)findViewById(R.id.site_icon);
        imageDownloader = Util.getFriendDownloader(this);
        imageDownloader.download(hostThumbnail, imageView, true, false);
        
        TextView userNameView = (TextView)findViewById(R.id.site_name);
        // The name is rendered as HTML, so markup or entities in host_name are interpreted rather
        // than shown literally.
        userNameView.setText(Html.fromHtml(hostName));
        
        dbHelper = new DatabaseHelper(this);
        // Stored with the MINISITE favourite type and keyed by the URL's hash code, so each visit
        // with the same host_url finds the same entry.
        final Favorite fav = new Favorite(FavoriteType.MINISITE, hostUrl.hashCode(), hostUrl, hostThumbnail, hostName, null, 0);
        try {
			this.isFavourite = dbHelper.isFavorite(fav);
		} catch (PersistenceException ex) {
			// On a lookup failure isFavourite stays false and the inactive icon is shown.
			ex.printStackTrace();
		}
        
        final ImageButton btn = (ImageButton)findViewById(R.id.user_favourite);
        if(isFavourite) {
        	btn.setBackgroundResource(R.drawable.small_favorite_active);
        } else {
        	btn.setBackgroundResource(R.drawable.small_favorite);
        }
        
        // Fairly simple procedure
        // If the user already has favoured the site, remove it
        // Or add the site
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if(SiteAlbumActivity.this.isFavourite) {
						dbHelper.removeFavorite(fav);
						btn.setBackgroundResource(R.drawable.small_favorite);
						Toast.makeText(SiteAlbumActivity.this.getApplicationContext(), R.string.remove_fav_succ_msg, Toast.LENGTH_SHORT).show();
					} else {
						dbHelper.insertFavorite(fav);
						btn.setBackgroundResource(R.drawable.small_favorite_active);
						Toast.makeText(SiteAlbumActivity.this.getApplicationContext(), R.string.add_fav_succ_msg, Toast.LENGTH_SHORT).show();
					}
				
					// Reached only when the database call succeeded; an exception leaves both the
					// flag and the icon unchanged.
					SiteAlbumActivity.this.isFavourite = !SiteAlbumActivity.this.isFavourite;
				} catch (PersistenceException ex) {
					Toast.makeText(SiteAlbumActivity.this.getApplicationContext(), R.string.add_fav_fail_msg, Toast.LENGTH_SHORT).show();
					MobclickAgent.onEvent(SiteAlbumActivity.this, "persistence_exception", "Insert fav site error");
				}
            }
        });
	}
	
	/**
	 * Closes the database
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// dbHelper is created in onCreate, so the database opened for this screen is released when
		// the activity is destroyed.
		dbHelper.closeDatabase();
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
	private class RetrieveHostAlbums extends AsyncTask<String, Room, List<Room>> {
		/**
		 * Parse the url and store the rooms into a list
		 */
        protected List<Room> doInBackground(String... url) {
    		List<Room> rooms = null;
    		try {
    			// Only the first URL is parsed; any exception leaves rooms null, which
    			// onPostExecute treats as nothing to show.
    			rooms = MiniSiteHtmlParser.parseSite(url[0]);
    		} catch (Exception ex) {
    			ex.printStackTrace();
    			MobclickAgent.onEvent(SiteAlbumActivity.this, "parser_exception", "site album Parser Exception");
			}
    		
            return rooms;
        }

        /**
         * Collect the albums of all rooms, bind them to the list
         * and open an album when it is clicked
         */
        protected void onPostExecute(final List<Room> result) {
    		// With a null result the list stays empty, yet the progress bar is still hidden below.
    		if (result != null) {
    			final List<Album> albums = new ArrayList<Album>();
    			// Rooms are flattened in order, skipping rooms without albums: rooms holding 3,
    			// null and 2 albums give a list of 5, the first room's 3 followed by the third
    			// room's 2.
    			for (Room room : result) {
    				if (room.getAlbums() != null) {
    					albums.addAll(room.getAlbums());
    				}
    			}
    			
    			AlbumAdapter adatper = new AlbumAdapter(SiteAlbumActivity.this.getApplicationContext(), 0, albums, imageDownloader, true);
            	ListView albumsViews = (ListView)SiteAlbumActivity.this.findViewById(R.id.site_albums);
            	albumsViews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        				// The position indexes the flattened list that backs the adapter, so a row
        				// maps to its album regardless of which room it came from.
        				Album album = (Album) albums.get(position);
        				Intent intent = new Intent(view.getContext(), AlbumActivity.class);
        				
        				((DoubanFotoApplication)SiteAlbumActivity.this.getApplicationContext()).setCurrentAlbum(album);
        				intent.putExtra("album_url", album.getUrl());
        				intent.putExtra("album_name", album.getName());
        				intent.putExtra("album_count", album.getTotal());
        				intent.putExtra("album_desc", album.getDescription());
        				// Tags the album as coming from a site, whereas the minisite screen passes
        				// Channel.MINISITE.
        				intent.putExtra("channel", Channel.SITE.toString());
        				
        				// No onActivityResult override exists here, so the result of AlbumActivity
        				// is ignored.
        				startActivityForResult(intent, 0);
        			}
            	});
            	albumsViews.setAdapter(adatper);
    		}
    		
    		SiteAlbumActivity.this.toggleProgressBar(false);
        }
    }
}
