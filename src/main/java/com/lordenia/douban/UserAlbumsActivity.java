/*
 * Shows the current user's header (icon, name, city or signature), a favourite toggle stored in
 * the database, and a list of that user's albums fetched off the UI thread. onCreate reads the
 * user from the application object and closes the activity when there is none. Otherwise it fills
 * the header, reads the favourite state into isFavourite, wires the toggle that flips that flag,
 * and starts the album task. The task parses the albums from the user's Douban URL, and its
 * onPostExecute builds an AlbumAdapter that shares the header's image downloader and opens
 * AlbumActivity on a row click.
 */
package com.lordenia.douban;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lordenia.douban.adapter.AlbumAdapter;
import com.lordenia.douban.doubanapi.html.AlbumHtmlParser;
import com.lordenia.douban.exception.ParseException;
import com.lordenia.douban.exception.PersistenceException;
import com.lordenia.douban.model.Album;
import com.lordenia.douban.model.Channel;
import com.lordenia.douban.model.Favorite;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.model.User;
import com.lordenia.douban.persistence.DatabaseHelper;
import com.lordenia.douban.util.ImageDownloader;
import com.lordenia.douban.util.Util;

import java.util.ArrayList;
import java.util.List;

public class UserAlbumsActivity extends Activity {
    private static final String TAG = UserAlbumsActivity.class.getSimpleName();

    /**
     * Opened in onCreate and closed in onDestroy; the favourite lookup and the toggle both go
     * through it.
     */
    private DatabaseHelper dbHelper = null;
    /**
     * Shared by onCreate and the button listener; it must match the icon shown, so it is flipped
     * only after a database call succeeds.
     */
    private boolean isFavourite = false;

    private User user = null;

    private ImageDownloader imageDownloader = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        setContentView(R.layout.user_albums);

        dbHelper = new DatabaseHelper(this);

        // The current user is kept on the application object; null means there is nothing to show.
        user = DoubanFotoApplication.class.cast(this.getApplication()).getCurrentUser();
        if (user == null) {
            onDestroy();
            finish(); //return to previous activity
        } else {
            final ImageView imageView = (ImageView) findViewById(R.id.user_icon);
            // Kept in a field because onPostExecute hands the same downloader to the album rows.
            imageDownloader = Util.getFriendDownloader(this);
            imageDownloader.download(user.getIcon(), imageView, true, false);

            TextView userNameView = (TextView) findViewById(R.id.user_name);
            // fromHtml renders any markup or entities in the name.
            userNameView.setText(Html.fromHtml(user.getName()));

            TextView signature = (TextView) findViewById(R.id.signature);
            // City wins whenever it is non-null, even if empty; the signature shows only when the
            // city is null.
            if (user.getCity() != null) {
                signature.setText(user.getCity());
            } else {
                signature.setText(user.getSignature());
            }

            // One Favorite object serves the lookup, the insert and the removal, so all three use
            // the same key fields.
            final Favorite fav = new Favorite(FavoriteType.USER, user.getDoubanId(), user.getDoubanURL(), user.getIcon(), user.getName(), user.getSignature(), 0);
            try {
                // On a PersistenceException the flag stays false and the button starts in its
                // inactive state.
                isFavourite = dbHelper.isFavorite(fav);
            } catch (PersistenceException e) {
                e.printStackTrace();
            }

            final ImageButton btn = (ImageButton) findViewById(R.id.user_favourite);
            if (isFavourite)
                btn.setBackgroundResource(R.drawable.small_favorite_active);
            else
                btn.setBackgroundResource(R.drawable.small_favorite);
            btn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    try {
                        // Example: not a favourite, so insert, show the active icon, toast the add
                        // message, then set the flag to true. The toast reads the flag before the
                        // flip.
                        if (isFavourite) {
                            dbHelper.removeFavorite(fav);
                            btn.setBackgroundResource(R.drawable.small_favorite);
                        } else {
                            dbHelper.insertFavorite(fav);
                            btn.setBackgroundResource(R.drawable.small_favorite_active);
                            
                        }
                        Toast.makeText(getApplicationContext(), isFavourite ? R.string.remove_fav_succ_msg : R.string.add_fav_succ_msg, Toast.LENGTH_SHORT).show();
                        isFavourite = !isFavourite;
                    } catch (PersistenceException e) {
                        // Either direction shows this message; isFavourite and the icon are left
                        // as they were, since the exception skips both.
                        Toast.makeText(getApplicationContext(), R.string.add_fav_fail_msg, Toast.LENGTH_SHORT).show();
                        MobclickAgent.onEvent(UserAlbumsActivity.this, "persistence_exception", "Insert fav user error");
                    }
                }
            });

            // Started only after the header is set up, so the downloader field is already set when
            // the task finishes.
            retrieveUserAlbums();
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

    private void retrieveUserAlbums() {
        // Shown here and hidden at the end of onPostExecute.
        toggleProgressBar(true);

        // The user's Douban URL arrives in doInBackground as params[0].
        new RetrieveUserAlumsRemoteTask().execute(new String[]{user.getDoubanURL()});
    }

    private void toggleProgressBar(boolean show) {
        if (show)
            UserAlbumsActivity.this.findViewById(R.id.progressbar).setVisibility(ListView.VISIBLE);
        else
            UserAlbumsActivity.this.findViewById(R.id.progressbar).setVisibility(ListView.GONE);
    }

    private class RetrieveUserAlumsRemoteTask extends AsyncTask<String, String, List<Album>> { 

        @Override
        protected List<Album> doInBackground(String... params) {
            List<Album> albums = null;
            try {
                // Network and parsing run on the worker thread.
                albums = AlbumHtmlParser.getAlbumsForUser(params[0]);
            } catch (ParseException e) {
                e.printStackTrace();
                MobclickAgent.onEvent(UserAlbumsActivity.this, "parser_exception", "user album Parser Exception");
                // A parse failure becomes an empty list, so the screen shows no albums instead of
                // failing.
                albums = new ArrayList<Album>();
            }

            return albums;
        }

        @Override
        protected void onPostExecute(final List<Album> albums) {
            // The four-argument constructor leaves hostAlbum false, so each title carries the
            // album's photo count.
            AlbumAdapter adatper = new AlbumAdapter(getApplicationContext(), 0, albums, imageDownloader);

            ListView albumsViews = (ListView) findViewById(R.id.user_albums);
            albumsViews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // albums is the same list the adapter renders, so position maps directly to
                    // the tapped album.
                    Album album = albums.get(position);
                    Intent intent = new Intent(view.getContext(), AlbumActivity.class);
                    // The album object goes on the application, while its URL, name, count and
                    // description travel as extras with the MY channel.
                    DoubanFotoApplication.class.cast(getApplicationContext()).setCurrentAlbum(album);
                    intent.putExtra("album_url", album.getUrl());
                    intent.putExtra("album_name", album.getName());
                    intent.putExtra("album_count", album.getTotal());
                    intent.putExtra("album_desc", album.getDescription());
                    intent.putExtra("channel", Channel.MY.toString());
                    startActivityForResult(intent, 0);
                }

            });

            albumsViews.setAdapter(adatper);

            // Hidden only after the adapter is set, so the list and the spinner never show
            // together empty.
            toggleProgressBar(false);
        }

    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.closeDatabase();
    }
}
