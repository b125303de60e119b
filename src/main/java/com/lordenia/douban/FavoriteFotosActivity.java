/*
 * Shows the user's saved photo favorites from the local database as a thumbnail grid. onCreate
 * sets up the header, the page-tracking call, the preferences and the database helper, then starts
 * a background task. The task loads the photo favorites page by page and numbers them in order. On
 * the UI thread the photos and a synthetic album are placed on the application object, and the
 * grid is bound. A tapped photo is looked up in the application's stored photo list and opened in
 * FotoTestActivity with the paging extras.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.lordenia.douban.adapter.ImageAdapter;
import com.lordenia.douban.exception.PersistenceException;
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
import java.util.Map;

public class FavoriteFotosActivity extends Activity {
	
	private static final String TAG = FavoriteFotosActivity.class.getSimpleName();

	/**
	 * Read only in onPostExecute, to take the current user's icon as the album thumbnail.
	 */
	private PreferencesManager prefManager;
	private ImageDownloader imageDownloader = null;
	private DatabaseHelper dbHelper = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.album);
		// Records a visit to the page named "favorite fotos" through MobclickAgent.
		MobclickAgent.enterPage(this.getApplicationContext(), "favorite fotos");
		ImageView icon = (ImageView) findViewById(R.id.album_icon);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.fav_foto_big));
		imageDownloader = Util.getDownloader(this);
		prefManager = new PreferencesManager(getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE));
		
		((TextView)findViewById(R.id.album_name)).setText(R.string.foto_fav_title);
		findViewById(R.id.album_favourite).setVisibility(View.GONE);
		
		dbHelper = new DatabaseHelper(this);
		
		// Must follow the dbHelper assignment, because the task reads dbHelper.
		this.retrieveFavUsers();
	}

	protected void onDestroy() {
    	super.onDestroy();
    	
    	dbHelper.closeDatabase();
    };
    
	private void retrieveFavUsers(){
    	toggleProgressBar(true);
    	new RetrieveUserAlumsRemoteTask().execute(new String[]{});
    }
    
	private void toggleProgressBar(boolean display){
		if(display){
			findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.progressbar).setVisibility(View.GONE);
		}
	}
	

	private class RetrieveUserAlumsRemoteTask extends AsyncTask<String, String, List<Foto>>{
		
		@Override
		protected List<Foto> doInBackground(String... params)  {
			List<Foto> results = new ArrayList<Foto>();
			try {
				List<Favorite> favs = new ArrayList<Favorite>();
				Map<FavoriteType, Integer> map = dbHelper.getFavoriteTypeCounts();
				
				// A missing FOTO key in the count map counts as 0 photos.
				int fotos = map.get(FavoriteType.FOTO) == null ? 0 : map.get(FavoriteType.FOTO);
				
				// favorites are read page by page, 10 per page
				for(int i = 0 ; i <= fotos/10 ; ++i){
					// The inclusive bound reads pages 0 through fotos/10; for example 31 photos
					// reads pages 0 to 3.
					favs.addAll(dbHelper.getFavorites(FavoriteType.FOTO, i));
				}
				Log.d("favFoto", String.valueOf(favs.size()));
				// The counter runs across all pages, so each index equals the photo's position in
				// results and in the grid.
				int index = 0;
				for(Favorite fav : favs){
					Foto foto = new Foto();
					foto.setThumbnil(fav.getThumbnail());
					foto.setDescription(fav.getDesc());
					foto.setUrl(fav.getDoubanUrl());
					foto.setId(fav.getDoubanId());
					foto.setIndex(index++);
					
					results.add(foto);
				}
				
			} catch (PersistenceException e) {
				
				// On failure the error is logged and the photos built so far are still returned.
				Log.e(TAG, e.getMessage(), e);
			}
			
			return results;
		}
		
		@Override
		protected void onPostExecute(final List<Foto> result) {
			((DoubanFotoApplication)getApplication()).setCurrentAlbumFotos(result);
			
			GridView gridview = (GridView) findViewById(R.id.fotos_grid);
				
			// This album exists only to describe the favorites grid. Its thumbnail is the current
			// user's icon, or null when no user is stored.
			Album album = new Album();
			
			album.setThumbnil(prefManager.getCurrentUser() != null ? prefManager.getCurrentUser().getIcon() : null);
			album.setName(getString(R.string.foto_fav_title));
			((DoubanFotoApplication)getApplication()).setCurrentAlbum(album);
			// If the album total is still zero, it is set to the number of loaded photos, e.g. 23
			// photos gives a total of 23.
			if (album != null && album.getTotal() == 0) {
				album.setTotal(result.size());
			}
			((DoubanFotoApplication)getApplication()).setCurrentAlbum(album);
			
			// Channel.ALBUM and a page size of 18 are passed here; the click handler repeats both
			// in its extras.
			gridview.setAdapter(new ImageAdapter(new Handler(), album,
					FavoriteFotosActivity.this, result, Channel.ALBUM,
					18, imageDownloader));

	        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	// The photo is taken from the list stored on the application rather than from
	            	// result.
	            	Foto foto = ((DoubanFotoApplication)getApplication()).getCurrentAlbumFotos().get(position);
	            	((DoubanFotoApplication)getApplicationContext()).setCurrentViewPhoto(foto);
					Intent intent = new Intent(view.getContext(), FotoTestActivity.class);
					intent.putExtra("foto_url", foto.getUrl());
					Log.d("AlbumActivity", "position is :" + position + " foto index is:" + foto.getIndex() +"foto size is:" + ((DoubanFotoApplication)getApplication()).getCurrentAlbumFotos().size());
					// Because of the sequential numbering, foto_index equals the grid position.
					intent.putExtra("foto_index", foto.getIndex());
					intent.putExtra("foto_desc", foto.getDescription());
					intent.putExtra("fotos_in_page", 18);
					intent.putExtra("channel", Channel.ALBUM.toString());
					
					// The total is added only when an album is stored on the application.
					if(((DoubanFotoApplication)getApplication()).getCurrentAlbum() != null){
						intent.putExtra("album_total", ((DoubanFotoApplication)getApplication()).getCurrentAlbum().getTotal());
					}
					
					startActivityForResult(intent, 0);
	            }
	        });
        	
        	// The progress bar is hidden after the grid and its click handler are set up.
        	toggleProgressBar(false);
		}
		
	}

}
