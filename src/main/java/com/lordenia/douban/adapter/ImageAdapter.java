/*
 * Backs a grid of photo cells for one album or online event and pages in more photos from the web
 * when the last cell is shown. The constructor copies the first page, decides whether paging is
 * needed and works out the page count from the album total. getView starts an AppendTask once per
 * turn of the keepOnAppending flag; its background half calls cacheInBackground, which fetches the
 * next page with an HTML parser, and its UI half appends the page, hides the footer and refreshes
 * the grid.
 */
package com.lordenia.douban.adapter;

import android.app.Activity;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageAdapter extends BaseAdapter {

	private List<Foto> fotos = new ArrayList<Foto>();
	private Context mContext;
	private int pages = 1;
	/**
	 * Set to false while a fetch runs or when nothing is left to load; getView turns it off with
	 * getAndSet, so only one fetch can start at a time.
	 */
	private AtomicBoolean keepOnAppending = new AtomicBoolean(true);
	/**
	 * Footer view shown during a fetch; it is looked up in the hosting activity, so the context
	 * must be an Activity.
	 */
	private View pendingView;
	private final ImageDownloader imageDownloader;
	private Album album;

	/**
	 * Number of pages to fetch, derived from the album total in the constructor.
	 */
	private int total_pages;

	/**
	 * Picks the parser: EVENT reads online-event pages, any other channel reads album pages.
	 */
	private Channel channel;

	private Handler handler;

	public ImageAdapter(Handler handler, Album album, Context c,
			List<Foto> fotos, Channel channel, int foto_in_pages,
			ImageDownloader imageDownloader) {
		this.album = album;
		this.handler = handler;
		mContext = c;
		this.channel = channel;
		// With no downloader given, the one from Util is used, so imageDownloader is never left
		// null.
		if (imageDownloader != null) {
			this.imageDownloader = imageDownloader;
		} else {
			this.imageDownloader = Util.getDownloader(c);
		}

		for (Foto foto : fotos) {
			this.fotos.add(foto);
		}
		// If the first batch already holds every photo of the album, no further page is requested.
		if (fotos.size() == album.getTotal()) {
			keepOnAppending.set(false);
		}
		// Integer division plus one: for a total of 45 at 20 per page, 45 / 20 = 2, so total_pages
		// is 3.
		total_pages = album.getTotal() / foto_in_pages + 1;
		pendingView = ((Activity) mContext).findViewById(R.id.end_text);
	}

	public int getCount() {
		return fotos.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Fetches off the UI thread and appends on completion. The flag is off while the fetch runs and
	 * is computed from the page count that the fetch advanced. A null result turns it on again with
	 * the footer shown, so showing the last cell again retries.
	 */
	class AppendTask extends AsyncTask<Void, Void, List<Foto>> {

		@Override
		protected List<Foto> doInBackground(Void... params) {
			return cacheInBackground();
		}

		@Override
		protected void onPostExecute(List<Foto> tmpFotos) {
			if (tmpFotos != null) {
				fotos.addAll(tmpFotos);
				// pages was advanced by cacheInBackground, so appending stays on only while it is
				// below total_pages.
				keepOnAppending.set(pages < total_pages);
				toggleProgressView(false);
				notifyDataSetChanged();
			} else {
				keepOnAppending.set(true);
			}
		}
	}

	private void toggleProgressView(boolean show) {
		if (show) {
			pendingView.setVisibility(View.VISIBLE);
		} else {
			pendingView.setVisibility(View.GONE);
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			// Only the last cell starts a fetch, and only if the flag was on; the flag is cleared
			// in the same step.
			if (position == fotos.size() - 1 && keepOnAppending.getAndSet(false)) {
				toggleProgressView(true);
				new AppendTask().execute();
			}

			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) mContext
						.getApplicationContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				// Inflated only when the list has no recycled cell to reuse.
				convertView = li.inflate(R.layout.foto_cell, null);
			}

			ImageView fotoView = (ImageView) convertView.findViewById(R.id.thumb);
			Foto foto = fotos.get(position);
			// Loads the thumbnail into this cell's image view through the shared downloader.
			imageDownloader.download(foto.getThumbnil(), fotoView);
			TextView textView = (TextView) convertView.findViewById(R.id.title);
			textView.setText(Html.fromHtml(foto.getDescription()));
		} catch (Exception e) {
			e.printStackTrace();
			MobclickAgent.onEvent(mContext, "adapter_exception",
					"image adapter Exception");
		}
		return convertView;
	}

	/**
	 * Runs on the background thread and returns one page of photos, or null if the parser throws.
	 */
	protected List<Foto> cacheInBackground() {
		Log.d("ImageAdapter", "cacheInBackground");
		List<Foto> tmpFotos = null;
		try {
			if (channel.equals(Channel.EVENT)) {
				// pages is passed and then advanced, so the first call fetches page 1.
				tmpFotos = EventHtmlParser.getFotosForOnlineEvent(
						album.getUrl(), pages++, album.getId());
			} else {
				tmpFotos = AlbumHtmlParser.getFotosForAlbum(album.getUrl(),
						pages++, album.getId());
			}
			((DoubanFotoApplication) mContext.getApplicationContext())
					.setCurrentAlbumFotos(fotos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmpFotos;
	}
}
