/*
 * Scrapes Douban site, minisite and host pages with plain string searches and regular expressions,
 * turning fetched HTML into Room, Album, Event and Minisite objects. Each public method fetches
 * its page through the inherited getPage and scans the text by moving an index forward with
 * repeated indexOf or Matcher.find calls. parseSite is the entry point for a site: it reads the
 * room links from the navigation block, fills the first room's albums from the page it has already
 * fetched, and then fetches every further room through parseSiteRooms. The other methods list a
 * user's minisites, a host's events and a minisite's albums.
 */
package com.lordenia.douban.doubanapi.html;

import android.util.Log;

import com.lordenia.douban.exception.ParseException;
import com.lordenia.douban.model.Album;
import com.lordenia.douban.model.Event;
import com.lordenia.douban.model.EventType;
import com.lordenia.douban.model.minisite.Host;
import com.lordenia.douban.model.minisite.Minisite;
import com.lordenia.douban.model.minisite.Room;
import com.lordenia.douban.model.minisite.Site;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiniSiteHtmlParser extends AbstractHtmlParser {
	private static final String TAG = MiniSiteHtmlParser.class.getSimpleName();

	private final static String REGEX_SITE = "http://site.douban.com/(.*)/";
	private final static String REGEX_MINISITE = "http://www.douban.com/minisite/(.*)/";
	private final static String REGEX_HOST = "http://www.douban.com/host/(.*)/";
	private final static String NAV_ITEMS_START = "<div class=\"nav-items\">";

	private final static String FAN_ALBUM = "id=\"fans_album\"";

	/**
	 * The "**" placeholder is replaced with the numeric widget id captured from a photo link,
	 * giving the element id whose span holds the album name.
	 */
	private static final String PHOTO_WIDGET_ID = "id=\"photos-**\"";
	private static final String PHOTO_PUBLIC_ALBUM_ID = "id=\"public_album-**\"";

	private static final String PHOTO_WIDGET_PREFIX = "http://site.douban.com/widget/photos/";

	private static final String PHOTO_PUBLIC_PREFIX = "http://site.douban.com/widget/public_album/";

	private static final String SPAN_START = "<span>";
	private static final String SPAN_CLOSE = "</span>";
	
	private static final String MINISITE_START = "<div class=\"photoin\">";
	private static final String CLOSE_OF_DIV = "</div>";

	private static final String EVENTS_START = "<div class=\"nof clearfix\">";
	private static final String EVENT_DESC_START = "<div class=\"pl intro\">";

	/**
	 * Only links that start with the normalized outlet plus "room/" and appear after the nav-items
	 * marker count as rooms; with no marker the list is empty.
	 */
	private static List<Room> parseRooms(String outlet, String result) {
		
		String url = outlet;
		int index = 0;
		if (outlet.trim().startsWith("http://") == false ) {
			url = "http://" + url;
		}
		if (outlet.endsWith("/") == false) {
			url += "/";
		}

		List<Room> rooms = new ArrayList<Room>();

		int outletIndex = result.indexOf(NAV_ITEMS_START);
		if (outletIndex == -1) {
			return rooms;
		}

		String key_url = url + "room/";
		int searchIndex = result.indexOf(key_url, outletIndex);
		while (searchIndex != -1) {
			int closeIndex = result.indexOf("\"", searchIndex);
			if (closeIndex == -1) {
				// Each advance skips the key plus ten characters, so the same link is not matched
				// again.
				searchIndex = result.indexOf(key_url, searchIndex + 10 + key_url.length());
				// The index counts every room link seen, including skipped and duplicate ones, so
				// links room/1, room/1, room/2 give rooms with indexes 0 and 2.
				++index;
				continue;
			}
			Room room = new Room();
			room.setUrl(result.substring(searchIndex, closeIndex));
			if (room.getUrl() == null || room.getUrl().trim().length() == 0) {
				searchIndex = result.indexOf(key_url, searchIndex + 10 + key_url.length());
				++index;
				continue;
			}
			int nameIndex = result.indexOf(">", closeIndex);

			int nextBegin = result.indexOf("<span>", nameIndex);
			int nextClose = result.indexOf("</span>", nameIndex);
			// A name is read only when a <span> opens before the next </span>; otherwise the name
			// stays unset and becomes an empty string below.
			if (nextBegin != -1 && nextBegin < nextClose) {
				room.setName(result.substring(result.indexOf("<span>", nameIndex) + "<span>".length(), result.indexOf("</span>", nameIndex)));
			}
			if (room.getName() == null) {
				room.setName("");
			}
			room.setIndex(index);
			boolean found = false;
			// Duplicate URLs are dropped, keeping the first occurrence and its index.
			for (int i = 0; i < rooms.size(); ++i) {
				if (rooms.get(i).getUrl().equals(room.getUrl())) {
					found = true;
					break;
				}
			}

			if (found == false) {
				rooms.add(room);
			}
			searchIndex = result.indexOf(key_url, searchIndex + 10 + key_url.length());
			++index;
		}

		return rooms;
	}

	public static List<Room> parseSite(String out_let) throws ParseException {

		Log.d("parseSite", "the outlet url is:" + out_let);

		String result = getPage(out_let);
		List<Room> rooms = parseRooms(out_let, result);

		for (int i = 0; i < rooms.size(); ++i) {
			Room room = rooms.get(i);
			Log.d("parseSite", " " + i + " " + room.getUrl());
		}

		// The first room's albums are parsed from the outlet page itself, saving a fetch; the
		// remaining rooms are fetched one by one.
		if (rooms.isEmpty() == false) {
			Room room = rooms.get(0);
			parseRoom(room, result);
			if (rooms.size() > 1) {
				parseSiteRooms(rooms.subList(1, rooms.size()));
			}
		}

		return rooms;
	}

	private static void parseRoom(Room room, String result) {
		Log.d("parseRoom", room.getName());
		// Two passes run over the page, first for photo widget links and then for public album
		// links, both with the same naming and thumbnail rules.
		Pattern p = Pattern.compile("\"" + PHOTO_WIDGET_PREFIX + "(\\d+)/\"", Pattern.UNICODE_CASE);
		Matcher m = p.matcher(result);
		int searchIndex = 0;
		// find(searchIndex) resets the matcher and resumes at the end of the previous match.
		while (m.find(searchIndex)) {
			Album album = new Album();
			album.setRoomName(room.getName());
			album.setUrl(PHOTO_WIDGET_PREFIX + m.group(1) + "/");

			String id = PHOTO_WIDGET_ID.replace("**", m.group(1));

			int nameStartToken = result.indexOf(id);
			if (nameStartToken != -1) {
				int nameBegin = result.indexOf(SPAN_START, nameStartToken);
				int nameEnd = result.indexOf(SPAN_CLOSE, nameBegin);
				// The name is kept only when its span closes before the link itself, so a span
				// found after the link is ignored.
				if (nameBegin != -1 && nameEnd != -1 && nameEnd < m.start()) {
					album.setName(result.substring(nameBegin + SPAN_START.length(), nameEnd));
				}
			}

			album.setThumbnil(getFirstImageAsThumbnail(result, m.end()));

			// Albums with no thumbnail are left out of the room.
			if (album.getThumbnil() == null || album.getThumbnil().trim().length() == 0) {
				searchIndex = m.end();
				continue;
			}

			room.addAlbum(album);
			searchIndex = m.end();
		}

		p = Pattern.compile("\"" + PHOTO_PUBLIC_PREFIX + "(\\d+)/\"", Pattern.UNICODE_CASE);
		m = p.matcher(result);
		searchIndex = 0;
		while (m.find(searchIndex)) {
			Album album = new Album();
			album.setRoomName(room.getName());
			album.setUrl(PHOTO_PUBLIC_PREFIX + m.group(1) + "/");

			String id = PHOTO_PUBLIC_ALBUM_ID.replace("**", m.group(1));

			int nameStartToken = result.indexOf(id);
			if (nameStartToken != -1) {
				int nameBegin = result.indexOf(SPAN_START, nameStartToken);
				int nameEnd = result.indexOf(SPAN_CLOSE, nameBegin);
				if (nameBegin != -1 && nameEnd != -1 && nameEnd < m.start()) {
					album.setName(result.substring(nameBegin + SPAN_START.length(), nameEnd));
				}
			}

			album.setThumbnil(getFirstImageAsThumbnail(result, m.end()));

			if (album.getThumbnil() == null || album.getThumbnil().trim().length() == 0) {
				searchIndex = m.end();
				continue;
			}

			room.addAlbum(album);
			searchIndex = m.end();
		}
	}

	/**
	 * Returns the value of the first src attribute at or after searchIndex, or null when there is
	 * none; the closing quote is looked for starting four characters into the value.
	 */
	private static String getFirstImageAsThumbnail(String result, int searchIndex) {
		int imgIndex = result.indexOf("src=\"", searchIndex);
		if (imgIndex != -1) {
			int close = result.indexOf("\"", imgIndex + "src=\"".length() + 4);
			if (close != -1) {
				return result.substring(imgIndex + "src=\"".length(), close);
			}
		}
		return null;
	}

	public static List<Room> parseSiteRooms(List<Room> rooms) throws ParseException {
		for (Room room : rooms) {
			// Rooms whose URL contains "miniblog" are neither fetched nor parsed; all rooms are
			// still returned.
			if (room.getUrl() != null && room.getUrl().indexOf("miniblog") == -1) {
				String result = getPage(room.getUrl());
				parseRoom(room, result);
			}
		}
		return rooms;
	}

	/**
	 * Each event block yields its first image, the first link after that image as both id and
	 * name, and the intro text up to the first "<br"; events with an empty image are skipped.
	 */
	public static List<Event> parseEventsForHost(String url) throws ParseException {
		List<Event> entities = new ArrayList<Event>();

		String theUrl = "";
		if (url.endsWith("/")) {
			theUrl = url + "events";
		} else {
			theUrl = url + "/events";
		}

		String result = getPage(theUrl);

		int eventsIndex = result.indexOf(EVENTS_START);
		while (eventsIndex != -1) {

			// 得到图片
			int imgIndex = result.indexOf("src=\"", eventsIndex);
			if (imgIndex == -1) {
				// Advancing ten characters past the marker moves beyond it, because the marker is
				// longer than that.
				eventsIndex = result.indexOf(EVENTS_START, eventsIndex + 10);
				continue;
			}
			String Img = result.substring(imgIndex + "src=\"".length(), result.indexOf("\"", imgIndex + "src=\"".length() + 4));

			// 得到豆瓣连接
			int doubanIndex = result.indexOf("href=\"", imgIndex);
			if (doubanIndex == -1) {
				eventsIndex = result.indexOf(EVENTS_START, eventsIndex + 10);
				continue;
			}
			int closeA = result.indexOf("\">", doubanIndex + 5);
			String doubanURL = result.substring(doubanIndex + "href=\"".length(), closeA);

			int endOfA = result.indexOf("</a>", closeA);
			String name = result.substring(closeA + "\">".length(), endOfA);

			Event event = new Event();
			event.setName(name);
			event.setId(doubanURL);

			Album album = new Album();
			album.setThumbnil(Img);
			if (album.getThumbnil() == null || album.getThumbnil().trim().length() == 0) {
				eventsIndex = result.indexOf(EVENTS_START, eventsIndex + 10);
				continue;
			} else {
				album.setName(name);
				event.setAlbum(album);
				// Every event read here is marked OFFLINE.
				event.setType(EventType.OFFLINE);
				
				
				int descIndex = result.indexOf(EVENT_DESC_START, endOfA);
				if (descIndex != -1) {
					int pIndex = result.indexOf("<br", descIndex);
					if (pIndex != -1) {
						event.setDescription(result.substring(descIndex + EVENT_DESC_START.length(), pIndex));
					}
				}
				entities.add(event);
			}

			// next event
			eventsIndex = result.indexOf(EVENTS_START, eventsIndex + 10);
		}

		return entities;
	}

	public static List<Minisite> parseMinisitesListForUser(String url) throws ParseException {
		List<Minisite> entities = new ArrayList<Minisite>();
		String result = getPage(url);

		int minisiteIndex = result.indexOf(MINISITE_START);
		// At most 60 minisites are collected; a block is dropped when its link matches no known
		// URL pattern or when its thumbnail or name equals, ignoring case, one already kept.
		while (minisiteIndex != -1 && entities.size()<60) {
			int imgIndex = result.indexOf("src=\"", minisiteIndex);
			if (imgIndex == -1) {
				minisiteIndex = result.indexOf(MINISITE_START, minisiteIndex + MINISITE_START.length());
				continue;
			}
			String Img = result.substring(imgIndex + "src=\"".length(), result.indexOf("\"", imgIndex + "src=\"".length() + 4));
			int doubanIndex = result.indexOf("href=\"", imgIndex);
			if (doubanIndex == -1) {
				minisiteIndex = result.indexOf(MINISITE_START, minisiteIndex + MINISITE_START.length());
				continue;
			}
			int closeA = result.indexOf("\">", doubanIndex + 5);
			String doubanURL = result.substring(doubanIndex + "href=\"".length(), closeA);
			int endOfA = result.indexOf("</a>", closeA);
			String name = result.substring(closeA + "\">".length(), endOfA);
			Minisite minisite = createMinisite(doubanURL, Img, name);
			if (minisite != null) {
				boolean found = false;
				for (Minisite entry : entities) {
					if (entry.getThumbnail().equalsIgnoreCase(minisite.getThumbnail()) || entry.getName().equalsIgnoreCase(minisite.getName())) {
						found = true;
					}
				}
				if (found == false) {
					entities.add(minisite);
				}
			}
			minisiteIndex = result.indexOf(MINISITE_START, minisiteIndex + MINISITE_START.length());
		}

		return entities;

	}

	/**
	 * Patterns are tried in the order host, minisite, site, and the first to match decides the
	 * subclass; null is returned when none matches.
	 */
	private static Minisite createMinisite(String doubanURL, String Img, String name) {
		Minisite minisite = null;
		Pattern p = Pattern.compile(REGEX_HOST);
		Matcher matcher = p.matcher(doubanURL);
		if (matcher.find()) {
			minisite = new Host();
			minisite.setName(name);
			minisite.setDoubanURL(doubanURL);
			minisite.setThumbnail(Img);
			minisite.setDoubanId(matcher.group(1));
		} else {
			p = Pattern.compile(REGEX_MINISITE);
			matcher = p.matcher(doubanURL);
			if (matcher.find()) {
				minisite = new Minisite();
				minisite.setName(name);
				minisite.setDoubanURL(doubanURL);
				minisite.setThumbnail(Img);
				minisite.setDoubanId(matcher.group(1));
			} else {
				p = Pattern.compile(REGEX_SITE);
				matcher = p.matcher(doubanURL);
				if (matcher.find()) {
					minisite = new Site();
					minisite.setName(name);
					minisite.setDoubanURL(doubanURL);
					minisite.setThumbnail(Img);
					minisite.setDoubanId(matcher.group(1));
				}
			}
		}
		return minisite;
	}

	/**
	 * Public album links under the minisite get a sortby=vote query and a fixed name, and are kept
	 * even without a thumbnail; the user's albums read by AlbumHtmlParser from the same URL follow
	 * them.
	 */
	public static List<Album> getAlbumsForMinisite(String minisiteURL) throws ParseException {
		List<Album> albums = new ArrayList<Album>();

		String url = minisiteURL;

		if (minisiteURL.endsWith("/") == false) {
			url += "/";
		}
		String result = getPage(url);
		Pattern p = Pattern.compile("\"" + url + "public_album/(\\d+)/\"", Pattern.UNICODE_CASE);
		Matcher m = p.matcher(result);
		int searchIndex = 0;
		while (m.find(searchIndex)) {
			Album album = new Album();
			album.setUrl(url + "public_album/" + m.group(1) + "/?sortby=vote");
			album.setName("豆友上传照片集");
			album.setThumbnil(getFirstImageAsThumbnail(result, m.end()));
			albums.add(album);
			searchIndex = m.end();
		}

		List<Album> doubanpublic = AlbumHtmlParser.getAlbumsForUser(url);
		albums.addAll(doubanpublic);

		return albums;
	}
}
