/*
 * Shows the user's saved event favorites from the local database as a list. It uses the same
 * header layout as the album list. onCreate creates the database helper and starts a background
 * task, which reads the event favorite count and loads favorites page by page. Each favorite is
 * turned into an Event, and the events are bound on the UI thread to a list whose rows open
 * EventDetailActivity. The helper is closed in onDestroy.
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

import com.lordenia.douban.adapter.EventAdapter;
import com.lordenia.douban.model.Album;
import com.lordenia.douban.model.Event;
import com.lordenia.douban.model.EventType;
import com.lordenia.douban.model.Favorite;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.persistence.DatabaseHelper;
import com.lordenia.douban.util.ImageDownloader;
import com.lordenia.douban.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavoriteEventsActivity extends Activity {

	private static final String TAG = FavoriteEventsActivity.class.getSimpleName();

	private ImageDownloader imageDownloader = null;
	/**
	 * Assigned in onCreate before the task is started, used by the task on its worker thread, and
	 * closed in onDestroy.
	 */
	private DatabaseHelper dbHelper = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.user_albums);

        ImageView icon = (ImageView) findViewById(R.id.user_icon);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.fav_event_big));
        
        imageDownloader = Util.getFriendDownloader(this);
        ((TextView)findViewById(R.id.user_name)).setText(R.string.event_fav);
        findViewById(R.id.user_favourite).setVisibility(View.GONE);
        
        dbHelper = new DatabaseHelper(this);
        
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
	

	private class RetrieveUserAlumsRemoteTask extends AsyncTask<String, String, List<Event>>{
		
		@Override
		protected List<Event> doInBackground(String... params)  {
			List<Event> results = new ArrayList<Event>();
			try {
				List<Favorite> favs = new ArrayList<Favorite>();
				Map<FavoriteType, Integer> map = dbHelper.getFavoriteTypeCounts();
				
				// If no EVENT entry exists in the count map, the count is 0 rather than an
				// unboxing of null.
				int events = map.get(FavoriteType.EVENT) == null ? 0 : map.get(FavoriteType.EVENT);
				
				// favorites are read page by page, 10 per page
				for(int i = 0 ; i <= events/10 ; ++i){
					// The inclusive bound reads pages 0 through events/10; with 14 events that is
					// pages 0 and 1.
					favs.addAll(dbHelper.getFavorites(FavoriteType.EVENT, i));
				}
				
				for(Favorite fav : favs){
					Event event = new Event();
					// The thumbnail is held on an Album attached to the event rather than on the
					// event itself.
					Album album = new Album();
					album.setThumbnil(fav.getThumbnail());
					event.setAlbum(album);
					event.setId(fav.getDoubanId());
					event.setUrl(fav.getDoubanUrl());
					// The type comes only from the URL: a URL containing "/online/" marks the
					// event ONLINE, and a null or any other URL marks it OFFLINE.
					if(fav.getDoubanUrl() != null && fav.getDoubanUrl().indexOf("/online/") != -1){
						event.setType(EventType.ONLINE);
					}else{
						event.setType(EventType.OFFLINE);
					}
					event.setName(fav.getName());
					event.setDescription(fav.getDesc());
					
					results.add(event);
				}
				
			}catch (Exception e) {
				// Any exception is logged, and whatever events were built before it are still
				// returned to the UI.
				Log.e(TAG, e.getMessage(), e);
			}
			return results;
		}
		
		@Override
		protected void onPostExecute(final List<Event> albums) {
			// Runs on the UI thread once doInBackground has returned its list.
			EventAdapter adatper = new EventAdapter(getApplicationContext(), 0, albums, imageDownloader);
			ListView albumsViews = (ListView)findViewById(R.id.user_albums);
			
			albumsViews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The name says album, but this is the clicked Event, taken from the same list
					// the adapter shows.
					Event album = albums.get(position);
					Intent intent = new Intent(view.getContext(), EventDetailActivity.class);
					
					((DoubanFotoApplication)getApplicationContext()).setCurrentEvent(album);
					
					// The detail screen gets the event only through the application object; the
					// intent carries no extras.
					startActivityForResult(intent, 0);
				}
			});
			
        	albumsViews.setAdapter(adatper);
        	
        	// The progress bar is hidden after the adapter is set, even when no events were
        	// loaded.
        	toggleProgressBar(false);
		}
		
	}

}
