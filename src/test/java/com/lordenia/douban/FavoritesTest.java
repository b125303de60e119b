/*
 * Fills the favourites database directly through DatabaseHelper and checks the screens that read
 * it. These are the counts on the main screen's favourites tab, each per-type list with the screen
 * its row opens, the album star after a reopen, and paging of a long list. The last test checks
 * the database alone: a repeat is kept once, pages hold ten, counts are per type, and removal
 * works. openRow builds a list screen, waits for the given count, clicks a row and returns the
 * intent that click started.
 */
package com.lordenia.douban;

import static com.lordenia.douban.TestSupport.row;
import static com.lordenia.douban.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lordenia.douban.model.EventType;
import com.lordenia.douban.model.Favorite;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.persistence.DatabaseHelper;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Favourites tab's counts, the five lists and what their rows open; the database rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * The screens under test see the rows written through this helper, since it is built on the
     * application context.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        TestSupport.startDouban();
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds an album favourite whose address and name are derived from the id. Two calls with the
     * same id make favourites with equal type and id, which the repeat and removal checks rely on.
     */
    private static Favorite album(int id) {
        return new Favorite(FavoriteType.ALBUM, id, "http://www.douban.com/photos/album/" + id + "/", null, "相册" + id, null, 5);
    }

    /** Opens the list screen, waits for its rows and clicks the row: the intent it starts. */
    static Intent openRow(Class<? extends Activity> screen, int listId, int count, int position) throws Exception {
        Activity list = Robolectric.buildActivity(screen).setup().get();
        AdapterView<?> view = (AdapterView<?>) list.findViewById(listId);
        // Waiting for the full count ensures the row at the position exists before it is clicked.
        TestSupport.waitUntil("favourites", () -> view.getAdapter() != null && view.getAdapter().getCount() == count);
        view.performItemClick(row(view.getAdapter(), position), position, position);
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void favouritesTabCountsEachKindAndOpensItsList() throws Exception {
        // Two albums, one user and nothing else, so the three count rows below read 2, 0 and 1.
        db.insertFavorite(album(101));
        db.insertFavorite(album(102));
        db.insertFavorite(new Favorite(FavoriteType.USER, 1000002, "http://www.douban.com/people/ahbei/", null, "阿北", null, 0));
        AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        main.findViewById(R.id.channel_favourite).performClick();
        ListView counts = (ListView) ((LinearLayout) main.findViewById(R.id.tab_my_favourite)).getChildAt(1);
        // The counts fill in the background, so the wait keys on the first row turning to 2 before
        // all three are read.
        TestSupport.waitUntil("the counts", () -> text(row(counts.getAdapter(), 0), R.id.count).startsWith("2"));
        assertEquals("2 个收藏", text(row(counts.getAdapter(), 0), R.id.count));
        assertEquals("0 个收藏", text(row(counts.getAdapter(), 1), R.id.count));
        assertEquals("1 个收藏", text(row(counts.getAdapter(), 2), R.id.count));

        // A row with no favourites opens nothing, while rows with some open the album or user
        // list.
        counts.performItemClick(row(counts.getAdapter(), 1), 1, 1);
        assertNull(shadowOf(main).getNextStartedActivity());
        counts.performItemClick(row(counts.getAdapter(), 0), 0, 0);
        assertEquals(FavoriteAlbumsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        counts.performItemClick(row(counts.getAdapter(), 2), 2, 2);
        assertEquals(FavoriteUsersActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachListShowsEveryStoredItemAndOpensIt() throws Exception {
        // Twelve albums are more than one page of ten, yet the screen is waited on for all 12, so
        // it loads the second page itself; row 11 is the last.
        for (int id = 101; id <= 112; id++) {
            db.insertFavorite(album(id));
        }
        Intent intent = openRow(FavoriteAlbumsActivity.class, R.id.user_albums, 12, 11);
        assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());

        db.insertFavorite(new Favorite(FavoriteType.FOTO, 101002, "http://img3.douban.com/view/photo/photo/public/p101002.jpg",
                "http://img3.douban.com/view/photo/thumb/public/p101002.jpg", "西湖 3", "西湖 3", 0));
        intent = openRow(FavoriteFotosActivity.class, R.id.fotos_grid, 1, 0);
        // The viewer reads the chosen photo back from the application's current-photo field.
        FotoTestActivity viewer = Robolectric.buildActivity(FotoTestActivity.class, intent).setup().get();
        assertEquals(101002, ((DoubanFotoApplication) viewer.getApplication()).getCurrentViewPhoto().getId());

        db.insertFavorite(new Favorite(FavoriteType.USER, 1000003, "http://www.douban.com/people/lili/", null, "丽丽", null, 0));
        intent = openRow(FavoriteUsersActivity.class, R.id.user_albums, 1, 0);
        assertEquals(UserAlbumsActivity.class.getName(), intent.getComponent().getClassName());

        // Opening an event favourite sets the application's current event to an online one; the
        // viewer activity serves only to reach that shared application object.
        db.insertFavorite(new Favorite(FavoriteType.EVENT, 6001, "http://www.douban.com/online/6001/", null, "线上摄影展", null, 0));
        intent = openRow(FavoriteEventsActivity.class, R.id.user_albums, 1, 0);
        assertEquals(EventDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(EventType.ONLINE, ((DoubanFotoApplication) viewer.getApplication()).getCurrentEvent().getType());

        // The three minisite addresses have different forms, and each opens a different album
        // screen. Rows are matched by their host_url extra rather than by position, so the check
        // does not depend on list order.
        db.insertFavorite(new Favorite(FavoriteType.MINISITE, 1, "http://site.douban.com/sunshine/", null, "阳光小站", null, 0));
        db.insertFavorite(new Favorite(FavoriteType.MINISITE, 2, "http://www.douban.com/host/dongyu/", null, "东玉乐队", null, 0));
        db.insertFavorite(new Favorite(FavoriteType.MINISITE, 3, "http://www.douban.com/minisite/cafe/", null, "转角咖啡馆", null, 0));
        Map<String, Class<?>> opens = Map.of("http://site.douban.com/sunshine/", SiteAlbumActivity.class,
                "http://www.douban.com/host/dongyu/", HostAlbumActivity.class,
                "http://www.douban.com/minisite/cafe/", MinisiteAlbumActivity.class);
        for (int i = 0; i < 3; i++) {
            intent = openRow(FavoriteMinisitesActivity.class, R.id.user_albums, 3, i);
            assertEquals(opens.get(intent.getStringExtra("host_url")).getName(), intent.getComponent().getClassName());
        }
    }

    @Test
    public void reopenedAlbumScreenShowsTheStoredFavourite() throws Exception {
        // The star is set on a first album screen. A new screen built from the same intent then
        // shows the active drawable, so the state comes from the stored row.
        AppMainActivity main = TestSupport.launch();
        AlbumActivity album = AlbumScreenTest.openFirstAlbum(main);
        album.findViewById(R.id.album_favourite).performClick();
        AlbumActivity again = Robolectric.buildActivity(AlbumActivity.class, album.getIntent()).setup().get();
        assertEquals(R.drawable.small_favorite_active,
                shadowOf(again.findViewById(R.id.album_favourite).getBackground()).getCreatedFromResId());
    }

    @Test
    public void favouriteUsersShowTheNextPageWhenTheLastRowShows() throws Exception {
        // Twelve users give 10 rows first; building row 9, the last, fetches the second page and
        // brings the count to 12.
        for (int id = 1; id <= 12; id++) {
            db.insertFavorite(new Favorite(FavoriteType.USER, 1000000 + id, "http://www.douban.com/people/u" + id + "/", null, "用户" + id, null, 0));
        }
        Activity users = Robolectric.buildActivity(FavoriteUsersActivity.class).setup().get();
        ListView list = (ListView) users.findViewById(R.id.user_albums);
        TestSupport.waitUntil("the first page", () -> list.getAdapter() != null);
        assertEquals(10, list.getCount());
        row(list.getAdapter(), 9);
        TestSupport.waitUntil("the second page", () -> list.getCount() == 12);
    }

    @Test
    public void databaseKeepsOneOfARepeatPagesByTensAndRemovesByTypeAndId() throws Exception {
        // Types with no favourites are absent from the counts map, so a fresh database gives an
        // empty map and EVENT maps to null.
        assertTrue(db.getFavoriteTypeCounts().isEmpty());
        db.insertFavorite(album(101));
        // The second insert of the same album leaves the count at 1.
        db.insertFavorite(album(101));
        assertEquals(Integer.valueOf(1), db.getFavoriteTypeCounts().get(FavoriteType.ALBUM));
        for (int id = 102; id <= 112; id++) {
            db.insertFavorite(album(id));
        }
        // the page comes from the count before the insert: 10 a page
        assertEquals(10, db.getFavorites(FavoriteType.ALBUM, 0).size());
        assertEquals(2, db.getFavorites(FavoriteType.ALBUM, 1).size());
        Map<FavoriteType, Integer> counts = db.getFavoriteTypeCounts();
        assertEquals(Integer.valueOf(12), counts.get(FavoriteType.ALBUM));
        assertNull(counts.get(FavoriteType.EVENT));

        // A new Favorite built for id 105 removes the stored one, so removal matches on type and
        // id; its neighbour 106 stays, and the count drops from 12 to 11.
        db.removeFavorite(album(105));
        assertFalse(db.isFavorite(album(105)));
        assertTrue(db.isFavorite(album(106)));
        assertEquals(Integer.valueOf(11), db.getFavoriteTypeCounts().get(FavoriteType.ALBUM));
    }
}
