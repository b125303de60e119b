package com.lordenia.douban.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Fetches images over HTTP off the UI thread and keeps them by URL. A view shows the default
 * bitmap until its image has come, and only the image it last asked for.
 */
public class ImageDownloader {
	private static final String TAG = "ImageDownloader";

	private final Bitmap defaultBitmap;

	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

	public ImageDownloader(Bitmap defaultBitmap) {
		this.defaultBitmap = defaultBitmap;
	}

	public void download(String url, ImageView imageView) {
		download(url, imageView, false, false);
	}

	/**
	 * The two flags are the callers' hints (an edge row of a list, a recommendation's thumbnail);
	 * every image is fetched and kept the same way.
	 */
	public void download(String url, ImageView imageView, boolean firstOrLast, boolean recommendation) {
		wanted.put(imageView, url);
		Bitmap bitmap = url == null ? null : cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageBitmap(defaultBitmap);
		if (url != null) {
			new BitmapDownloaderTask(imageView).execute(url);
		}
	}

	/**
	 * Fetches and decodes the image; null when it can't be had.
	 */
	public Bitmap downloadBitmap(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "Fail to download " + url, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private final ImageView imageView;
		private String url;

		BitmapDownloaderTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			Bitmap bitmap = downloadBitmap(url);
			if (bitmap != null) {
				cache.put(url, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null && url.equals(wanted.get(imageView))) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
