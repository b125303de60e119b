/*
 * Holds process-wide state that screens write and later read: the current user, event, album, the
 * album's photo list, the photo being viewed and an int value. Each field is a plain getter and
 * setter pair with no copying or synchronization, and each starts as null or 0 until some screen
 * sets it.
 */
package com.lordenia.douban;

import android.app.Application;

import com.lordenia.douban.model.Album;
import com.lordenia.douban.model.Event;
import com.lordenia.douban.model.Foto;
import com.lordenia.douban.model.User;

import java.util.List;

public class DoubanFotoApplication extends Application {

	private User currentUser;
	private Event currentEvent;
	private Album currentAlbum;
	/**
	 * Shared by reference: the album and event screens store their fetched lists here and look
	 * photos up in it by grid position.
	 */
	private List<Foto> currentAlbumFotos;
	private int currentMyDoubanResource;
	private Foto currentViewPhoto;

	public List<Foto> getCurrentAlbumFotos() {
		return currentAlbumFotos;
	}

	public void setCurrentAlbumFotos(List<Foto> currentAlbumFotos) {
		this.currentAlbumFotos = currentAlbumFotos;
	}

	public Album getCurrentAlbum() {
		return currentAlbum;
	}

	public void setCurrentAlbum(Album currentAlbum) {
		this.currentAlbum = currentAlbum;
	}

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	public Event getCurrentEvent() {
		return currentEvent;
	}

	public void setCurrentEvent(Event currentEvent) {
		this.currentEvent = currentEvent;
	}

	public int getCurrentMyDoubanResource() {
		return currentMyDoubanResource;
	}

	public void setCurrentMyDoubanResource(int currentMyDoubanResource) {
		this.currentMyDoubanResource = currentMyDoubanResource;
	}

	public Foto getCurrentViewPhoto() {
		return currentViewPhoto;
	}

	public void setCurrentViewPhoto(Foto currentViewPhoto) {
		this.currentViewPhoto = currentViewPhoto;
	}

}
