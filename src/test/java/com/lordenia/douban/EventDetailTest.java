/*
 * Logs in, opens the events list on the personal tab and clicks a row to reach the event-detail
 * screen. It then checks that screen for an event with an album and for one without photos. The
 * setup builds the shared main activity before each test, and openEvent needs it because it reads
 * the events list from that activity. Favouriting, posting and sharing are driven through the
 * detail screen's star button and menu items.
 */
package com.lordenia.douban;

import static com.lordenia.douban.TestSupport.row;
import static com.lordenia.douban.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.persistence.DatabaseHelper;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * An online event's details, opened from My Douban's online events.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDetailTest {

    private AppMainActivity main;

    @Before
    public void login() throws Exception {
        TestSupport.startDouban();
        main = TestSupport.login(TestSupport.launch());
    }

    /**
     * Picks entry 3 of the personal tab, waits for the events list's adapter and clicks the row.
     * It then builds the detail screen from the intent that click started; the tests use row 0 for
     * an event with photos and row 1 for one without.
     */
    private EventDetailActivity openEvent(int position) throws Exception {
        TestSupport.chooseMyDouban(main, 3);
        ListView events = (ListView) main.findViewById(R.id.events);
        TestSupport.waitUntil("events", () -> events.getAdapter() != null);
        events.performItemClick(row(events.getAdapter(), position), position, position);
        return Robolectric.buildActivity(EventDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void onlineEventLooksUpItsAlbumAndShowsPagedPhotos() throws Exception {
        EventDetailActivity event = openEvent(0);
        assertEquals("线上摄影展", text(event, R.id.event_title));
        GridView grid = (GridView) event.findViewById(R.id.foto_grid);
        TestSupport.waitUntil("photos", () -> grid.getAdapter() != null);
        ListAdapter adapter = grid.getAdapter();
        // The grid holds the first page of 30, while the album looked up for the event reports 40
        // photos in all.
        assertEquals(30, adapter.getCount());
        assertEquals(40, ((DoubanFotoApplication) event.getApplication()).getCurrentEvent().getAlbum().getTotal());
        assertEquals(401, ((DoubanFotoApplication) event.getApplication()).getCurrentEvent().getAlbum().getId());
        // Asking for row 29, the last of the first page, makes the adapter fetch the next page; 40
        // minus 30 leaves 10 more.
        row(adapter, 29);
        TestSupport.waitUntil("the second page", () -> adapter.getCount() == 40);

        // Clicking the photo at position 3 starts the viewer with the EVENT channel and index 3 as
        // extras.
        grid.performItemClick(row(adapter, 3), 3, 3);
        Intent viewer = shadowOf(event).getNextStartedActivity();
        assertEquals("EVENT", viewer.getStringExtra("channel"));
        assertEquals(3, viewer.getIntExtra("foto_index", -1));

        // The star stores the event under its event id, found first on page 0 of the EVENT
        // favourites.
        event.findViewById(R.id.user_favourite).performClick();
        assertEquals(6001, new DatabaseHelper(event).getFavorites(FavoriteType.EVENT, 0).get(0).getDoubanId());

        // The latch is counted down only after the first toast check, so that check sees the state
        // before the background post ends.
        CountDownLatch held = TestSupport.holdBackground();
        int toasts = ShadowToast.shownToastCount();
        shadowOf(event).clickMenuItem(Menu.FIRST + 1);
        // the post is made in the background, so the click itself shows nothing
        assertEquals(toasts, ShadowToast.shownToastCount());
        held.countDown();
        TestSupport.awaitBackground();
        assertEquals(event.getString(R.string.succ_to_douban), ShadowToast.getTextOfLatestToast());
        // The next menu item shares the event: its title and page address go into the send
        // intent's text.
        shadowOf(event).clickMenuItem(Menu.FIRST + 2);
        assertEquals("分享: @线上摄影展, http://www.douban.com/online/6001/",
                shadowOf(event).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void eventWithoutPhotosShowsTheEmptyMessage() throws Exception {
        // For the second event no photos are found: the empty message replaces the grid and the
        // progress bar is hidden.
        EventDetailActivity event = openEvent(1);
        View empty = event.findViewById(R.id.emptyMessage);
        TestSupport.waitUntil("the empty message", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(event.getString(R.string.no_foto_event_msg), text(event, R.id.emptyMessage));
        assertEquals(View.GONE, event.findViewById(R.id.progressbar).getVisibility());
    }
}
