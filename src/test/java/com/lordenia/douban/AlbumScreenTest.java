/*
 * Robolectric tests of the album screen. Before each test, TestSupport.startDouban is called and
 * the main activity is launched. Each test then opens the album of the first recommendation row.
 * The tests check the header, the photo grid that grows 18 photos at a time with one change notice
 * per page, and the extras passed to the photo viewer. They also check favourite toggling through
 * DatabaseHelper, the share intent, and a recommendation that fails without a login and succeeds
 * after TestSupport.login. Background work is held with a latch or awaited, so each check runs at
 * a known point.
 */
package com.lordenia.douban;

import static com.lordenia.douban.TestSupport.row;
import static com.lordenia.douban.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lordenia.douban.doubanapi.DoubanService;
import com.lordenia.douban.model.Favorite;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.model.Recommendation;
import com.lordenia.douban.persistence.DatabaseHelper;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The album screen opened from a home tab row.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {

    private AppMainActivity main;

    @Before
    public void douban() throws Exception {
        TestSupport.startDouban();
        main = TestSupport.launch();
    }

    /** The album screen as the first home row opens it. */
    static AlbumActivity openFirstAlbum(AppMainActivity main) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.tab_recommend);
        // The recommendation list gets its adapter only after a background load, so the click has
        // to wait for it.
        TestSupport.waitUntil("recommendations", () -> list.getAdapter() != null);
        list.performItemClick(row(list.getAdapter(), 0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Builds the album activity from the captured intent, because Robolectric records a
        // started activity rather than running it.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.fotos_grid);
        TestSupport.waitUntil("the photo grid", () -> grid.getAdapter() != null);
        return album;
    }

    @Test
    public void albumShowsHeaderAndPagedGridAndOpensViewer() throws Exception {
        AlbumActivity album = openFirstAlbum(main);
        assertEquals("西湖 (40)", text(album, R.id.album_name));
        assertEquals("风景", text(album, R.id.album_desc));
        GridView grid = (GridView) album.findViewById(R.id.fotos_grid);
        ListAdapter adapter = grid.getAdapter();
        // Only the first page, 18 of the album's 40 photos, is loaded at first.
        assertEquals(18, adapter.getCount());
        assertEquals("西湖 1", text(row(adapter, 0), R.id.title));

        // A one-element array, so the anonymous observer can increment the count.
        int[] told = new int[1];
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0]++;
            }
        });
        CountDownLatch held = TestSupport.holdBackground();
        // Asking for row 17, the last one of the first page, starts the fetch of the next page
        // while the latch holds it back.
        row(adapter, 17);
        shadowOf(Looper.getMainLooper()).idle();
        // the page is fetched in the background, and the grid is told of it when it is there
        assertEquals(18, adapter.getCount());
        held.countDown();
        // Once released, the grid gets exactly one change notice and 18 + 18 = 36 items.
        TestSupport.waitUntil("the second page", () -> told[0] == 1 && adapter.getCount() == 36);
        // Row 35, the end of the second page, loads the remaining 40 - 36 = 4 photos and sends a
        // second notice.
        row(adapter, 35);
        TestSupport.waitUntil("the last page", () -> told[0] == 2 && adapter.getCount() == 40);
        assertEquals("西湖 40", text(row(adapter, 39), R.id.title));
        // Idling once more after the last page shows the count stays at 40, so no fetch goes past
        // the total.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, adapter.getCount());

        // Position 20 lies on the second page, so the viewer's index comes from a page loaded
        // later.
        grid.performItemClick(row(adapter, 20), 20, 20);
        Intent viewer = shadowOf(album).getNextStartedActivity();
        assertEquals(FotoTestActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(20, viewer.getIntExtra("foto_index", -1));
        assertEquals(40, viewer.getIntExtra("album_total", -1));
        assertEquals("ALBUM", viewer.getStringExtra("channel"));
    }

    @Test
    public void favouriteToggleStoresAndRemoves() throws Exception {
        AlbumActivity album = openFirstAlbum(main);
        DatabaseHelper db = new DatabaseHelper(album);
        // Built with the opened album's id 101 and URL, so isFavorite checks the same record that
        // the toggle writes.
        Favorite fav = new Favorite(FavoriteType.ALBUM, 101, "http://www.douban.com/photos/album/101/", null, null, null, 0);
        album.findViewById(R.id.album_favourite).performClick();
        assertEquals(main.getString(R.string.add_fav_succ_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(db.isFavorite(fav));
        album.findViewById(R.id.album_favourite).performClick();
        assertEquals(main.getString(R.string.remove_fav_succ_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(db.isFavorite(fav));
    }

    @Test
    public void shareSendsNameAndUrl() throws Exception {
        AlbumActivity album = openFirstAlbum(main);
        // Menu.FIRST + 2 is the share item; Menu.FIRST + 1, used below, is recommend.
        shadowOf(album).clickMenuItem(Menu.FIRST + 2);
        Intent send = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("分享: @西湖, http://www.douban.com/photos/album/101/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recommendFailsWithoutLoginAndPostsWithIt() throws Exception {
        AlbumActivity album = openFirstAlbum(main);
        CountDownLatch held = TestSupport.holdBackground();
        shadowOf(album).clickMenuItem(Menu.FIRST + 1);
        // the post is made in the background, so the click itself shows nothing
        assertNull(ShadowToast.getTextOfLatestToast());
        held.countDown();
        TestSupport.awaitBackground();
        assertEquals(main.getString(R.string.fail_to_db), ShadowToast.getTextOfLatestToast());

        // login returns a new main activity, which the album is reopened from.
        AppMainActivity loggedIn = TestSupport.login(main);
        album = openFirstAlbum(loggedIn);
        shadowOf(album).clickMenuItem(Menu.FIRST + 1);
        TestSupport.awaitBackground();
        assertEquals(main.getString(R.string.succ_to_douban), ShadowToast.getTextOfLatestToast());
        // Reads back page 0 of user 1000001's recommendations without a token and expects the new
        // post as its first entry, with the album URL and a comment of a space followed by
        // app_ref.
        Recommendation newest = DoubanService.getRecentRecommendations(null, null, 1000001, null, 0).get(0);
        assertEquals("http://www.douban.com/photos/album/101/", newest.getAlbumUrl());
        assertEquals(" " + main.getString(R.string.app_ref), newest.getComment());
    }
}
