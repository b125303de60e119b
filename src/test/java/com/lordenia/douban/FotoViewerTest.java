/*
 * Opens the photo viewer from the first album's grid and checks its starting position and paging,
 * the four long-press options and the favourite star. The options are wallpaper, save, share and
 * recommend, at positions 0 to 3. openViewer builds the viewer from the intent the grid click
 * started, using the main activity the setup launches. The saving test registers HostMediaStore
 * under the media authority and counts this photo's files in the app's Pictures directory before
 * and after.
 */
package com.lordenia.douban;

import static com.lordenia.douban.TestSupport.row;
import static com.lordenia.douban.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import com.lordenia.douban.adapter.FotoGallery;
import com.lordenia.douban.model.Favorite;
import com.lordenia.douban.model.FavoriteType;
import com.lordenia.douban.persistence.DatabaseHelper;
import com.lordenia.douban.util.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The photo viewer opened from the album grid.
 */
@RunWith(RobolectricTestRunner.class)
public class FotoViewerTest {

    private AppMainActivity main;

    @Before
    public void douban() throws Exception {
        TestSupport.startDouban();
        main = TestSupport.launch();
    }

    /**
     * Opens the first album, clicks the grid cell at the zero-based position and builds the viewer
     * from the started intent, so 17 is the eighteenth photo.
     */
    private FotoTestActivity openViewer(AppMainActivity from, int position) throws Exception {
        AlbumActivity album = AlbumScreenTest.openFirstAlbum(from);
        GridView grid = (GridView) album.findViewById(R.id.fotos_grid);
        grid.performItemClick(row(grid.getAdapter(), position), position, position);
        Intent intent = shadowOf(album).getNextStartedActivity();
        return Robolectric.buildActivity(FotoTestActivity.class, intent).setup().get();
    }

    /** Long-presses the photo and picks the option at the position. */
    private void longPressOption(FotoTestActivity viewer, int option) {
        FotoGallery gallery = (FotoGallery) viewer.findViewById(R.id.gallery);
        // Calls the gallery's long-click listener directly with the selected position and a null
        // view; the dialog it opens must list four options.
        gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, gallery.getSelectedItemPosition(), 0);
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.category_list);
        assertEquals(4, options.getAdapter().getCount());
        options.performItemClick(row(options.getAdapter(), option), option, option);
    }

    @Test
    public void galleryStartsAtChosenPhotoAndLoadsLaterPages() throws Exception {
        FotoTestActivity viewer = openViewer(main, 17);
        // The title shows the album name with its photo total in brackets.
        assertEquals("西湖 (40)", text(viewer, R.id.album_name));
        FotoGallery gallery = (FotoGallery) viewer.findViewById(R.id.gallery);
        assertEquals(17, gallery.getSelectedItemPosition());
        assertEquals(40, gallery.getAdapter().getCount());
        // The index label counts from one, so position 17 shows 18.
        assertEquals("18", text(row(gallery.getAdapter(), 17), R.id.index));
        // photo 19 lies on the next page, which the last photo of this one asks for
        TestSupport.waitUntil("the next page", () -> text(row(gallery.getAdapter(), 18), R.id.desc).equals("西湖 19"));
    }

    @Test
    public void saveStoresUnderPicturesAndWallpaperAttachesIt() throws Exception {
        FotoTestActivity viewer = openViewer(main, 2);
        // the host's media store, which takes the file's path as a pre-Android-10 app gives it
        Robolectric.buildContentProvider(HostMediaStore.class).create(MediaStore.AUTHORITY);
        // where Util.initDir put the Pictures folder at the main screen's start
        Field photoDir = Util.class.getDeclaredField("photoDir");
        // The directory field is private, so reflection reads the same File the app writes to.
        photoDir.setAccessible(true);
        File pictures = (File) photoDir.get(null);
        // The baseline lets later checks count only files added by this test.
        int before = saved(pictures);
        longPressOption(viewer, 1);
        TestSupport.waitUntil("the saved photo", () -> saved(pictures) == before + 1);

        // The wallpaper option stores a second file for the photo and inserts it into the media
        // store. The attach intent carries the URI that insert returned, row 1 here.
        longPressOption(viewer, 0);
        Intent[] attach = new Intent[1];
        // The intent is started in the background, so the lambda polls and keeps the result in a
        // one-element array, since a lambda cannot assign a local.
        TestSupport.waitUntil("ATTACH_DATA", () -> (attach[0] = shadowOf(viewer).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach[0].getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", attach[0].getDataString());
        assertEquals(before + 2, saved(pictures));
    }

    /**
     * Provider for the media authority. Insert asserts that the DATA path names an existing file
     * and answers with the given URI plus a running row number. Query returns null, getType a
     * fixed JPEG type, and delete and update return zero.
     */
    public static class HostMediaStore extends ContentProvider {
        /**
         * Rows inserted into this instance; incremented before use, so the first insert gets 1.
         */
        private int rows;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            assertTrue(new File(values.getAsString(MediaStore.MediaColumns.DATA)).isFile());
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** How many non-empty images of photo 101002 are stored there. */
    private static int saved(File pictures) {
        int count = 0;
        for (File file : pictures.listFiles()) {
            // Files that do not start with the photo id, or are zero-length, add nothing.
            count += file.getName().startsWith("101002") && file.length() > 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void shareAndRecommendThePhoto() throws Exception {
        FotoTestActivity viewer = openViewer(TestSupport.login(main), 2);
        longPressOption(viewer, 2);
        Intent send = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is the prefix, the photo's title after an at sign, and its full-size
        // image address.
        assertEquals("分享: @西湖 3, http://img3.douban.com/view/photo/photo/public/p101002.jpg",
                send.getStringExtra(Intent.EXTRA_TEXT));
        CountDownLatch held = TestSupport.holdBackground();
        longPressOption(viewer, 3);
        // the post is made in the background, so the choice itself shows nothing
        assertNull(ShadowToast.getTextOfLatestToast());
        held.countDown();
        TestSupport.awaitBackground();
        assertEquals(main.getString(R.string.douban_ref_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouriteStartsUnmarkedAndStoresThePhoto() throws Exception {
        FotoTestActivity viewer = openViewer(main, 2);
        viewer.findViewById(R.id.foto_favourite).performClick();
        // The star starts unmarked, so the first click adds the photo and shows the add-success
        // toast.
        assertEquals(main.getString(R.string.add_fav_succ_msg), ShadowToast.getTextOfLatestToast());
        Favorite fav = new DatabaseHelper(viewer).getFavorites(FavoriteType.FOTO, 0).get(0);
        // A favourite with only type, id and address set is still found, so isFavorite matches
        // without the title or thumbnail fields.
        Favorite shown = new Favorite(FavoriteType.FOTO, fav.getDoubanId(), fav.getDoubanUrl(), null, null, null, 0);
        assertTrue(new DatabaseHelper(viewer).isFavorite(shown));
        assertTrue(fav.getDoubanUrl().startsWith("http://img3.douban.com/view/photo/photo/public/p101"));
    }

    @Test
    public void starTakesThePhotoShownAfterTheGalleryMoves() throws Exception {
        FotoTestActivity viewer = openViewer(main, 2);
        viewer.findViewById(R.id.foto_favourite).performClick();
        FotoGallery gallery = (FotoGallery) viewer.findViewById(R.id.gallery);
        // After row 10 is built, the second click stores another photo instead of removing the
        // first, leaving two FOTO favourites.
        row(gallery.getAdapter(), 10);
        viewer.findViewById(R.id.foto_favourite).performClick();
        assertEquals(main.getString(R.string.add_fav_succ_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(2, new DatabaseHelper(viewer).getFavorites(FavoriteType.FOTO, 0).size());
    }
}
