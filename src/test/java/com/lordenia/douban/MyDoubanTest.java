/*
 * Checks My Douban after going through the full login: the friends list, its paging, and opening a
 * friend or oneself, then the chooser, which refills the same list with contacts or minisites and
 * shows a separate events list. Paging is observed by holding the serial background executor with
 * TestSupport.holdBackground: a request for row 9 leaves the count unchanged until the hold is
 * released and the page arrives. A click hands its choice to the next screen through the current
 * user or current event kept on DoubanFotoApplication, which the test reads back.
 */
package com.lordenia.douban;

import static com.lordenia.douban.TestSupport.row;
import static com.lordenia.douban.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The My Douban tab after login, and its option chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDoubanTest {

    private AppMainActivity main;

    @Before
    public void login() throws Exception {
        TestSupport.startDouban();
        main = TestSupport.login(TestSupport.launch());
    }

    /**
     * Unlike MinisiteScreensTest's helper, waits for at least one row, not just an adapter.
     */
    private ListView shown(int listId) throws Exception {
        ListView list = (ListView) main.findViewById(listId);
        TestSupport.waitUntil("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void friendsListShowsMeAndPagesOfTenAndOpensAFriend() throws Exception {
        ListView friends = shown(R.id.friends_list);
        // The header joins the user's name and city with "  |  ".
        assertEquals("xiaoming  |  上海", text(main, R.id.my_title));
        ListAdapter adapter = friends.getAdapter();
        assertEquals(10, adapter.getCount());
        assertEquals("阿北 @北京", text(row(adapter, 0), R.id.title));
        // holdBackground first drains earlier tasks, then occupies the executor, so the page fetch
        // started by row 9 cannot run until the latch is counted down.
        CountDownLatch held = TestSupport.holdBackground();
        // Building the last row of the first page, 9, is what asks for the next page.
        row(adapter, 9);
        shadowOf(Looper.getMainLooper()).idle();
        // the page is fetched in the background, and the list is told of it when it is there
        assertEquals(10, adapter.getCount());
        held.countDown();
        // The second page adds 3 rows: 10 + 3 = 13.
        TestSupport.waitUntil("the second page", () -> friends.getCount() == 13);
        // the last page is followed by an empty one, after which the list stays as it is
        row(adapter, 12);
        // Awaiting the background between the two requests lets the empty page arrive first, so
        // the second request for row 12 meets the finished list and adds nothing.
        TestSupport.awaitBackground();
        row(adapter, 12);
        TestSupport.awaitBackground();
        assertEquals(13, adapter.getCount());

        // Opening a friend makes that friend the current user before UserAlbumsActivity starts.
        friends.performItemClick(row(adapter, 0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserAlbumsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.douban.com/people/ahbei/",
                ((DoubanFotoApplication) main.getApplication()).getCurrentUser().getDoubanURL());

        // The me button sets the current user back to the logged-in account, id 1000001.
        main.findViewById(R.id.me).performClick();
        assertEquals(1000001, ((DoubanFotoApplication) main.getApplication()).getCurrentUser().getDoubanId());
    }

    @Test
    public void chooserSwitchesToContactsMinisitesAndOnlineEvents() throws Exception {
        shown(R.id.friends_list);
        // Contacts reuse friends_list, change the title and hide the me button.
        TestSupport.chooseMyDouban(main, 1);
        ListView contacts = (ListView) main.findViewById(R.id.friends_list);
        TestSupport.waitUntil("contacts", () -> contacts.getAdapter().getCount() == 3);
        assertEquals(main.getString(R.string.title_my_contacts_list), text(main, R.id.title));
        assertEquals(View.GONE, main.findViewById(R.id.me).getVisibility());

        TestSupport.chooseMyDouban(main, 2);
        // Contacts also had 3 rows, so the first title is what shows the minisites have replaced
        // them.
        TestSupport.waitUntil("minisites", () -> contacts.getAdapter().getCount() == 3
                && text(row(contacts.getAdapter(), 0), R.id.title).equals("东玉乐队"));
        String[] opens = { HostAlbumActivity.class.getName(), SiteAlbumActivity.class.getName(),
                MinisiteAlbumActivity.class.getName() };
        for (int i = 0; i < 3; i++) {
            contacts.performItemClick(row(contacts.getAdapter(), i), i, i);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(opens[i], intent.getComponent().getClassName());
        }

        // Option 3 switches to the separate events list instead of friends_list.
        TestSupport.chooseMyDouban(main, 3);
        ListView events = shown(R.id.events);
        assertEquals(View.VISIBLE, events.getVisibility());
        assertEquals(2, events.getAdapter().getCount());
        assertEquals("线上摄影展", text(row(events.getAdapter(), 0), R.id.event_title));
        events.performItemClick(row(events.getAdapter(), 0), 0, 0);
        assertEquals(EventDetailActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Opening an event stores it as the application's current event before EventDetailActivity
        // starts.
        assertEquals(6001, ((DoubanFotoApplication) main.getApplication()).getCurrentEvent().getId());
    }

    @Test
    public void withoutLoginMyDoubanAsksToLogIn() throws Exception {
        // Clicks the same menu item TestSupport.login uses, then leaves My Douban and returns to
        // it, after which the OAuth dialog is the latest dialog and showing.
        shadowOf(main).clickMenuItem(android.view.Menu.FIRST + 10);
        main.findViewById(R.id.channel_recommend).performClick();
        main.findViewById(R.id.channel_my_own_resource).performClick();
        assertEquals(main.getString(R.string.oauth_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
