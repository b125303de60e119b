package com.lordenia.douban.model;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One photo of an album, at its index in the album.
 */
public class Foto {
	private static final Pattern ID_IN_LINK = Pattern.compile("/photo/(\\d+)");

	private int id;
	private String link;
	private String url;
	private String thumbnil;
	private String description;
	private int index;
	private int albumId;
	private Date date;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLink() {
		return link;
	}

	/**
	 * The photo's page; its id is the number in it, e.g. ".../photo/266412207/" gives 266412207.
	 */
	public void setLink(String link) {
		this.link = link;
		Matcher matcher = ID_IN_LINK.matcher(link);
		if (matcher.find()) {
			this.id = Integer.parseInt(matcher.group(1));
		}
	}

	/**
	 * The photo's image. A parsed photo has only its thumbnail, and the full image lies beside it:
	 * ".../view/photo/thumb/public/p1.jpg" gives ".../view/photo/photo/public/p1.jpg".
	 */
	public String getUrl() {
		if (url == null && thumbnil != null) {
			return thumbnil.replace("/thumb/", "/photo/");
		}
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getAlbumId() {
		return albumId;
	}

	public void setAlbumId(int albumId) {
		this.albumId = albumId;
	}

	/**
	 * The page of 18 photos that holds this one, as the album pages are fetched.
	 */
	public int getPages() {
		return index / 18;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
