/*
 * Calls parsers, models, an adapter, the database helper, preferences and utilities directly, with
 * no screen, and checks each result on a fixed input. Only the musician test starts the shared
 * server; the rest work on strings and on the Robolectric application's context, database and
 * shared preferences. Each test stands alone, and the database and preference tests build their
 * own helper on that context.
 */
package com.lordenia.douban;

import static com.lordenia.douban.TestSupport.row;
import static com.lordenia.douban.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.lordenia.douban.adapter.ShareCategoryAdapter;
import com.lordenia.douban.doubanapi.html.MusicianHtmlParser;
import com.lordenia.douban.model.Foto;
import com.lordenia.douban.model.Musician;
import com.lordenia.douban.model.Recommendation;
import com.lordenia.douban.model.RecommendationType;
import com.lordenia.douban.model.User;
import com.lordenia.douban.model.miniblog.MiniBlogEntry;
import com.lordenia.douban.model.miniblog.MiniBlogEntryCategory;
import com.lordenia.douban.persistence.DatabaseHelper;
import com.lordenia.douban.persistence.PreferencesManager;
import com.lordenia.douban.util.Util;
import com.lordenia.douban.view.DraggableView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The public calls that no screen uses yet, as their callers would call them.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    /**
     * Application context for building views, the adapter, the database helper and preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void musiciansOfAHandleAndAFansAlbum() throws Exception {
        TestSupport.startDouban();
        // The handle's page lists two musicians; the first has a public album and the second gives
        // null for it.
        List<User> musicians = MusicianHtmlParser.getMusiciansForHandler("xiaoming");
        assertEquals(2, musicians.size());
        assertEquals("摇滚乐队", musicians.get(0).getName());
        assertEquals("http://www.douban.com/artist/rockband/", musicians.get(0).getDoubanURL());
        assertEquals("http://img3.douban.com/view/artist/public/rockband.jpg", musicians.get(0).getIcon());
        assertEquals("http://www.douban.com/photos/album/501/",
                MusicianHtmlParser.getMusiciansPublicAlbumUrl(musicians.get(0).getDoubanURL()));
        assertNull(MusicianHtmlParser.getMusiciansPublicAlbumUrl(musicians.get(1).getDoubanURL()));
    }

    @Test
    public void userIconGivesTheIdWhileAMusiciansDoesNot() {
        User user = new User();
        user.setIcon("http://img3.douban.com/icon/u1234-5.jpg");
        // For a User the id comes from the icon url: "u1234-5" gives 1234.
        assertEquals(1234, user.getDoubanId());
        Musician musician = new Musician();
        musician.setIcon("http://img3.douban.com/icon/u1234-5.jpg");
        // A Musician with the same icon gives 0, so its id is not read from the icon, and its type
        // is "musician".
        assertEquals(0, musician.getDoubanId());
        assertEquals("musician", musician.getType());
    }

    @Test
    public void photoEntryYieldsItsFotoAndAlbum() {
        Date date = new Date(1267401600000L);
        MiniBlogEntry entry = new MiniBlogEntry();
        entry.setCategory(MiniBlogEntryCategory.PHOTO);
        entry.setDate(date);
        // The first anchor links the photo and the second the album, so getFoto takes id 101002
        // and getAlbum the album url and name 西湖; both carry the entry's date.
        entry.setContent("小明 上传了<a href=\"http://www.douban.com/photos/photo/101002/\">照片</a>到相册"
                + "<a href=\"http://www.douban.com/photos/album/101/\">西湖</a>");
        assertEquals(101002, entry.getFoto().getId());
        assertEquals(date, entry.getFoto().getDate());
        assertEquals("http://www.douban.com/photos/album/101/", entry.getAlbum().getUrl());
        assertEquals("西湖", entry.getAlbum().getName());
        assertEquals(date, entry.getAlbum().getDate());
        // A photo entry shows whatever the flag, but cannot lead to Douban.
        assertTrue(entry.isDisplayable(false));
        assertFalse(entry.canLeadToDouban());

        MiniBlogEntry saying = new MiniBlogEntry();
        saying.setCategory(MiniBlogEntryCategory.SAYING);
        saying.setContent("看<a href=\"http://www.douban.com/note/12345/\">这篇</a>");
        // A saying with a note link shows only when the flag is true, and externalDoubanLink
        // returns that link's href.
        assertFalse(saying.isDisplayable(false));
        assertTrue(saying.isDisplayable(true));
        assertTrue(saying.canLeadToDouban());
        assertEquals("http://www.douban.com/note/12345/", saying.externalDoubanLink());
    }

    @Test
    public void draggableViewSelectsScrollsAndWrapsAtBothEnds() {
        // Four child views give screens 0 to 3; the listener records each callback as text so
        // their order can be compared.
        DraggableView pager = new DraggableView(context);
        for (int i = 0; i < 4; i++) {
            pager.addView(new View(context));
        }
        List<String> calls = new ArrayList<String>();
        pager.setOnItemSelectedListener(new DraggableView.OnItemSelectedListener() {
            public void onItemSelected(DraggableView view, int position) {
                calls.add("selected " + position);
            }

            public void onScrollFirst(DraggableView view, int position) {
                calls.add("first " + position);
            }

            public void onScrollLast(DraggableView view, int position) {
                calls.add("last " + position);
            }
        });
        pager.setSelection(1);
        pager.scrollToLeft();
        pager.scrollToRight();
        pager.scrollToRight();
        // Traced calls: setSelection(1) reports selected 1, scrollToLeft reports first 2, the
        // first scrollToRight last 1 and the second selected 2.
        assertEquals(Arrays.asList("selected 1", "first 2", "last 1", "selected 2"), calls);
        assertEquals(1, pager.getPreviousScreen());
        // Selecting the last screen with false reports nothing, and scrolling right from it
        // reports nothing either, so the count stays at 4.
        pager.setSelection(3, false);
        pager.scrollToRight();
        assertEquals(4, calls.size());
    }

    @Test
    public void shareCategoriesAreRowsOfTheirArray() {
        // The resource id 0 is passed, yet row 1 still shows the array's second string in its
        // category view.
        ShareCategoryAdapter adapter = new ShareCategoryAdapter(context, 0, new String[] { "豆瓣", "邮件" });
        assertEquals(2, adapter.getCount());
        assertEquals("邮件", text(row(adapter, 1), R.id.category));
    }

    @Test
    public void photoCacheStoresAPageOnceAndDeletesAll() throws Exception {
        DatabaseHelper db = new DatabaseHelper(context);
        List<Foto> page = new ArrayList<Foto>();
        // Indices 18 to 20 of album 101, each with description 西湖 index+1, so the first is 西湖 19.
        for (int i = 18; i < 21; i++) {
            Foto foto = new Foto();
            foto.setLink("http://www.douban.com/photos/photo/" + (101000 + i) + "/");
            foto.setThumbnil("http://img3.douban.com/view/photo/thumb/public/p" + (101000 + i) + ".jpg");
            foto.setDescription("西湖 " + (i + 1));
            foto.setIndex(i);
            foto.setAlbumId(101);
            page.add(foto);
        }
        db.insertFotos(page);
        // Inserting the same page twice still leaves 3 rows stored.
        db.insertFotos(page);
        List<Foto> stored = db.getFotos(1, 101);
        assertEquals(3, stored.size());
        assertEquals("西湖 19", stored.get(0).getDescription());
        // The photo url is derived from the thumbnail: thumb/public/p101018.jpg becomes
        // photo/public/p101018.jpg.
        assertEquals("http://img3.douban.com/view/photo/photo/public/p101018.jpg", stored.get(0).getUrl());
        // Indices 18 to 20 read back as page 1 and page 0 comes back empty.
        assertTrue(db.getFotos(0, 101).isEmpty());
        db.deleteAll();
        assertTrue(db.getFotos(1, 101).isEmpty());
    }

    @Test
    public void preferencesKeepSettingsAndTheLastVersionUntilLogout() {
        // Uses the same preferences file that TestSupport.login checks for authorization.
        PreferencesManager prefs = new PreferencesManager(context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE));
        assertEquals("", prefs.getLastVersion());
        prefs.updateLastVersion("1.2");
        prefs.saveBooleanSetting("wifi_only", true);
        prefs.saveStringSetting("city", "上海");
        prefs.saveIntSetting("size", 3);
        assertEquals("1.2", prefs.getLastVersion());
        assertTrue(prefs.getBooleanSetting("wifi_only", false));
        assertEquals("上海", prefs.getStringSetting("city", null));
        // No login ran in this test, so authorized is false.
        assertFalse(prefs.authorized());
        // un_authorized clears the stored version and the settings too: the version reads "" again
        // and wifi_only falls back to the default.
        prefs.un_authorized();
        assertEquals("", prefs.getLastVersion());
        assertFalse(prefs.getBooleanSetting("wifi_only", false));
    }

    @Test
    public void utilParsersReadIdsFromUrls() {
        // An icon name u1234-5 gives 1234 and us77 gives 77; a url without such a name gives 0.
        assertEquals(1234, Util.parseUserIdFromIcon("http://img3.douban.com/icon/u1234-5.jpg"));
        assertEquals(77, Util.parseUserIdFromIcon("http://img3.douban.com/icon/us77.jpg"));
        assertEquals(0, Util.parseUserIdFromIcon("http://img3.douban.com/pics/nobody.jpg"));
        assertEquals(42, Util.parseAlbumId("http://www.douban.com/photos/album/42/"));
        // The album id is read only when the url ends with a slash after the number.
        assertEquals(0, Util.parseAlbumId("http://www.douban.com/photos/album/42"));
        // parseUserId gives the numeric people id, and 0 when the id is a name; parseUserUid gives
        // the name even with further path after it.
        assertEquals(48260777, Util.parseUserId("http://www.douban.com/people/48260777/"));
        assertEquals(0, Util.parseUserId("http://www.douban.com/people/ahbei/"));
        assertEquals("ahbei", Util.parseUserUid("http://www.douban.com/people/ahbei/"));
        assertEquals("ahbei", Util.parseUserUid("http://www.douban.com/people/ahbei/photos/"));
    }

    @Test
    public void storeToFileGivesNoFileWhenNothingIsSaved() {
        // initDir runs first; storing to a folder that does not exist returns null instead of a
        // file.
        Util.initDir();
        assertNull(Util.storeToFile("no-such-folder/x", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), context));
    }

    @Test
    public void recommendationCommentNeedsFiveFieldsAndGivesTheThumbnail() {
        // initRmd is called with the context before the recommendation is built.
        Util.initRmd(context);
        Recommendation rec = new Recommendation();
        rec.setType(RecommendationType.PHOTO_ALBUM);
        rec.setContent("推荐<a href=\"http://www.douban.com/people/ahbei/\">阿北</a>的相册"
                + "<a href=\"http://www.douban.com/photos/album/101/\">西湖</a>");
        // The source user's uid is read from the first anchor's people url.
        assertEquals("ahbei", rec.getSourceUser().getDoubanUid());
        rec.setComment("x##VIEW##img3/view/photo/albumicon/public/p101000##40##好看");
        assertEquals("好看", rec.getComment());
        assertEquals("http://img3.douban.com//view/photo/albumicon/public/p101000.jpg", rec.getAlbum().getThumbnil());
        assertEquals(40, rec.getAlbum().getTotal());
        assertEquals("风景", rec.getAlbum().getDescription());
        // With the fifth field empty, getComment gives null.
        rec.setComment("x##VIEW##img3/view##40##");
        assertNull(rec.getComment());
    }
}
