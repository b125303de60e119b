/*
 * Drives the host, site and minisite screens the way a user reaches them: log in, pick the
 * minisites option in My Douban's chooser, click a row, then build the activity from the intent
 * that click started. The helpers shown and openAlbum idle the main looper until background work
 * has given a list or photo grid its adapter, so row reads never see an empty view. The favourite
 * tests follow a stored entry from the success toast, to the row the favourites screen opens, to
 * an empty set of favourite type counts after removal. Every test needs the login done in the
 * @Before method first.
 */
package com.lordenia.douban;

import static com.lordenia.douban.TestSupport.row;
import static com.lordenia.douban.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lordenia.douban.doubanapi.html.MiniSiteHtmlParser;
import com.lordenia.douban.model.Favorite;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.persistence.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The host, site and minisite screens, opened from My Douban's minisites.
 */
@RunWith(RobolectricTestRunner.class)
public class MinisiteScreensTest {

    /**
     * Logged-in main screen, set afresh before each test; open clicks rows of its list.
     */
    private AppMainActivity main;

    @Before
    public void login() throws Exception {
        // Starts the shared server that the parsers fetch from; launch and login then give a
        // logged-in main screen.
        TestSupport.startDouban();
        main = TestSupport.login(TestSupport.launch());
    }

    /**
     * Chooser option 2 fills friends_list with minisites; row 0 opens the host screen, 1 the site
     * screen and 2 the minisite screen, as MyDoubanTest's loop checks. The caller must pass the
     * class that row opens, since the builder does not check it.
     */
    private <T extends Activity> T open(Class<T> screen, int position) throws Exception {
        TestSupport.chooseMyDouban(main, 2);
        ListView list = (ListView) main.findViewById(R.id.friends_list);
        // Waiting on the first title, not on a non-null adapter, matters because the friends list
        // already has an adapter before the minisites arrive.
        TestSupport.waitUntil("minisites", () -> text(row(list.getAdapter(), 0), R.id.title).equals("东玉乐队"));
        list.performItemClick(row(list.getAdapter(), position), position, position);
        // getNextStartedActivity takes the intent off the shadow's queue, so each click's intent
        // can be read once.
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns as soon as the list has an adapter, even an empty one; the callers assert the count
     * themselves.
     */
    private static ListAdapter shown(Activity screen, int listId) throws Exception {
        ListView list = (ListView) screen.findViewById(listId);
        TestSupport.waitUntil("the list", () -> list.getAdapter() != null);
        return list.getAdapter();
    }

    /**
     * Clicks the row, builds the album screen from the intent the click started, and waits for the
     * grid's adapter so callers can count photos at once.
     */
    private static AlbumActivity openAlbum(Activity screen, int listId, int position) throws Exception {
        ListView list = (ListView) screen.findViewById(listId);
        list.performItemClick(row(list.getAdapter(), position), position, position);
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.fotos_grid);
        TestSupport.waitUntil("the photo grid", () -> grid.getAdapter() != null);
        return album;
    }

    @Test
    public void hostShowsAlbumsAndItsEvents() throws Exception {
        HostAlbumActivity host = open(HostAlbumActivity.class, 0);
        assertEquals("东玉乐队", text(host, R.id.host_name));
        ListAdapter albums = shown(host, R.id.host_albums);
        assertEquals(2, albums.getCount());
        assertEquals("巡演 (24)", text(row(albums, 0), R.id.title));
        AlbumActivity album = openAlbum(host, R.id.host_albums, 0);
        // The grid holds 18 photos although the row's title gives 24 for the album.
        assertEquals(18, ((GridView) album.findViewById(R.id.fotos_grid)).getAdapter().getCount());

        // Menu item FIRST + 6 is the one that starts HostEventsActivity; its intent is read from
        // the host's shadow.
        shadowOf(host).clickMenuItem(Menu.FIRST + 6);
        Intent intent = shadowOf(host).getNextStartedActivity();
        HostEventsActivity events = Robolectric.buildActivity(HostEventsActivity.class, intent).setup().get();
        // The events screen reuses the host_albums list id for its events.
        ListAdapter list = shown(events, R.id.host_albums);
        assertEquals(3, list.getCount());
        assertEquals("春季巡演北京站", text(row(list, 0), R.id.event_title));
        assertEquals("在北京的第一场演出", text(row(list, 0), R.id.event_meta));
    }

    @Test
    public void siteShowsEveryRoomsAlbumsAndTheirPhotos() throws Exception {
        SiteAlbumActivity site = open(SiteAlbumActivity.class, 1);
        assertEquals("阳光小站", text(site, R.id.site_name));
        ListAdapter albums = shown(site, R.id.site_albums);
        // the third room has no albums
        assertEquals(3, albums.getCount());
        assertEquals("风景", text(row(albums, 0), R.id.title));
        assertEquals("首页", text(row(albums, 1), R.id.meta));
        assertEquals("活动", text(row(albums, 2), R.id.meta));
        AlbumActivity album = openAlbum(site, R.id.site_albums, 0);
        // A site album's grid holds 30 photos, the minisite page size also checked in
        // ScrapedPagesTest.
        assertEquals(30, ((GridView) album.findViewById(R.id.fotos_grid)).getAdapter().getCount());

        // The star stores the site as a MINISITE favourite, read back as the first entry of
        // getFavorites.
        site.findViewById(R.id.user_favourite).performClick();
        Favorite fav = new DatabaseHelper(site).getFavorites(FavoriteType.MINISITE, 0).get(0);
        assertEquals("http://site.douban.com/sunshine/", fav.getDoubanUrl());
        // a site carries its own id, so removing it leaves other sites stored
        assertNotEquals(0, fav.getDoubanId());
    }

    @Test
    public void minisiteShowsPublicAlbumsThenUploadedOnes() throws Exception {
        MinisiteAlbumActivity minisite = open(MinisiteAlbumActivity.class, 2);
        ListAdapter albums = shown(minisite, R.id.site_albums);
        assertEquals(3, albums.getCount());
        // Row 0 is the uploaded-photos album and row 1 the first named album, 咖啡.
        assertEquals("豆友上传照片集", text(row(albums, 0), R.id.title));
        assertEquals("咖啡", text(row(albums, 1), R.id.title));
        AlbumActivity album = openAlbum(minisite, R.id.site_albums, 0);
        // The album screen is told through the channel extra that it shows a minisite album.
        assertEquals("MINISITE", album.getIntent().getStringExtra("channel"));
        assertEquals(15, ((GridView) album.findViewById(R.id.fotos_grid)).getAdapter().getCount());
    }

    @Test
    public void hostMenuStoresTheHostThatTheFavouritesOpenAndRemovesIt() throws Exception {
        HostAlbumActivity host = open(HostAlbumActivity.class, 0);
        // Menu item FIRST + 11 adds the host to favourites; FIRST + 12 below removes it.
        shadowOf(host).clickMenuItem(Menu.FIRST + 11);
        assertEquals(host.getString(R.string.add_fav_succ_msg), ShadowToast.getTextOfLatestToast());
        // The favourites screen's row must open the host screen again, carrying the host's url in
        // the host_url extra.
        Intent intent = FavoritesTest.openRow(FavoriteMinisitesActivity.class, R.id.user_albums, 1, 0);
        assertEquals(HostAlbumActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.douban.com/host/dongyu/", intent.getStringExtra("host_url"));

        shadowOf(host).clickMenuItem(Menu.FIRST + 12);
        assertEquals(host.getString(R.string.remove_fav_succ_msg), ShadowToast.getTextOfLatestToast());
        // No favourite of any type is left once the host is removed.
        assertTrue(new DatabaseHelper(host).getFavoriteTypeCounts().isEmpty());
    }

    @Test
    public void minisiteStarStoresItShowsItOnReopeningAndRemovesIt() throws Exception {
        MinisiteAlbumActivity minisite = open(MinisiteAlbumActivity.class, 2);
        minisite.findViewById(R.id.user_favourite).performClick();
        assertEquals(minisite.getString(R.string.add_fav_succ_msg), ShadowToast.getTextOfLatestToast());
        Intent intent = FavoritesTest.openRow(FavoriteMinisitesActivity.class, R.id.user_albums, 1, 0);
        assertEquals(MinisiteAlbumActivity.class.getName(), intent.getComponent().getClassName());

        // Reopening from the favourites intent must find the entry stored, so the star starts on
        // the active drawable.
        MinisiteAlbumActivity again = Robolectric.buildActivity(MinisiteAlbumActivity.class, intent).setup().get();
        View star = again.findViewById(R.id.user_favourite);
        assertEquals(R.drawable.small_favorite_active, shadowOf(star.getBackground()).getCreatedFromResId());
        // A second click on the same star removes the entry and switches its drawable back.
        star.performClick();
        assertEquals(again.getString(R.string.remove_fav_succ_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.small_favorite, shadowOf(star.getBackground()).getCreatedFromResId());
        assertTrue(new DatabaseHelper(again).getFavoriteTypeCounts().isEmpty());
    }

    @Test
    public void pageWithoutNavigationHasNoRooms() throws Exception {
        // A minisite page with no navigation block gives an empty room list, not an error.
        assertTrue(MiniSiteHtmlParser.parseSite("http://www.douban.com/minisite/cafe/").isEmpty());
    }
}
