/*
 * Backs a paged photo view for one album, whose count is the album's full total even before all
 * photos are loaded. Photos sit in a map keyed by position, seeded from the application's current
 * album list and filled one page at a time by AppendTask. getView starts a fetch when the user
 * reaches the last row of a page (next page) or the first row of a page (previous page), and
 * savedPages keeps each page from being requested twice. Positions not yet loaded show a
 * background placeholder with their number; when a task finishes, notifyDataSetChanged redraws
 * them.
 */
package com.lordenia.douban.adapter;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.lordenia.douban.DoubanFotoApplication;
import com.lordenia.douban.R;
import com.lordenia.douban.doubanapi.html.AlbumHtmlParser;
import com.lordenia.douban.doubanapi.html.EventHtmlParser;
import com.lordenia.douban.model.Album;
import com.lordenia.douban.model.Channel;
import com.lordenia.douban.model.Foto;
import com.lordenia.douban.util.ImageDownloader;
import com.lordenia.douban.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FotoAdapter extends BaseAdapter {
	// Filled by the page tasks in the background and read by getView on the UI thread.
	private Map<Integer, Foto> fotos = Collections.synchronizedMap(new HashMap<Integer, Foto>());
	private Set<Integer> savedPages = Collections.synchronizedSet(new HashSet<Integer>());

	private final ImageDownloader imageDownloader;

	private Album album;

	private Context mContext;

	/**
	 * Photos per page; page p owns positions p*foto_in_pages through
	 * p*foto_in_pages+foto_in_pages-1.
	 */
	private int foto_in_pages;
	private int total_pages;
	
	/**
	 * Last position bound by getView, used by onCriticalMemory to choose the page to reload.
	 */
	private int currentPosition;
	
	private int pages;
	
	private Bitmap backGround;
	
	private Channel channel;

	public FotoAdapter(Handler handler, Album album,
			Context c, Application app, Channel channel, int foto_in_pages, int pages, int current_index) {
		this.album = album;
		mContext = c;
		this.channel = channel;
		this.imageDownloader = Util.getDownloader(c);
		// savedPages holds the page numbers already requested, so each page is fetched at most
		// once until onCriticalMemory clears the set or its fetch fails.
		savedPages.add(pages);
		// The starting position also seeds the reload point used if memory runs out before any
		// getView call.
		currentPosition = current_index;
		List<Foto> appFotos = DoubanFotoApplication.class.cast(app)
				.getCurrentAlbumFotos();
		// Positions 0..n-1 take the application's photos, which are assumed to begin at the
		// album's first photo.
		for (int i = 0; i < appFotos.size(); i++) {
			fotos.put(i, appFotos.get(i));
		}

		this.foto_in_pages = foto_in_pages;
		// For 45 photos in pages of 20 this gives 45/20+1 = 3.
		this.total_pages = album.getTotal() / foto_in_pages + 1;
		this.pages = pages;
		this.backGround = BitmapFactory.decodeResource(c.getResources(), R.drawable.background);
		Log.d("fotoAdapter", "total_pages is: " + total_pages);
	}

	/**
	 * The full album total, so unloaded positions still get a row and show the placeholder.
	 */
	public int getCount() {
		return album.getTotal();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// Example with 20 per page: position 19 asks for page (19+1)/20 = 1, positions 20 to
			// 39; position 20 asks for page (20-1)/20 = 0, positions 0 to 19. Position 0 never
			// asks for an earlier page.
			currentPosition = position;
			/** 是否需要加载 **/
			if ((position % foto_in_pages == foto_in_pages - 1 && !savedPages
					.contains((position + 1) / foto_in_pages))
					|| (position % foto_in_pages == 0 && position > 0 &&  !savedPages
							.contains((position - 1) / foto_in_pages))) {
				if (position % foto_in_pages == foto_in_pages - 1)
					pages = (position + 1) / foto_in_pages;
				else
					pages = (position - 1) / foto_in_pages;
				// Marked before the task starts, so another getView for the same boundary does not
				// start a second fetch.
				savedPages.add(pages);
				
				AppendTask task = new AppendTask();
				task.execute(pages);
			}

			if (fotos.containsKey(position)) {
				if (convertView == null) {
					convertView = ((LayoutInflater) mContext
							.getApplicationContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.foto_text, null);
				}
				Foto foto = fotos.get(position);
				TextView desc = (TextView) convertView.findViewById(R.id.desc);
				desc.setText(Html.fromHtml(foto.getDescription()));

				TextView index = (TextView) convertView.findViewById(R.id.index);
				// Shown one-based: a photo with index 0 reads as 1.
				index.setText(Html.fromHtml(String.valueOf(foto.getIndex()+1)));
				
				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.foto_image);

				imageDownloader.download(foto.getUrl(), imageView);
				
				// Each loaded photo bound here becomes the application's current photo, so the
				// last bind wins.
				DoubanFotoApplication.class.cast(mContext
                        .getApplicationContext()).setCurrentViewPhoto(foto);
			} else {
				if (convertView == null) {
					convertView = ((LayoutInflater) mContext
							.getApplicationContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.foto_text, null);
				}

				TextView desc = (TextView) convertView.findViewById(R.id.desc);
				desc.setText(Html.fromHtml("  "));

				TextView index = (TextView) convertView.findViewById(R.id.index);
				// The placeholder number comes from the position, one-based like the loaded rows.
				index.setText(Html.fromHtml(String.valueOf(position+1)));
				
				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.foto_image);

				// One bitmap, decoded in the constructor, is shared by every placeholder.
				imageView.setImageBitmap(backGround);
			}
		} catch (Exception e) {
			// Errors are logged and reported, and the view is still returned as it stands.
			e.printStackTrace();
			MobclickAgent.onEvent(this.mContext, "adapter_exception", "foto adapter Exception");
		}
		return convertView;
	}
	
	/**
	 * Runs on the task's worker thread after an OutOfMemoryError: it drops every photo and marker
	 * and reloads the page that holds currentPosition, e.g. position 47 with 20 per page reloads
	 * page 2, positions 40 to 59.
	 */
	private void onCriticalMemory()
	{
		Log.d("fotoAdapter","onCriticalMemory");
		savedPages.clear();
		fotos.clear();
		pages = currentPosition/foto_in_pages;
		savedPages.add(pages);
		AppendTask task = new AppendTask();
        task.execute(pages);
	}	

	class AppendTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			Log.d("fotoAdapter","cacheInBackground");
			try {
				Log.d("fotoAdapter","current page is :" + params[0]);
				List<Foto> tmpFotos;
				// The EVENT channel reads photos through the event parser; every other channel
				// uses the album parser with the same URL, page and id.
				if(channel.equals(Channel.EVENT))
					tmpFotos = EventHtmlParser
	                    .getFotosForOnlineEvent(album.getUrl(), params[0], album.getId());
				else
					tmpFotos = AlbumHtmlParser
	                    .getFotosForAlbum(album.getUrl(), params[0], album.getId());
				for (int i = 0; i < tmpFotos.size(); i++) {
					// Example: page 2 with 20 per page puts its fourth photo (i = 3) at position
					// 43.
					fotos.put(params[0] * foto_in_pages + i, tmpFotos.get(i));
				}
				Log.d("fotoAdapter","foto size is: " + fotos.size());
			} catch (OutOfMemoryError e) {
				onCriticalMemory();
			} catch (Exception e) {
			    e.printStackTrace();
			    // The page may be asked for again.
			    savedPages.remove(params[0]);
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(Void v) {
			// Runs on the UI thread, so the list redraws after the map is updated, including after
			// a failed fetch.
			notifyDataSetChanged();
		}
	}

}
