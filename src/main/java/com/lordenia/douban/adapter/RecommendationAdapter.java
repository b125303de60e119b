/*
 * Shows a user's recent recommendations and loads more from the Douban service when the last row
 * is shown, up to a limit of RECOMMEND_SIZE items. getView starts an AsyncTask once per turn of
 * the keepOnAppending flag; its background half calls cacheInBackground, and its UI half appends
 * the page, decides whether more may be loaded and stops the spinner in the hosting activity. Rows
 * are bound through a ViewHolder kept in each view's tag.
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
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordenia.douban.R;
import com.lordenia.douban.doubanapi.DoubanService;
import com.lordenia.douban.model.Recommendation;
import com.lordenia.douban.model.User;
import com.lordenia.douban.persistence.PreferencesManager;
import com.lordenia.douban.util.ImageDownloader;
import com.lordenia.douban.util.Util;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecommendationAdapter extends BaseAdapter {

	/**
	 * The caller's list is used directly, and fetched pages are appended to it.
	 */
	private List<Recommendation> recommendations;
	private User recommender;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Turned off while a fetch runs and when the limit is reached or a page comes back empty.
	 */
	private AtomicBoolean keepOnAppending = new AtomicBoolean(true);
	private int pages = 1;
	private TextView pendingTextView;
	private Handler handler;
	private final ImageDownloader imageDownloader;
	private ImageView pendingImageView;

	private PreferencesManager prefManager;
	
	/**
	 * Cap on the number of recommendations this adapter keeps loading.
	 */
	private static final int RECOMMEND_SIZE = 20;
	private RotateAnimation rotate = null;

	public RecommendationAdapter(Context c, Handler handler,
			PreferencesManager prefManager, User recommender,
			List<Recommendation> recommendations, RotateAnimation rotate) {
		this.imageDownloader = Util.getRecomdDownloader(c);
		inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.recommendations = recommendations;
		this.context = c;
		// A first batch that already holds 20 items loads no more; an empty first batch never
		// starts a fetch either, since no row has position -1.
		if (recommendations.size() == RECOMMEND_SIZE) {
			keepOnAppending.set(false);
		}
		this.handler = handler;
		this.recommender = recommender;
		this.prefManager = prefManager;
		this.pendingImageView = (ImageView) ((Activity) c)
				.findViewById(R.id.main_rotate);
		this.pendingTextView = (TextView) ((Activity) c)
				.findViewById(R.id.updating_text);
		this.rotate = rotate;
	}

	private void toggleProgressView(boolean isLoadingMore) {
		if (isLoadingMore) {
			// Spins the activity's rotate image and shows the updating text, then shows the
			// updated text and stops it.
			pendingImageView.startAnimation(rotate);
			pendingTextView.setText(R.string.updating);
		} else {
			pendingTextView.setText(R.string.updated);
			pendingImageView.clearAnimation();
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			if (position == recommendations.size() - 1
					&& keepOnAppending.getAndSet(false)) {
				toggleProgressView(true);

				// The page is fetched off the UI thread, and the list and the views change on it
				// when the fetch is done. The flag stays off while the fetch runs.
				new AsyncTask<Void, Void, List<Recommendation>>() {

					@Override
					protected List<Recommendation> doInBackground(Void... params) {
						return cacheInBackground();
					}

					@Override
					protected void onPostExecute(List<Recommendation> tmpRcmds) {
						// Null means the fetch failed. The spinner stops, and the flag is set
						// again, so showing the last row again retries.
						if (tmpRcmds == null) {
							keepOnAppending.set(true);
							toggleProgressView(false);
						} else {
							recommendations.addAll(tmpRcmds);
							// Example: 12 shown plus a page of 8 makes 20, so loading stops; a
							// page of 0 also stops it.
							keepOnAppending.set(recommendations.size() < RECOMMEND_SIZE
									&& tmpRcmds.size() != 0);
							toggleProgressView(false);
							notifyDataSetChanged();
						}
					}

				}.execute();

			}
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.recommendation_row,
						null);
				// Child views are found once per inflated row and kept in the holder for reuse.
				holder.thumbnail = (ImageView) convertView
						.findViewById(R.id.thumbnail);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.signature = (TextView) convertView
						.findViewById(R.id.signature);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Recommendation recommendation = recommendations.get(position);
			if (recommendation.getAlbum().getThumbnil() != null) {
				// The first position is fixed at 0, so only row 0 and the last row pass true as
				// the third download argument.
				int firstVisible = 0;
				if (position == firstVisible
						|| position == recommendations.size() - 1) {
					imageDownloader.download(recommendation.getAlbum()
							.getThumbnil(), holder.thumbnail, true, true);
				} else {
					imageDownloader.download(recommendation.getAlbum()
							.getThumbnil(), holder.thumbnail, false, true);
				}
			} else {
				// Rows with no album thumbnail show the splash drawable, which also replaces any
				// image left on a recycled row.
				holder.thumbnail.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.splash));
			}
			holder.title.setText(Html.fromHtml(recommendation.getComment()));
			if (recommendation.getLine2() == null) {
				// Cleared so that a recycled row does not keep the previous item's second line.
				holder.signature.setText(null);
			} else {
				holder.signature.setText(Html.fromHtml(recommendation.getLine2()));
			}
		} catch (Exception e) {
			// A failure while binding is logged and the view is returned as it stands.
			Log.e("Recommendation Adpater.", "Fail to setup the list", e);
		}
		return convertView;
	}

	public int getCount() {
		return recommendations.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Fetches the next page of the recommender's recent recommendations with the stored access
	 * token and secret; returns null if the call throws.
	 */
	protected List<Recommendation> cacheInBackground() {
		Log.d("Recommendation", "cacheInBackground");
		List<Recommendation> tmpRecmd = null;
		try {
			tmpRecmd = DoubanService.getRecentRecommendations(
					prefManager.getAccessToken(),
					prefManager.getAccessTokenSecret(),
					recommender.getDoubanId(), recommender, pages++);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmpRecmd;
	}

	/**
	 * Caches a row's child views so getView skips repeated findViewById calls.
	 */
	private static class ViewHolder {
		ImageView thumbnail;

		TextView title;
		TextView signature;
	}

}
