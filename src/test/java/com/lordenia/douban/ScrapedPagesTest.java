/*
 * Serves hand-built HTML through TestSupport.serve and runs the album and event parsers and
 * AbstractHtmlParser.getPage on it, checking page sizes, photo indices, counts, where lists end
 * and how text is decoded. Each test builds its own page string and receives a local url for it,
 * so pages can be shaped to hit one parser rule at a time. The online-events parse runs on its own
 * daemon thread with a time limit.
 */
package com.lordenia.douban;

import static org.junit.Assert.assertEquals;

import com.lordenia.douban.doubanapi.html.AbstractHtmlParser;
import com.lordenia.douban.doubanapi.html.AlbumHtmlParser;
import com.lordenia.douban.doubanapi.html.EventHtmlParser;
import com.lordenia.douban.model.Album;
import com.lordenia.douban.model.Event;
import com.lordenia.douban.model.Foto;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the page parsers that the screens rest on, on pages that differ from the stand-in's.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrapedPagesTest {

    /**
     * One photo_wrap block whose link and thumbnail both use the id; a null title leaves out the
     * title attribute.
     */
    private static String photo(int id, String title) {
        return "<div class=\"photo_wrap\">\n<a href=\"http://www.douban.com/photos/photo/" + id + "/\""
                + (title == null ? ">" : " title=\"" + title + "\">") + "<img src=\"http://img3.douban.com/p" + id + ".jpg\" /></a>\n</div>\n";
    }

    @Test
    public void photosTakeTheirOwnThumbnailsAndPagesHoldTheirSize() throws Exception {
        // 31 photos, the first without a title.
        StringBuilder page = new StringBuilder(photo(1, null));
        for (int id = 2; id <= 31; id++) {
            page.append(photo(id, "照片" + id));
        }
        List<Foto> fotos = AlbumHtmlParser.getFotosForAlbum(TestSupport.serve(page.toString()), 0, 7);
        // Of the 31, one page of 18 is returned, and the untitled first photo still gets the
        // thumbnail from its own img.
        assertEquals(18, fotos.size());
        assertEquals("http://img3.douban.com/p1.jpg", fotos.get(0).getThumbnil());
        // a minisite album's page holds 30 photos, and its second page starts at 30
        fotos = AlbumHtmlParser.getFotosForMiniSiteAlbum(TestSupport.serve(page.toString()), 1);
        assertEquals(30, fotos.size());
        // Page 1 starts its indices at 1 × 30 = 30.
        assertEquals(30, fotos.get(0).getIndex());
    }

    @Test
    public void albumWithoutACountKeepsTheListing() throws Exception {
        // Filled as album id, thumbnail id, link id and the span text.
        String album = "<div class=\"albumlst\"><a class=\"album_photo\" href=\"http://www.douban.com/photos/album/%d/\">"
                + "<img class=\"album\" src=\"http://img3.douban.com/a%d.jpg\"/></a><a href=\"http://www.douban.com/photos/album/%d/\">相册</a>"
                + "<span class=\"pl\">%s</span></div>\n";
        // The first span has no photo count, the second says 8; both albums must still be listed.
        String url = TestSupport.serve(String.format(album, 1, 1, 1, "新相册 2010-03-01") + String.format(album, 2, 2, 2, "8张照片 2010-03-02"));
        List<Album> albums = AlbumHtmlParser.getAlbumsForUser(url);
        assertEquals(2, albums.size());
        assertEquals(8, albums.get(1).getTotal());
    }

    @Test
    public void onlineEventBlockWithoutALinkEndsTheList() throws Exception {
        String url = TestSupport.serve("<div class=\"nof online_nof\"><a href=\"http://www.douban.com/online/1/\">"
                + "<img src=\"http://img3.douban.com/e1.jpg\" /></a><a href=\"http://www.douban.com/online/1/\">展览</a></div>"
                + "<div class=\"nof online_nof\">已结束</div>");
        // A parse that never returned would fail at the 10 s limit instead of hanging the run; the
        // daemon thread does not keep the JVM alive.
        FutureTask<List<Event>> parse = new FutureTask<List<Event>>(() -> EventHtmlParser.getOnlineEvents(url));
        Thread thread = new Thread(parse);
        thread.setDaemon(true);
        thread.start();
        List<Event> events = parse.get(10, TimeUnit.SECONDS);
        // The second block has no link, so the list ends after the first event.
        assertEquals(1, events.size());
        assertEquals("展览", events.get(0).getName());
    }

    @Test
    public void eventAlbumCountIsTheNumberInParentheses() throws Exception {
        // {page} becomes the served url, so the album link is that url plus album/6701241/.
        String url = TestSupport.serve("相册: <a href=\"{page}album/6701241/\">121(8)</a>");
        Event event = new Event();
        event.setUrl(url);
        event.setAlbum(new Album());
        Album album = EventHtmlParser.retrieveOnlineEventInfo(event).getAlbum();
        assertEquals(6701241, album.getId());
        // The id comes from the link and the total from the parentheses: 121(8) gives 8, not 121.
        assertEquals(8, album.getTotal());
    }

    @Test
    public void characterAcrossTwoReadsStaysWhole() throws Exception {
        StringBuilder page = new StringBuilder();
        // The 4095 one-byte x's put 西, three bytes in UTF-8, at offsets 4095 to 4097, so a
        // 4096-byte boundary falls inside it.
        for (int i = 0; i < 4095; i++) {
            page.append('x');
        }
        assertEquals(page + "西湖", AbstractHtmlParser.getPage(TestSupport.serve(page + "西湖")));
    }
}
