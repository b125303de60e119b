/*
 * Scrapes Douban musician pages: one method returns the link of a musician's fans album, the other
 * lists the musicians shown on a user's artist page, reading each entry's icon, link and name by
 * forward string searches over HTML fetched with the inherited getPage.
 */
package com.lordenia.douban.doubanapi.html;

import com.lordenia.douban.exception.ParseException;
import com.lordenia.douban.model.Musician;
import com.lordenia.douban.model.User;

import java.util.ArrayList;
import java.util.List;

public class MusicianHtmlParser extends AbstractHtmlParser {
	private static final String TAG = MusicianHtmlParser.class.getSimpleName();

	private static final String PUBLIC_ALBUM_START = "\"fans_album\">";

	private static final String ARTIST_START = "<div class=\"photoin\">";

	/**
	 * Returns the first href after the fans_album marker, or null when either the marker or an
	 * href after it is missing.
	 */
	public static String getMusiciansPublicAlbumUrl(String musicianDoubanUrl) throws ParseException {
		String result = getPage(musicianDoubanUrl);
		int albumIndex = result.indexOf(PUBLIC_ALBUM_START);
		if (albumIndex != -1) {
			int hrefIndex = result.indexOf("href=\"", albumIndex);
			if (hrefIndex != -1) {
				return result.substring(hrefIndex + "href=\"".length(), result.indexOf("\">", hrefIndex));
			}
		}
		return null;
	}

	public static List<User> getMusiciansForHandler(String handler) throws ParseException {
		List<User> entities = new ArrayList<User>();

		// The handler is placed in the path as given, forming the user's artist page URL.
		String url = "http://www.douban.com/people/" + handler + "/artist";

		String result = getPage(url);

		int minisiteIndex = result.indexOf(ARTIST_START);
		// Stops after 60 musicians; blocks with no image are skipped.
		while (minisiteIndex != -1 && entities.size() < 60) {
			int imgIndex = result.indexOf("src=\"", minisiteIndex);
			if (imgIndex == -1) {
				minisiteIndex = result.indexOf(ARTIST_START, minisiteIndex + ARTIST_START.length());
				continue;
			}
			Musician musician = new Musician();
			musician.setIcon(result.substring(imgIndex + "src=\"".length(), result.indexOf("\"", imgIndex + "src=\"".length() + 4)));

			int doubanIndex = result.indexOf("href=\"", imgIndex);
			// Without a link after the image the musician is still added, carrying only its icon.
			if (doubanIndex != -1) {
				int closeA = result.indexOf("\">", doubanIndex + 5);
				String doubanURL = result.substring(doubanIndex + "href=\"".length(), closeA);
				musician.setDoubanURL(doubanURL);

				int endOfA = result.indexOf("</a>", closeA);
				String name = result.substring(closeA + "\">".length(), endOfA);

				musician.setName(name);
			}
			entities.add(musician);
			minisiteIndex = result.indexOf(ARTIST_START, minisiteIndex + ARTIST_START.length());
		}

		return entities;

	}

}
