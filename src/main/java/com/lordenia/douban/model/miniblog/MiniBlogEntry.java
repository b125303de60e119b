/*
 * Models one activity entry and decides, from its category, whether it is shown and whether it
 * links out to Douban. setContent parses the HTML of photo entries into a Foto and an Album and
 * stamps both with the entry's date. Category and date must therefore be set before content.
 * setRecommendation copies the recommendation's content straight into this entry without that
 * parsing.
 */
package com.lordenia.douban.model.miniblog;

import com.lordenia.douban.model.Album;
import com.lordenia.douban.model.Foto;
import com.lordenia.douban.model.Recommendation;
import com.lordenia.douban.model.User;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiniBlogEntry {
	private final static String A_HREF_TAG = "<a href=\"";

	/**
	 * 动态类型
	 */
	private MiniBlogEntryCategory category;
	
	private String title;
	private String action;
	private User author;
	private Date date;
	private String content;
	private Album album;
	private Foto foto;
	private Recommendation recommendation;
	
	private int doubanId;
	
	/**
	 * Own entries are always displayable; other entries only when PHOTO or RECOMMENDATION.
	 * category must be non-null when isMine is false.
	 */
	public boolean isDisplayable(boolean isMine) {
		if (isMine) {
			return true;
		} else {
			if (category.equals(MiniBlogEntryCategory.PHOTO) || category.equals(MiniBlogEntryCategory.RECOMMENDATION)) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * True only for categories other than PHOTO and RECOMMENDATION whose content holds at least
	 * one anchor; check it before calling externalDoubanLink.
	 */
	public boolean canLeadToDouban() {
		return !category.equals(MiniBlogEntryCategory.PHOTO) && !category.equals(MiniBlogEntryCategory.RECOMMENDATION) && (content != null) && (content.lastIndexOf(A_HREF_TAG) != -1);
	}
	
	public String externalDoubanLink() {
		int beginPos = content.lastIndexOf(A_HREF_TAG);
		return (beginPos != -1) ? content.substring(beginPos + A_HREF_TAG.length(), content.indexOf("\"", beginPos + A_HREF_TAG.length() + 5)) : null;
	}
	
	public Recommendation getRecommendation() {
		return recommendation;
	}

	public void setRecommendation(Recommendation recommendation) {
		this.recommendation = recommendation;
		if (this.recommendation != null) {
			// Assigns the field directly instead of calling setContent, so no photo parsing runs
			// for recommendations.
			this.content = recommendation.getContent();
		}
	}

	public Album getAlbum() {
		return album;
	}

	public void setAlbum(Album album) {
		this.album = album;
	}

	public Foto getFoto() {
		return foto;
	}

	public void setFoto(Foto foto) {
		this.foto = foto;
	}

	public int getDoubanId() {
		return doubanId;
	}

	public void setDoubanId(int doubanId) {
		this.doubanId = doubanId;
	}

	public MiniBlogEntryCategory getCategory() {
		return category;
	}

	public void setCategory(MiniBlogEntryCategory category) {
		this.category = category;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public User getAuthor() {
		return author;
	}

	public void setAuthor(User author) {
		this.author = author;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setDate(String dateStr) {
		//TBD:Parse it
	}
	
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
		
		//Parse the foto and album if the miniblog is a type of photo
		if (category.equals(MiniBlogEntryCategory.PHOTO)) {
			Pattern pattern = Pattern.compile(".+<a\\shref=\"(.+)\">(.+)</a>.+<a\\shref=\"(.+)\">(.*)</a>.*", Pattern.UNICODE_CASE);
			Matcher matcher =  pattern.matcher(content);
			if (matcher.find()) {
				this.foto = this.parseFoto(matcher.group(1));
				this.album = this.parseAlbum(matcher.group(3), matcher.group(4));
			}
		}
	}
	
	private Album parseAlbum(String url, String name) {
		Album album = new Album();
		album.setName(name);
		// Copies the entry's current date, so setDate must run before setContent for the album to
		// get it.
		album.setDate(date);
		album.setUrl(url);
		return album;
	}
	
	private Foto parseFoto(String url) {
		Foto foto = new Foto();
		foto.setLink(url);
		foto.setDate(this.date);
		return foto;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
}
