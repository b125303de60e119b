/*
 * Fills a list of minisites, showing each name as HTML and its thumbnail through the given image
 * downloader. Rows reuse the friend row layout and recycled views.
 */
package com.lordenia.douban.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordenia.douban.R;
import com.lordenia.douban.model.minisite.Minisite;
import com.lordenia.douban.util.ImageDownloader;

import java.util.List;

public class MinisiteAdapter extends ArrayAdapter<Minisite> {

	private static final String TAG = MinisiteAdapter.class.getSimpleName();
	private LayoutInflater inflater;

	/**
	 * Must be non-null when any site has a thumbnail, since getView calls it without a check.
	 */
	private ImageDownloader imageDownloader = null;

	public MinisiteAdapter(Context context, int textViewResourceId,
			List<Minisite> objects, ImageDownloader imageDownloader) {
		super(context, textViewResourceId, objects);
		this.imageDownloader = imageDownloader;
		// The inflater is taken once here and reused for every row.
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final Minisite site = getItem(position);
		if (v == null) {
			// A new row is inflated only when no recycled view is passed in.
			v = inflater.inflate(R.layout.friend_row, null);
		}

		TextView titleView = (TextView) v.findViewById(R.id.title);
		// The name may hold HTML markup, so it is parsed before display.
		titleView.setText(Html.fromHtml(site.getName()));

		ImageView imageView = (ImageView) v.findViewById(R.id.thumbnail);
		// A site with no thumbnail skips the download.
		if (site.getThumbnail() != null) {
			imageDownloader.download(site.getThumbnail(), imageView);
		}

		// Set to VISIBLE on every row, so a recycled row whose image view was hidden is shown
		// again.
		imageView.setVisibility(View.VISIBLE);

		return v;
	}
}
