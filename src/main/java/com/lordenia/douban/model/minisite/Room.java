package com.lordenia.douban.model.minisite;

import com.lordenia.douban.model.Album;

import java.util.ArrayList;
import java.util.List;

/**
 * One room of a site, at its place in the site's navigation, with the albums it shows.
 */
public class Room {
	private String url;
	private String name;
	private int index;
	private List<Album> albums = new ArrayList<Album>();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public List<Album> getAlbums() {
		return albums;
	}

	public void addAlbum(Album album) {
		albums.add(album);
	}
}
