package com.lordenia.douban.model;

/**
 * Musician: A class reprensenting a giving musician on douban
 */
public class Musician extends User {

	public Musician() {
		super();
		// Marks the object as a musician through the inherited type field, set after the User
		// constructor runs.
		this.type = "musician";
	}
	
	@Override
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
}
