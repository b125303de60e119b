package com.lordenia.douban.model;

import com.lordenia.douban.util.Util;

/**
 * A Douban user: a friend, a contact, the login user or a recommender.
 */
public class User {
	private int doubanId;
	private String doubanUid;
	private String doubanURL;
	private String homePage;
	private String name;
	private String desc;
	private String city;
	private String signature;
	protected String icon;
	/**
	 * Null for a plain user; subclasses mark their kind here.
	 */
	protected String type;

	public int getDoubanId() {
		return doubanId;
	}

	public void setDoubanId(int doubanId) {
		this.doubanId = doubanId;
	}

	public String getDoubanUid() {
		return doubanUid;
	}

	public void setDoubanUid(String doubanUid) {
		this.doubanUid = doubanUid;
	}

	public String getDoubanURL() {
		return doubanURL;
	}

	public void setDoubanURL(String doubanURL) {
		this.doubanURL = doubanURL;
	}

	public String getHomePage() {
		return homePage;
	}

	public void setHomePage(String homePage) {
		this.homePage = homePage;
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

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * A Douban icon url names its user, e.g. ".../icon/u1234-5.jpg" is user 1234's, so the id is
	 * taken from it; an icon that names no user leaves the id as it is.
	 */
	public void setIcon(String icon) {
		this.icon = icon;
		int userId = icon == null ? 0 : Util.parseUserIdFromIcon(icon);
		if (userId != 0) {
			this.doubanId = userId;
		}
	}

	public String getType() {
		return type;
	}
}
