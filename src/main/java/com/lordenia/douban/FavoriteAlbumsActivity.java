/*
 * Shows the user's saved album favorites from the local database as a list. onCreate fills the
 * shared header layout, creates the database helper and starts a background task. The task reads
 * the album favorite count, loads favorites page by page and turns each into an Album. It then
 * binds them to the list on the UI thread with a click handler that opens AlbumActivity. The
 * progress bar is shown before the task starts and hidden once the list is bound.
 */
package com.lordenia.douban;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordenia.douban.adapter.AlbumAdapter;
import com.lordenia.douban.exception.PersistenceException;
import com.lordenia.douban.model.Album;
import com.lordenia.douban.model.Channel;
import com.lordenia.douban.model.Favorite;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.persistence.DatabaseHelper;
import com.lordenia.douban.util.ImageDownloader;
import com.lordenia.douban.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavoriteAlbumsActivity extends Activity {
	
	private static final String TAG = FavoriteAlbumsActivity.class.getSimpleName();

	private ImageDownloader imageDownloader = null;
	/**
	 * Created in onCreate before the task starts, read on the task's worker thread, and closed in
	 * onDestroy.
	 */
	private DatabaseHelper dbHelper = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.user_albums);

        ImageView icon = (ImageView) findViewById(R.id.user_icon);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.fav_album_big));
        
        imageDownloader = Util.getFriendDownloader(this);
        ((TextView)findViewById(R.id.user_name)).setText(R.string.album_fav_title);
        findViewById(R.id.user_favourite).setVisibility(View.GONE);
        
		dbHelper = new DatabaseHelper(this);
        
        // Must follow the dbHelper assignment, because doInBackground reads dbHelper as soon as
        // the task runs.
        this.retrieveAlbums();
    }
    
    protected void onDestroy() {
    	super.onDestroy();
    	
    	dbHelper.closeDatabase();
    };
    
    
    private void retrieveAlbums(){
    	toggleProgressBar(true);
    	// The parameter array is empty because doInBackground ignores its params.
    	new RetrieveUserAlumsRemoteTask().execute(new String[]{});
    }
    
	private void toggleProgressBar(boolean display){
		if(display){
			findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.progressbar).setVisibility(View.GONE);
		}
	}
	

	private class RetrieveUserAlumsRemoteTask extends AsyncTask<String, String, List<Album>>{
		
		@Override
		protected List<Album> doInBackground(String... params)  {
			List<Album> results = new ArrayList<Album>();
			try {
				List<Favorite> favs = new ArrayList<Favorite>();
				Map<FavoriteType, Integer> map = dbHelper.getFavoriteTypeCounts();
				
				// A missing ALBUM key means there are no album favorites, so the count falls back
				// to 0 rather than unboxing null.
				int alums = map.get(FavoriteType.ALBUM) == null ? 0 : map.get(FavoriteType.ALBUM);
				
				Log.d("favAlbum", String.valueOf(alums));
				// favorites are read page by page, 10 per page
				for(int i = 0 ; i <= alums/10 ; ++i){
					// Pages start at 0 and the bound is inclusive: 25 favorites gives 25/10 = 2,
					// so pages 0, 1 and 2 are read, and 0 favorites still reads page 0.
					favs.addAll(dbHelper.getFavorites(FavoriteType.ALBUM, i));
				}
				
				for(Favorite fav : favs){
					// Each favorite becomes one Album carrying its thumbnail, id, URL, name,
					// description and count, in the order the pages returned them.
					Album album = new Album();
					album.setThumbnil(fav.getThumbnail());
					album.setId(fav.getDoubanId());
					album.setUrl(fav.getDoubanUrl());
					album.setName(fav.getName());
					album.setDescription(fav.getDesc());
					album.setTotal(fav.getCount());
					
					results.add(album);
				}
				
			} catch (PersistenceException e) {
				// On a persistence failure the error is logged and the albums built so far,
				// possibly none, are returned, so the list still gets an adapter.
				Log.e(TAG, e.getMessage(), e);
			}
			
			return results;
		}
		
		@Override
		protected void onPostExecute(final List<Album> albums) {
			// Runs on the UI thread after doInBackground, so views can be touched here.
			AlbumAdapter adatper = new AlbumAdapter(getApplicationContext(), 0, albums, imageDownloader);
			ListView albumsViews = (ListView)findViewById(R.id.user_albums);
			
			albumsViews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes the same list handed to the adapter, so the clicked row
					// and the album match.
					Album album = albums.get(position);
					Intent intent = new Intent(view.getContext(), AlbumActivity.class);
					
					((DoubanFotoApplication)getApplicationContext()).setCurrentAlbum(album);
					// The album goes to the application object and its fields also travel as
					// extras, with channel MY.
					intent.putExtra("album_url", album.getUrl());
					intent.putExtra("album_name", album.getName());
					intent.putExtra("album_count", album.getTotal());
					intent.putExtra("album_desc", album.getDescription());
					intent.putExtra("channel", Channel.MY.toString());
					
					startActivityForResult(intent, 0);
				}
			});
			
        	albumsViews.setAdapter(adatper);
        	
        	// The progress bar is hidden only after the adapter is set, including when the list is
        	// empty.
        	toggleProgressBar(false);
		}
		
	}

}
