/*
 * Shows the events of a host. onCreate reads host_name, host_url and host_thumbnail from the
 * intent and fills the header. The host's events are then parsed off the UI thread and bound to an
 * EventAdapter. A parse failure is printed and reported as a parser_exception event, which leaves
 * the list unbound. The progress bar is hidden in both cases.
 */
package com.lordenia.douban;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.lordenia.douban.adapter.EventAdapter;
import com.lordenia.douban.doubanapi.html.MiniSiteHtmlParser;
import com.lordenia.douban.model.Event;
import com.lordenia.douban.util.ImageDownloader;
import com.lordenia.douban.util.Util;

import java.util.List;

public class HostEventsActivity extends Activity {
	private final static String TAG = HostEventsActivity.class.getSimpleName();

	private ImageDownloader imageDownloader = null;
	private String hostUrl = null;
	private String hostName = null;
	private String hostThumbnail = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		// Shares the host albums layout, so the events go into the list whose id is host_albums.
		setContentView(R.layout.host_albums);

		Intent receivedIntent = getIntent();
		Bundle bundledExtras = receivedIntent.getExtras();
		hostName = bundledExtras.getString("host_name");
		hostUrl = bundledExtras.getString("host_url");
		hostThumbnail = bundledExtras.getString("host_thumbnail");

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.host_icon);
		imageDownloader = Util.getDownloader(this);
		imageDownloader.download(hostThumbnail, imageView, true, false);

		TextView userNameView = (TextView) findViewById(R.id.host_name);
		userNameView.setText(Html.fromHtml(hostName));
		retrieveHostEvents();
	}

	/**
	 * Make sure you call onResume/onPause In every activity
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void retrieveHostEvents() {
		toggleProgressBar(true);
		new RetrieveHostEventTask().execute(hostUrl);
	}

	private void toggleProgressBar(boolean show) {
		if (show) {
			findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.progressbar).setVisibility(View.GONE);
		}
	}

	private class RetrieveHostEventTask extends
			AsyncTask<String, Event, List<Event>> {

		@Override
		protected List<Event> doInBackground(String... params) {
			List<Event> events = null;
			try {
				events = MiniSiteHtmlParser.parseEventsForHost(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				MobclickAgent.onEvent(HostEventsActivity.this, "parser_exception", "host events Parser Exception");
			}
			return events;
		}

		@Override
		protected void onPostExecute(final List<Event> result) {
			if (result != null) {
				ListView events = (ListView) findViewById(R.id.host_albums);
				events.setAdapter(new EventAdapter(getApplicationContext(), 0,
						result, imageDownloader));
			}
			toggleProgressBar(false);
		}
	}
}
