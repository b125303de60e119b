/*
 * Shows one event: its title, its album thumbnail, a favourite toggle stored in the local
 * database, and a grid of the event album's photos. The Event is read from the application-wide
 * state, not from the intent. If its album already has a URL, the photo task runs directly. If not
 * and the event is ONLINE, a first task fills in the event info and then chains into the photo
 * task; otherwise nothing is fetched. The photo task stores its list in the application state and
 * fills the grid, whose clicks open FotoTestActivity, and the options menu offers posting the
 * event to Douban and sharing its link.
 */
package com.lordenia.douban;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lordenia.douban.adapter.ImageAdapter;
import com.lordenia.douban.doubanapi.DoubanService;
import com.lordenia.douban.doubanapi.html.EventHtmlParser;
import com.lordenia.douban.exception.PersistenceException;
import com.lordenia.douban.model.Album;
import com.lordenia.douban.model.Channel;
import com.lordenia.douban.model.Event;
import com.lordenia.douban.model.EventType;
import com.lordenia.douban.model.Favorite;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.model.Foto;
import com.lordenia.douban.persistence.DatabaseHelper;
import com.lordenia.douban.persistence.PreferencesManager;
import com.lordenia.douban.util.ImageDownloader;
import com.lordenia.douban.util.Util;

import java.util.List;

public class EventDetailActivity extends Activity {

    private PreferencesManager prefManager;

    private Handler handler;

    /**
     * Read from the application in onCreate and reassigned by the online-info task; the photo
     * grid, share text and post all read this field.
     */
    private Event event;

    private static final String TAG = EventDetailActivity.class.getSimpleName();

    private ImageDownloader imageDownloader;

    private DatabaseHelper dbHelper = null;

    /**
     * Read once in onCreate and flipped only after an insert or remove returns.
     */
    private boolean isFavourite = false;

    /**
     * Distinct ids from Menu.FIRST; MENU_REFRESH is not added to this screen's menu.
     */
    private static final int MENU_REFRESH = Menu.FIRST;
    private static final int MENU_REF_TO_DOUBAN = Menu.FIRST + 1;
    private static final int MENU_SHARE = Menu.FIRST + 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        setContentView(R.layout.event_detail_view);
        handler = new Handler();

        prefManager = new PreferencesManager(getSharedPreferences(
                "MyPrefsFile", MODE_PRIVATE));

        imageDownloader = Util.getDownloader(this);
        // Requires a current event with a non-null album, since event.getAlbum() is dereferenced
        // below without a check.
        event = ((DoubanFotoApplication) getApplicationContext())
                .getCurrentEvent();

        // A known album URL goes straight to the photo task; an ONLINE event without one first has
        // its info parsed; any other event starts no fetch and no progress bar.
        if (event.getAlbum().getUrl() != null) {
            toggleProgressBar(true);
            new RetrieveEventFotoTask().execute(event.getAlbum());
        } else if (event.getType() != null && event.getType().equals(EventType.ONLINE)) {
            toggleProgressBar(true);
            new RetrieveEventInfoAndFotoTask().execute();
        }

        TextView eventTitle = (TextView) findViewById(R.id.event_title);

        eventTitle.setText(event.getName());

        ImageView album_icon = (ImageView) this
                .findViewById(R.id.album_icon);
        if (event.getAlbum() != null && event.getAlbum().getThumbnil() != null) {
            imageDownloader.download(event.getAlbum().getThumbnil(),
                    album_icon, true, false);
        }

        dbHelper = new DatabaseHelper(this);
        // Events are stored as favourites with the album's thumbnail and a total of 0.
        final Favorite fav = new Favorite(FavoriteType.EVENT,
                event.getId(),
                event.getUrl(),
                event.getAlbum().getThumbnil(),
                event.getName(),
                event.getDescription(), 0);

        // A lookup failure is only printed, and isFavourite stays false, so the button starts
        // inactive.
        try {
            this.isFavourite = dbHelper.isFavorite(fav);
        } catch (PersistenceException e) {
            e.printStackTrace();
        }
        final ImageButton btn = (ImageButton) this.findViewById(R.id.user_favourite);
        if (isFavourite) {
            btn.setBackgroundResource(R.drawable.small_favorite_active);
        } else {
            btn.setBackgroundResource(R.drawable.small_favorite);
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only PersistenceException is caught; on it the flag and icon keep their old
                // state and the add-failure toast is shown for either direction.
                try {
                    if (isFavourite) {
                        dbHelper.removeFavorite(fav);
                        btn.setBackgroundResource(R.drawable.small_favorite);
                        Toast.makeText(getApplicationContext(), R.string.remove_fav_succ_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        dbHelper.insertFavorite(fav);
                        btn.setBackgroundResource(R.drawable.small_favorite_active);
                        Toast.makeText(getApplicationContext(), R.string.add_fav_succ_msg, Toast.LENGTH_SHORT).show();
                    }
                    isFavourite = !isFavourite;
                } catch (PersistenceException e) {
                    Toast.makeText(getApplicationContext(), R.string.add_fav_fail_msg, Toast.LENGTH_SHORT).show();
                    MobclickAgent.onEvent(EventDetailActivity.this, "persistence_exception", "Insert fav event error");
                }
            }
        });
    }

    /**
     * GONE removes the bar from layout rather than leaving a blank gap.
     */
    private void toggleProgressBar(boolean isShown) {
        if (isShown) {
            findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.progressbar).setVisibility(View.GONE);
        }
    }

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

    /**
     * Parses the online event's details on a worker thread, then starts the photo task from the UI
     * thread with the resulting album. On a parse failure the error is logged and reported, and
     * the unchanged event is passed on.
     */
    private class RetrieveEventInfoAndFotoTask extends
            AsyncTask<String, String, com.lordenia.douban.model.Event> {

        @Override
        protected Event doInBackground(String... params) {

            try {
                event = EventHtmlParser.retrieveOnlineEventInfo(event);
            } catch (Exception e) {
                MobclickAgent.onEvent(EventDetailActivity.this, "parser_exception", "Event Detail Parser Exception");
                Log.e(TAG, "Fail to retrieve online event", e);
            }
            return event;
        }

        @Override
        protected void onPostExecute(Event result) {
            // Starting here makes the photo task run only after the info parse finished, so it
            // sees the album the parser produced; result.getAlbum() must not be null.
            new RetrieveEventFotoTask().execute(result.getAlbum());
        }
    };

    /**
     * Takes the album as its one parameter and returns null on any exception, which onPostExecute
     * handles the same way as an empty list.
     */
    private class RetrieveEventFotoTask extends
            AsyncTask<Album, String, List<Foto>> {

        @Override
        protected List<Foto> doInBackground(Album... params) {

            List<Foto> result = null;
            try {
                // Only params[0] is read, and the event parser is used whatever the event type.
                result = EventHtmlParser.getFotosForOnlineEvent(params[0].getUrl(),
                        0, params[0].getId());
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(final List<Foto> result) {


            // Null and empty both show the empty-state message; the grid is set up only when
            // photos came back.
            if (result != null && !result.isEmpty()) {

                ((DoubanFotoApplication) getApplicationContext()).setCurrentAlbumFotos(result);

                GridView view = (GridView) findViewById(R.id.foto_grid);
                view.setSelected(false);

                // The 30 given to the adapter is sent again as "fotos_in_page" on click, so both
                // get the same value.
                view.setAdapter(new ImageAdapter(handler, event.getAlbum(),
                        EventDetailActivity.this, result, Channel.EVENT, 30,
                        imageDownloader));
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // position indexes the list just stored in the application.
                        final Foto foto = ((DoubanFotoApplication)getApplication()).getCurrentAlbumFotos()
                                .get(position);
                        ((DoubanFotoApplication) getApplicationContext()).setCurrentViewPhoto(foto);
                        Log.d("EventDetail", "current view photo: " + foto.getIndex());
                        Intent intent = new Intent(view.getContext(),
                                FotoTestActivity.class);
                        intent.putExtra("foto_url", foto.getUrl());
                        intent
                                .putExtra("foto_index", foto.getIndex());
                        intent.putExtra("foto_desc", foto.getDescription());
                        // album_total is the size of this fetch, e.g. 24 when 24 photos came back,
                        // not a total read from the album.
                        intent.putExtra("album_total", result.size());
                        intent.putExtra("fotos_in_page", 30);
                        intent.putExtra("channel", Channel.EVENT.toString());
                        startActivityForResult(intent, 0);
                    }
                });

            } else {
                TextView emptyMessage = (TextView) findViewById(R.id.emptyMessage);
                emptyMessage
                        .setText(getString(R.string.no_foto_event_msg));
                emptyMessage.setVisibility(TextView.VISIBLE);
            }

            // Runs on both the grid path and the empty-message path, so the bar is hidden
            // whichever way the fetch ended.
            toggleProgressBar(false);

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the DatabaseHelper created in onCreate.
        dbHelper.closeDatabase();
    }

    /**
     * Only the post and share items are added, with order values 2 and 3.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the menu items
        final MenuItem toDouban = menu.add(Menu.NONE, MENU_REF_TO_DOUBAN, 2,
                R.string.menu_to_douban);
        final MenuItem shareRef = menu.add(Menu.NONE, MENU_SHARE, 3,
                R.string.menu_reference);

        // Set the icons
        toDouban.setIcon(R.drawable.r_to_d);
        shareRef.setIcon(R.drawable.share_icon);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true lets the menu be displayed, unchanged, each time it opens.
        return true;
    }

    private void doReference() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.SEND");
        intent.setType("text/plain");
        // The text has the form "<share_link>: @<event name>, <event url>" and is sent as a
        // plain-text ACTION_SEND.
        intent.putExtra("android.intent.extra.TEXT", getString(R.string.share_link) + ": @" + event.getName() + ", " + event.getUrl());
        startActivity(intent);
    }

    /**
     * Posts off the UI thread, with a toast for the outcome.
     */
    private void toDouban() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Sends the event URL as the reference target, with the app_ref string after a
                    // leading space.
                    DoubanService.postEventReference(prefManager.getAccessToken(),
                            prefManager.getAccessTokenSecret(), event.getName(),
                            " " + getString(R.string.app_ref), event.getUrl());
                    return true;
                } catch (Exception e) {
                    Log.d(TAG, "Fail to post to douban.", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean posted) {
                Toast.makeText(getApplicationContext(), posted ? R.string.succ_to_douban : R.string.fail_to_db, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu ids other than the two handled ones do nothing.
        switch (item.getItemId()) {
            case MENU_REF_TO_DOUBAN:
                toDouban();
                break;
            case MENU_SHARE:
                doReference();
                break;
        }
        // Returns true for every item id, so this activity reports each selection as handled.
        return true;
    }
}
