/*
 * Drives UserAlbumsActivity under Robolectric along the route a user takes: log in, wait for the
 * main screen's friends list, tap the first friend and build the screen from the intent that tap
 * started. One test checks the friend's header and that both album pages end up in one list. It
 * also checks that tapping the last album starts AlbumActivity on the MY channel with the
 * application's current album set, and that the favourite button stores the user. The other test
 * taps that button twice and checks the removal toast and that no favourite of any type is left.
 */
package com.lordenia.douban;

import static com.lordenia.douban.TestSupport.row;
import static com.lordenia.douban.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lordenia.douban.model.Favorite;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.persistence.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A friend's albums, opened from the friends list.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAlbumsTest {

    /** The first friend's screen, opened from My Douban's friends list after the login. */
    private static UserAlbumsActivity openFirstFriend() throws Exception {
        TestSupport.startDouban();
        AppMainActivity main = TestSupport.login(TestSupport.launch());
        ListView friends = (ListView) main.findViewById(R.id.friends_list);
        // The adapter is null until the list is filled, and row 0 is taken from it, so the click
        // waits for it.
        TestSupport.waitUntil("friends", () -> friends.getAdapter() != null);
        friends.performItemClick(row(friends.getAdapter(), 0), 0, 0);
        // The intent the tap handed to the shadow is passed to buildActivity, so the new screen
        // reads the same extras; setup takes it through its lifecycle to visible.
        return Robolectric.buildActivity(UserAlbumsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void friendShowsHeaderAllAlbumPagesAndOpensAnAlbum() throws Exception {
        UserAlbumsActivity user = openFirstFriend();
        assertEquals("阿北", text(user, R.id.user_name));
        assertEquals("北京", text(user, R.id.signature));
        ListView albums = (ListView) user.findViewById(R.id.user_albums);
        TestSupport.waitUntil("albums", () -> albums.getAdapter() != null);
        ListAdapter adapter = albums.getAdapter();
        // 18 albums on two pages of 16
        assertEquals(18, adapter.getCount());
        assertEquals("西湖 (40)", text(row(adapter, 0), R.id.title));
        assertEquals("杭州西湖的四季", text(row(adapter, 0), R.id.meta));
        assertEquals("雪乡 (21)", text(row(adapter, 17), R.id.title));

        // Row 17 is the last one and comes from the second page, so the id 118 checked below shows
        // the click reaches an album from that page.
        albums.performItemClick(row(adapter, 17), 17, 17);
        Intent intent = shadowOf(user).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("MY", intent.getStringExtra("channel"));
        assertEquals(118, ((DoubanFotoApplication) user.getApplication()).getCurrentAlbum().getId());

        user.findViewById(R.id.user_favourite).performClick();
        assertEquals(user.getString(R.string.add_fav_succ_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(new DatabaseHelper(user).isFavorite(new Favorite(FavoriteType.USER, 1000002,
                "http://www.douban.com/people/ahbei/", null, null, null, 0)));
    }

    @Test
    public void removingTheFavouriteUserSaysSo() throws Exception {
        UserAlbumsActivity user = openFirstFriend();
        user.findViewById(R.id.user_favourite).performClick();
        // The second tap on the same button undoes the first, so the latest toast is the removal
        // one.
        user.findViewById(R.id.user_favourite).performClick();
        assertEquals(user.getString(R.string.remove_fav_succ_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(new DatabaseHelper(user).getFavoriteTypeCounts().isEmpty());
    }
}
