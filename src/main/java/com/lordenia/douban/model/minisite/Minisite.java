/*
 * Holds a minisite's id, URL, name and thumbnail. Unlike the int ids of the other model types, the
 * id is a string. Site extends it without adding any fields.
 */
package com.lordenia.douban.model.minisite;

/**
 * A minisite of a user's list; Host and Site are its other kinds.
 */
public class Minisite {
	private String doubanId;
	private String doubanURL;
	private String name;
	private String thumbnail;

	public String getDoubanId() {
		return doubanId;
	}

	public void setDoubanId(String doubanId) {
		this.doubanId = doubanId;
	}

	public String getDoubanURL() {
		return doubanURL;
	}

	public void setDoubanURL(String doubanURL) {
		this.doubanURL = doubanURL;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}
