/*
 * Displays one album's photos in a swipeable gallery and offers actions on the photo being viewed.
 * onCreate takes the album from the application object: the current event's album for the EVENT
 * channel, otherwise the current album. It fills the header and passes the paging values from the
 * intent to a FotoAdapter. The favourite button, the sharing actions and the download tasks all
 * act on the application's current view photo, not on a gallery position. A long press opens a
 * dialog whose four rows attach the image, save it, share it by intent or post a reference to
 * Douban, with network and file work done in AsyncTasks.
 */
package com.lordenia.douban;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lordenia.douban.adapter.FotoAdapter;
import com.lordenia.douban.adapter.FotoClickCategoryAdapter;
import com.lordenia.douban.adapter.FotoGallery;
import com.lordenia.douban.doubanapi.DoubanService;
import com.lordenia.douban.exception.DoubanOAuthException;
import com.lordenia.douban.model.Album;
import com.lordenia.douban.model.Channel;
import com.lordenia.douban.model.Favorite;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.model.Foto;
import com.lordenia.douban.persistence.DatabaseHelper;
import com.lordenia.douban.persistence.PreferencesManager;
import com.lordenia.douban.util.ImageDownloader;
import com.lordenia.douban.util.Util;

import java.io.File;
import java.util.List;

public class FotoTestActivity extends Activity {
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private final static int LONG_CLICK_SELECTOR = 1;

	private int index;
	private Album album;
	private Handler handler;
	private ImageDownloader imageDownloader;
	private LayoutInflater inflater;
	private DatabaseHelper dbHelper;
	private int fotos_in_page;
	private int pages;
	private PreferencesManager prefManager;
	/**
	 * Last known favourite state of the current photo; it is re-read from the database on each tap
	 * before toggling.
	 */
	private boolean isFavourite = false;
	private Channel channel;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.foto_test);
		inflater = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		imageDownloader = Util.getDownloader(getApplicationContext());

		Intent receivedIntent = getIntent();
		Bundle bundledExtras = receivedIntent.getExtras();
		// The channel extra must hold the name of a Channel constant; valueOf throws
		// IllegalArgumentException for an unknown name and NullPointerException for a missing one.
		channel = Channel.valueOf(bundledExtras.getString("channel"));

		dbHelper = new DatabaseHelper(this);

		if (channel.equals(Channel.EVENT)) {
			this.album = ((DoubanFotoApplication) getApplicationContext())
					.getCurrentEvent().getAlbum();
		} else {
			this.album = ((DoubanFotoApplication) getApplicationContext())
					.getCurrentAlbum();
		}

		// With no album there is nothing to show, so the activity finishes before any view or
		// listener is set up.
		if (this.album == null) {
			Log.d("foto", "album is null");
			onDestroy();
			finish();
		} else {
			ImageView album_icon = (ImageView) findViewById(R.id.album_icon);
			if (this.album.getThumbnil() != null) {
				imageDownloader.download(this.album.getThumbnil(), album_icon,
						true, false);
			}
			TextView album_name = (TextView) findViewById(R.id.album_name);
			// The title is the event name for the EVENT channel and the album name otherwise, each
			// followed by the total in parentheses, e.g. "Trip (24)"; Html.fromHtml renders any
			// markup in the name.
			album_name
					.setText(Html
							.fromHtml(channel.equals(Channel.EVENT) ? ((DoubanFotoApplication) getApplicationContext())
									.getCurrentEvent().getName()
									+ " ("
									+ this.album.getTotal() + ")"
									: this.album.getName() + " ("
											+ this.album.getTotal() + ")"));
			TextView album_desc = (TextView) findViewById(R.id.album_desc);
			album_desc
					.setText(Html
							.fromHtml(this.album.getDescription() == null ? "  "
									: this.album.getDescription()));

			fotos_in_page = bundledExtras.getInt("fotos_in_page");
			index = bundledExtras.getInt("foto_index");
			// Integer division gives the zero-based page holding the tapped photo: with 20 per
			// page, index 45 gives page 2. fotos_in_page must be positive; an absent extra reads
			// as 0 and the division throws ArithmeticException.
			pages = this.index / fotos_in_page;

			Log.d("FotoTestActivity", "album is: " + album.getId() + "channel is: " + channel);
			handler = new Handler();

			FotoGallery gallery = (FotoGallery) findViewById(R.id.gallery);
			gallery.setSpacing(1);
			gallery.setAdapter(new FotoAdapter(handler, album, this,
					getApplication(), channel, fotos_in_page, pages, index));
			gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					FotoTestActivity.this.showDialog(LONG_CLICK_SELECTOR);
					// Returning false reports the long press as not consumed.
					return false;
				}
			});
			// Starts on the photo the application marks as current, using that photo's own index
			// rather than the foto_index extra.
			gallery.setSelection(((DoubanFotoApplication) getApplication())
					.getCurrentViewPhoto().getIndex());

			prefManager = new PreferencesManager(getSharedPreferences(
					"MyPrefsFile", MODE_PRIVATE));

			final ImageButton btn = (ImageButton) findViewById(R.id.foto_favourite);
			// isFavourite still holds its initial false here, so the button starts in the inactive
			// state; the stored state is read on the first tap.
			if (isFavourite) {
				btn.setBackgroundResource(R.drawable.small_favorite_active);
			} else {
				btn.setBackgroundResource(R.drawable.small_favorite);
			}
			btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					try {
						Foto foto = ((DoubanFotoApplication) getApplication())
								.getCurrentViewPhoto();

						// The photo's description is passed as both the name and the desc of the
						// favourite.
						Favorite fav = new Favorite(FavoriteType.FOTO,
								foto.getId(), foto.getUrl(),
								foto.getThumbnil(), foto.getDescription(),
								foto.getDescription(), 0);

						// The gallery may have moved on since the last tap.
						isFavourite = dbHelper.isFavorite(fav);
						if (isFavourite) {
							dbHelper.removeFavorite(fav);
							btn.setBackgroundResource(R.drawable.small_favorite);
							Toast.makeText(getApplicationContext(),
									R.string.remove_fav_succ_msg, Toast.LENGTH_SHORT)
									.show();
						} else {
							dbHelper.insertFavorite(fav);
							btn.setBackgroundResource(R.drawable.small_favorite_active);
							Toast.makeText(getApplicationContext(),
									R.string.add_fav_succ_msg, Toast.LENGTH_SHORT)
									.show();
						}

						// Flips the field to match what was just written, so it now equals the
						// stored state.
						isFavourite = !isFavourite;
					} catch (Exception e) {
						Log.e("FotoTestActivity", "Fail to insert fav", e);
						Toast.makeText(getApplicationContext(),
								R.string.add_fav_fail_msg, Toast.LENGTH_SHORT).show();
						MobclickAgent.onEvent(FotoTestActivity.this,
								"persistence_exception",
								"Insert fav foto error");
					}
				}
			});
		}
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbHelper.closeDatabase();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final ListView categoryList;
		AlertDialog altDialog = null;
		LinearLayout longClickSelector = (LinearLayout) inflater.inflate(
				R.layout.event_category_chooser, null);
		switch (id) {
		case LONG_CLICK_SELECTOR:
			categoryList = (ListView) longClickSelector
					.findViewById(R.id.category_list);
			categoryList
					.setAdapter(new FotoClickCategoryAdapter(this, 0,
							getResources().getStringArray(
									R.array.foto_long_click_options)));

			categoryList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long itemId) {
							// Dismisses the dialog before the chosen action starts. Positions
							// follow the order of foto_long_click_options, and positions above 3
							// do nothing.
							FotoTestActivity.this.dismissDialog(LONG_CLICK_SELECTOR);
							if (position == 0) {
								new wallpaperContactTask().execute();
							} else if (position == 1) {
								new saveFotoTask().execute();
							} else if (position == 2) {
								doReference();
							} else if (position == 3) {
								doReferenceToDouban();
							}
						}
					});

			altDialog = new AlertDialog.Builder(this).setTitle(
					getString(R.string.choice)).setView(longClickSelector)
					.create();
			break;
		}
		return altDialog;
	}

	/**
	 * Shares plain text through any app that handles ACTION_SEND, in the form "<share_link>:
	 * @<description>, <url>".
	 */
	private void doReference() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		Foto foto = ((DoubanFotoApplication) getApplicationContext())
				.getCurrentViewPhoto();
		intent.putExtra(Intent.EXTRA_TEXT,
				getString(R.string.share_link) + ": @"
						+ foto.getDescription() + ", " + foto.getUrl());
		startActivity(intent);
	}

	/**
	 * Posts off the UI thread; a refused post shows the failure toast.
	 */
	private void doReferenceToDouban() {
		final Foto foto = ((DoubanFotoApplication) getApplication())
				.getCurrentViewPhoto();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Uses the stored OAuth token and secret. Only a DoubanOAuthException maps to
					// false; other exceptions are not caught here.
					DoubanService.postFotoReference(prefManager.getAccessToken(),
							prefManager.getAccessTokenSecret(), foto.getDescription(),
							" " + getString(R.string.app_ref), foto.getId());
					return true;
				} catch (DoubanOAuthException e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean posted) {
				Toast.makeText(getApplicationContext(), posted ? R.string.douban_ref_success
						: R.string.fail_to_db, Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	/**
	 * Only updates the field; the pages value and the adapter set up in onCreate keep their
	 * earlier values.
	 */
	public void setIndex(int index) {
		this.index = index;

	}

	/**
	 * Registers the file in the external images MediaStore and returns the new content Uri. The
	 * bucket id is the hash of the lower-cased parent path and the bucket name is the lower-cased
	 * folder name, so images from the same folder share a bucket.
	 */
	private Uri saveMediaEntry(File file, String title,
			String desc) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("description", desc);
		values.put("mime_type", "image/jpeg");
		File parent = file.getParentFile();
		values.put("bucket_id", Integer.valueOf(parent.toString()
				.toLowerCase().hashCode()));
		values.put("bucket_display_name", parent.getName()
				.toLowerCase());
		values.put("_size", Long.valueOf(file.length()));
		values.put("_data", file.getAbsolutePath());
		return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Downloads the current photo and writes it to a file named after its id. onPostExecute then
	 * registers the file with MediaStore and starts an ATTACH_DATA intent for it. A null file from
	 * storeToFile ends the task with no further action.
	 */
	class wallpaperContactTask extends AsyncTask<Void, Void, File> {
		@Override
		protected File doInBackground(Void... params) {
			Foto foto = ((DoubanFotoApplication) getApplication())
					.getCurrentViewPhoto();
			return Util.storeToFile(String.valueOf(foto.getId()),
					imageDownloader.downloadBitmap(foto.getUrl()),
					getApplicationContext());
		}

		@Override
		protected void onPostExecute(File result) {
			if (result == null) {
				return;
			}
			Foto foto = ((DoubanFotoApplication) getApplication())
					.getCurrentViewPhoto();
			Intent intent = new Intent("android.intent.action.ATTACH_DATA");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.setData(saveMediaEntry(result, "title",
					foto.getDescription()));
			// The matching activities are only counted for the log; the intent is started either
			// way.
			List<ResolveInfo> appslist = getPackageManager()
					.queryIntentActivities(intent,
							PackageManager.MATCH_DEFAULT_ONLY);
			Log.d("intent", appslist.size() + "");
			startActivity(intent);
		}
	}

	/**
	 * Does the same download and store as wallpaperContactTask but drops the returned file and
	 * shows no feedback.
	 */
	class saveFotoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Foto foto = ((DoubanFotoApplication) getApplication())
					.getCurrentViewPhoto();
			Util.storeToFile(String.valueOf(foto.getId()),
					imageDownloader.downloadBitmap(foto.getUrl()),
					getApplicationContext());
			return null;
		}

	}
}
