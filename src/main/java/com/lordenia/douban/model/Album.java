package com.lordenia.douban.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An album of photos: a user's, a host's, a site room's, a minisite's or an event's.
 */
public class Album {
	/**
	 * The last number in an album url, e.g. ".../album/42/", ".../widget/photos/42/" or
	 * ".../online/7/album/42/" gives 42.
	 */
	private static final Pattern ID_IN_URL = Pattern.compile("/(\\d+)/[^/]*$");

	private int id;
	private String url;
	private String name;
	private String thumbnil;
	private String description;
	private int total;
	private Date date;
	private String roomName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Also takes the album's id from the number in its url, so site and minisite albums, which no
	 * parser gives an id, still carry their own.
	 */
	public void setUrl(String url) {
		this.url = url;
		Matcher matcher = ID_IN_URL.matcher(url == null ? "" : url);
		if (matcher.find()) {
			this.id = Integer.parseInt(matcher.group(1));
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThumbnil() {
		return thumbnil;
	}

	public void setThumbnil(String thumbnil) {
		this.thumbnil = thumbnil;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Takes a "yyyy-MM-dd" date, as album pages show it; other text leaves the date unset.
	 */
	public void setDate(String date) {
		try {
			this.date = new SimpleDateFormat("yyyy-MM-dd").parse(date);
		} catch (java.text.ParseException e) {
			this.date = null;
		}
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	@Override
	public String toString() {
		return "Album [id=" + id + ", name=" + name + ", url=" + url + ", total=" + total + "]";
	}
}
