/*
 * Holds one favourite with the fields its list shows. The no-argument constructor leaves every
 * field at its default: a null type, URL, thumbnail, name, description and created date, and zero
 * for the id and count. The full constructor sets every field from its arguments and stamps the
 * created date with the current time.
 */
package com.lordenia.douban.model;

import java.util.Date;

/**
 * Something the user keeps: an album, photo, user, event or minisite, with what its list shows.
 */
public class Favorite {
	private FavoriteType type;
	private int doubanId;
	private String doubanUrl;
	private String thumbnail;
	private String name;
	private String desc;
	private int count;
	/**
	 * Stays null for an instance built with the no-argument constructor until setCreatedDate is
	 * called.
	 */
	private Date createdDate;

	public Favorite() {
	}

	/**
	 * A favourite made now: its created date is the present moment.
	 */
	public Favorite(FavoriteType type, int doubanId, String doubanUrl, String thumbnail,
			String name, String desc, int count) {
		this.type = type;
		this.doubanId = doubanId;
		this.doubanUrl = doubanUrl;
		this.thumbnail = thumbnail;
		this.name = name;
		this.desc = desc;
		this.count = count;
		// new Date() reads the clock once, at construction, to the millisecond.
		this.createdDate = new Date();
	}

	public FavoriteType getType() {
		return type;
	}

	public void setType(FavoriteType type) {
		this.type = type;
	}

	public int getDoubanId() {
		return doubanId;
	}

	public void setDoubanId(int doubanId) {
		this.doubanId = doubanId;
	}

	public String getDoubanUrl() {
		return doubanUrl;
	}

	public void setDoubanUrl(String doubanUrl) {
		this.doubanUrl = doubanUrl;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}
}
