/*
 * Checks the main screen's recommendation tab: the signature header, the first ten rows, and what
 * a row click opens. It also checks paging up to twenty rows when the last row is reached, and
 * that an empty page ends paging. The paging test holds background work with a latch to show the
 * list grows only after the fetch finishes. The last test subclasses RecommendationAdapter to
 * count how often cacheInBackground runs.
 */
package com.lordenia.douban;

import static com.lordenia.douban.TestSupport.row;
import static com.lordenia.douban.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.RotateAnimation;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lordenia.douban.adapter.RecommendationAdapter;
import com.lordenia.douban.doubanapi.DoubanService;
import com.lordenia.douban.model.Recommendation;
import com.lordenia.douban.model.User;
import com.lordenia.douban.persistence.PreferencesManager;
import com.lordenia.douban.util.Util;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home tab shows the recommender's signature and its recommendations, paged to 20 rows.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    @Before
    public void douban() throws Exception {
        TestSupport.startDouban();
    }

    @Test
    public void homeTabShowsSignatureAndRowsAndOpensAlbum() throws Exception {
        AppMainActivity main = TestSupport.launch();
        ListView list = (ListView) main.findViewById(R.id.tab_recommend);
        // Waits for both the adapter and the header's signature text, which different loads set.
        TestSupport.waitUntil("recommendations", () -> list.getAdapter() != null
                && text(main, R.id.title).equals("每天为你挑选好看的相册"));
        ListAdapter adapter = list.getAdapter();
        assertEquals(10, adapter.getCount());
        assertEquals("湖光山色，四季皆美", text(row(adapter, 0), R.id.title));
        // The row's second line carries the album name.
        assertEquals("西湖", text(row(adapter, 0), R.id.signature));
        // the row's thumbnail, whose url Recommendation builds with a doubled slash, is served
        String thumbnail = DoubanService.getRecentRecommendations(null, null, 48260777, null, 0).get(0)
                .getAlbum().getThumbnil();
        assertEquals("http://img3.douban.com//view/photo/albumicon/public/p101000.jpg", thumbnail);
        assertNotNull(Util.getRecomdDownloader(main).downloadBitmap(thumbnail));
        // a site album's row has no second line
        assertEquals("", text(row(adapter, 3), R.id.signature));

        list.performItemClick(row(adapter, 0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
        // The click sends the album's address and the FRIENDS channel as extras, and it stores the
        // album, with its total of 40, in the application.
        assertEquals("http://www.douban.com/photos/album/101/", intent.getStringExtra("album_url"));
        assertEquals("FRIENDS", intent.getStringExtra("channel"));
        assertEquals(40, ((DoubanFotoApplication) main.getApplication()).getCurrentAlbum().getTotal());
    }

    @Test
    public void lastRowLoadsPagesUntilTwentyRows() throws Exception {
        AppMainActivity main = TestSupport.launch();
        ListView list = (ListView) main.findViewById(R.id.tab_recommend);
        TestSupport.waitUntil("recommendations", () -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        CountDownLatch held = TestSupport.holdBackground();
        // Building row 9, the last of ten, starts the second page's fetch. Idling the main looper
        // runs what is queued, yet the count stays 10 because the fetch is held.
        row(adapter, 9);
        shadowOf(Looper.getMainLooper()).idle();
        // the page is fetched in the background, and the list is told of it when it is there
        assertEquals(10, adapter.getCount());
        held.countDown();
        TestSupport.waitUntil("the second page", () -> list.getCount() == 20);
        // Row 19 is the last again, but twenty is the limit, so no third page comes and the count
        // stays 20.
        row(adapter, 19);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, adapter.getCount());
    }

    @Test
    public void emptyPageStopsPaging() throws Exception {
        AppMainActivity main = TestSupport.launch();
        // 1000001 is the login account's id, as LoginTest's check of the current user shows.
        User other = new User();
        other.setDoubanId(1000001);
        List<Recommendation> first = DoubanService.getRecentRecommendations(null, null, 1000001, other, 0);
        // the login user's recommendations fit one page, whatever other tests posted
        int count = first.size();
        int[] fetches = new int[1];
        // The first page is passed in, so the adapter starts with those rows; the override only
        // counts fetches and delegates.
        RecommendationAdapter adapter = new RecommendationAdapter(main, new Handler(),
                new PreferencesManager(main.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)), other, first,
                new RotateAnimation(0f, 360f)) {
            @Override
            protected List<Recommendation> cacheInBackground() {
                fetches[0]++;
                return super.cacheInBackground();
            }
        };
        // Reaching the last row fetches once. That page is empty, so reaching the last row again
        // fetches nothing and the count stays at the first page's size.
        row(adapter, count - 1);
        TestSupport.awaitBackground();
        row(adapter, count - 1);
        TestSupport.awaitBackground();
        assertEquals(1, fetches[0]);
        assertEquals(count, adapter.getCount());
    }
}
