/*
 * Shows the user's saved minisite favorites from the local database as a list. onCreate fills the
 * shared header layout, creates the database helper and starts a background task. The task loads
 * the minisite favorites page by page and keeps only thumbnail, URL and name for each. On the UI
 * thread the sites are bound to the list. A tap on a site picks the album screen from the pattern
 * in its URL, and nothing opens when no pattern matches.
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

import com.lordenia.douban.adapter.MinisiteAdapter;
import com.lordenia.douban.exception.PersistenceException;
import com.lordenia.douban.model.Favorite;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.model.minisite.Minisite;
import com.lordenia.douban.persistence.DatabaseHelper;
import com.lordenia.douban.util.ImageDownloader;
import com.lordenia.douban.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavoriteMinisitesActivity extends Activity {
	
	private static final String TAG = FavoriteMinisitesActivity.class.getSimpleName();

	private ImageDownloader imageDownloader = null;
	/**
	 * Created in onCreate before the task starts, used on the task's worker thread, and closed in
	 * onDestroy.
	 */
	private DatabaseHelper dbHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_albums);

		ImageView icon = (ImageView) findViewById(R.id.user_icon);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.fav_site_big));

		imageDownloader = Util.getFriendDownloader(this);
		((TextView)findViewById(R.id.user_name)).setText(R.string.minisite_fav_title);
		findViewById(R.id.user_favourite).setVisibility(View.GONE);
		
		dbHelper = new DatabaseHelper(this);
		this.retrieveFavUsers();
	}
    
	protected void onDestroy() {
    	super.onDestroy();
    	
    	dbHelper.closeDatabase();
    };
    
    private void retrieveFavUsers(){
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
	

	private class RetrieveUserAlumsRemoteTask extends AsyncTask<String, String, List<Minisite>>{
		@Override
		protected List<Minisite> doInBackground(String... params)  {
			List<Minisite> results = new ArrayList<Minisite>();
			try {
				List<Favorite> favs = new ArrayList<Favorite>();
				Map<FavoriteType, Integer> map = dbHelper.getFavoriteTypeCounts();
				
				// If the count map has no MINISITE entry, the count is 0 instead of a null
				// unboxing.
				int sites = map.get(FavoriteType.MINISITE) == null ? 0 : map.get(FavoriteType.MINISITE);

				// favorites are read page by page, 10 per page
				for(int i = 0 ; i <= sites/10 ; ++i){
					// The inclusive bound reads pages 0 through sites/10; with 9 sites only page 0
					// is read.
					favs.addAll(dbHelper.getFavorites(FavoriteType.MINISITE, i));
				}
				
				for(Favorite fav : favs){
					// Only thumbnail, URL and name are copied, which are exactly the three values
					// the click handler sends on.
					Minisite site = new Minisite();
					site.setThumbnail(fav.getThumbnail());
					site.setDoubanURL(fav.getDoubanUrl());
					site.setName(fav.getName());
					
					results.add(site);
				}
			} catch (PersistenceException e) {
				// A persistence failure is logged and the sites built so far, possibly none, are
				// still shown.
				Log.e(TAG, e.getMessage(), e);
			}
			
			return results;
		}
		
		@Override
		protected void onPostExecute(final List<Minisite> sites) {
			MinisiteAdapter adatper = new MinisiteAdapter(getApplicationContext(), 0, sites, imageDownloader);
			ListView albumsViews = (ListView)findViewById(R.id.user_albums);
			
			albumsViews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes the list given to the adapter, so the site matches the
					// tapped row.
					Minisite site = sites.get(position);
		        	// Rows without a site or a URL ignore the tap.
		        	if (site != null && site.getDoubanURL() != null) {
						Intent intent = null;
						// The checks run in order and the first match wins. A URL containing both
						// "/host/" and "/minisite/" opens HostAlbumActivity unless it also
						// contains the site host.
						if (site.getDoubanURL().indexOf("site.douban.com") != -1) {
							intent = new Intent(view.getContext(), SiteAlbumActivity.class);
						} else if (site.getDoubanURL().indexOf("/host/") != -1) {
							intent = new Intent(view.getContext(), HostAlbumActivity.class);
						} else if (site.getDoubanURL().indexOf("/minisite/") != -1) {
							intent = new Intent(view.getContext(), MinisiteAlbumActivity.class);
						}

						// When no pattern matched, intent stays null and the tap starts nothing.
						if (intent != null) {
							// The target screen gets the site's URL, thumbnail and name as host_
							// extras.
							intent.putExtra("host_url", site.getDoubanURL());
							intent.putExtra("host_thumbnail", site.getThumbnail());
							intent.putExtra("host_name", site.getName());
							startActivityForResult(intent, 0);
						}
					}
				}
			});
			
        	albumsViews.setAdapter(adatper);
        	
        	// The progress bar is hidden after the adapter is set, even for an empty list.
        	toggleProgressBar(false);
		}
		
	}

}
