package com.lordenia.douban.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An online or offline event with the album of its photos.
 */
public class Event {
	private static final Pattern ID_IN_URL = Pattern.compile("/(\\d+)/");

	private int id;
	private String url;
	private String name;
	private String description;
	private String city;
	private Album album;
	private EventType type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * A host's events are known by their link: the id is the number in it, e.g.
	 * ".../event/7629744/" gives 7629744.
	 */
	public void setId(String url) {
		Matcher matcher = ID_IN_URL.matcher(url == null ? "" : url);
		if (matcher.find()) {
			this.id = Integer.parseInt(matcher.group(1));
		}
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Also takes the id from the url, so an online event, which is parsed by its url alone, carries
	 * its own.
	 */
	public void setUrl(String url) {
		this.url = url;
		setId(url);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public Album getAlbum() {
		return album;
	}

	public void setAlbum(Album album) {
		this.album = album;
	}

	public EventType getType() {
		return type;
	}

	public void setType(EventType type) {
		this.type = type;
	}
}
