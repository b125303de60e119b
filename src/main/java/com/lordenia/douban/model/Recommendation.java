/*
 * Holds one recommendation and derives album and author details from its raw HTML content and from
 * a '##'-separated comment string. The type must be set first, because setContent and both getLine
 * methods branch on it and throw on null. setContent fills sourceUser, album, albumUrl and
 * albumName through the Util matchers, and clears userAlbum for site albums. setComment then
 * writes the thumbnail, total and description onto that album, so it must follow setContent.
 * getLine1 and getLine2 render those fields as HTML snippets.
 */
package com.lordenia.douban.model;

import android.util.Log;

import com.lordenia.douban.util.Util;

import java.util.Date;
import java.util.regex.Matcher;

/**
 * Class presenting recommedation:
 * it contains an Album
 */
public class Recommendation {
	/**
	 * Suffix appended to the thumbnail path built in setComment.
	 */
	private final static String RMD_JPG_SUF = ".jpg";
	/**
	 * Number of '##'-separated fields that setComment requires; any other count nulls the comment.
	 */
	private final static int RMD_STRING_SIZE = 5;
	/**
	 * Host suffix placed after the image host prefix (such as "img3") when the thumbnail URL is
	 * built.
	 */
	private final static String RMD_URL_ADD = ".douban.com";
	/**
	 * Starts true and is cleared only by setContent, when the content matches the site-album
	 * pattern; the getLine methods pick their wording by it.
	 */
	private boolean userAlbum = true;
	private String albumName;
	private String apiUrl;
	private String title;
	private Date published;
	private String content;
	private Album album;
	private RecommendationType type;
	private User sourceUser;
	private String albumUrl;
	private String comment;
	/**
	 * Category parsed from the comment's second field; it selects the album description.
	 */
	private Rmd_type rmd_type;
		
	public Recommendation() {
		
	}
	
	
    public Album getAlbum() {
		return album;
	}

	public void setAlbum(Album album) {
		this.album = album;
	}

	public RecommendationType getType() {
		return type;
	}

	public void setType(RecommendationType type) {
		this.type = type;
	}

	public boolean isUserAlbum() {
		return userAlbum;
	}

	public void setUserAlbum(boolean userAlbum) {
		this.userAlbum = userAlbum;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}


	public User getSourceUser() {
		return sourceUser;
	}

	public void setSourceUser(User sourceUser) {
		this.sourceUser = sourceUser;
	}

	
	public String getAlbumUrl() {
		return albumUrl;
	}

	public void setAlbumUrl(String albumUrl) {
		this.albumUrl = albumUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getApiUrl() {
		return apiUrl;
	}

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	public Date getPublished() {
		return published;
	}

	public void setPublished(Date published) {
		this.published = published;
	}
	
	public void setPublished(String publishedStr) {
		//TBD:Parse it
	}

	public String getContent() {
		return content;
	}

	public String getLine1() {
		// Throws NullPointerException if type is unset. When userAlbum is true, sourceUser must
		// also be set, and setContent sets it only for a matching user album.
		if (type.equals(RecommendationType.PHOTO)) {
			return (userAlbum) ? ("推荐<a href=\"" + sourceUser.getDoubanURL() + "\">" + sourceUser.getName() + "</a>的照片来自于") :
				("推荐来自" + albumName + "的照片");
		} else if (type.equals(RecommendationType.PHOTO_ALBUM)) {
			return (userAlbum) ? ("推荐<a href=\"" + sourceUser.getDoubanURL() + "\">" + sourceUser.getName() + "</a>的相册" ) :
				("推荐<a href=\"" + albumUrl + "\">" + albumName + "</a>");
		} else {
			//TODO: Process other types
			return null;
		}
	}
	
	public String getLine2() {
		if (type.equals(RecommendationType.PHOTO)) {
			// Only user albums get a second line, a link built from albumUrl and albumName; for
			// any other album null is returned.
			return (userAlbum) ? ("<a href=\"" + albumUrl + "\">" + albumName + "</a>")  : null;
		} else if (type.equals(RecommendationType.PHOTO_ALBUM)) {
			return (userAlbum) ? ("<a href=\"" + albumUrl + "\">" + albumName + "</a>") : null;
		} else {
			//TODO: Process other types
			return null;
		}
	}
	
	/**
	 * Set content fo the recommendation. Especially, if the source is an
	 * album, set the correspondor album info
	 */
	public void setContent(String content) {
		// Content is stored before parsing, so it is kept even when no pattern matches.
		this.content = content;
		boolean matchFail = true;
		
		//Find author, album name and album link
		if (type.equals(RecommendationType.PHOTO_ALBUM)) {
			Matcher matcher = Util.isUserAlbum(this.content);
			if (matcher.find()) {
				User author = new User();
				// Groups 1 to 4 of the user-album match are taken as author URL, author name,
				// album URL and album name.
				String doubanUserUrl = matcher.group(1);
				author.setDoubanURL(doubanUserUrl);
				int doubanId = Util.parseUserId(doubanUserUrl);
				// When parseUserId yields 0, the author gets a uid parsed from the same URL
				// instead of a numeric id.
				if (doubanId != 0) {
					author.setDoubanId(doubanId);
				} else {
					String uid = Util.parseUserUid(doubanUserUrl);
					author.setDoubanUid(uid);
				}
				author.setName(matcher.group(2));
				this.sourceUser = author;
				
				this.album = new Album();
				this.albumUrl = matcher.group(3);
				this.album.setUrl(this.albumUrl);
				this.album.setId(Util.parseAlbumId(this.albumUrl));
				this.albumName = matcher.group(4);
				this.album.setName(this.albumName);
				matchFail = false;
			} else {
				matcher = Util.isSiteAlbum(this.content);
				if (matcher.find()) {
					this.albumUrl = matcher.group(1);
					this.albumName = matcher.group(2);
					this.album = new Album();
					this.album.setUrl(this.albumUrl);
					this.album.setName(this.albumName);
					this.album.setId(Util.parseAlbumId(this.albumUrl));
					// Site albums carry no author, so sourceUser is left as it was and userAlbum
					// is cleared; the getLine methods then use the album-only wording.
					this.userAlbum = false;
					matchFail = false;
				}
			}
		}
		
		if (matchFail) {
			Log.d("Recommendation","No match" + this.content);
		}
	}



	public String getComment() {
		return comment;
	}

	/**
	 * Set comment content: if the source is an album, its thumbnail,
	 * total and description are set at the same time.
	 */
	public void setComment(String comment) {
		// The comment must be non-null, since split runs outside the try. Example:
		// "x##people##img3/a/b##12##nice" gives five fields. Field 0 is ignored, "people" becomes
		// PEOPLE, the path builds the thumbnail, 12 becomes the total and "nice" becomes the
		// comment. split drops trailing empty fields, so a string ending in "##" yields fewer than
		// five.
		String[] info = comment.split("##");
		
		if (info.length == RMD_STRING_SIZE) {
			boolean parseSuccess = true;
			try {
				this.rmd_type = Rmd_type.valueOf(info[1].toUpperCase());
				
				if (info[2].startsWith("img")) {
					String start = info[2].substring(0, info[2].indexOf('/'));
					String end = info[2].substring(info[2].indexOf('/'));
					
					this.album.setThumbnil("http://" + start + RMD_URL_ADD + '/' + end + RMD_JPG_SUF);
					this.album.setTotal(Integer.valueOf(info[3]));
					this.album.setDescription(Util.getRecmdAlbumDesc(this.rmd_type));
					this.comment = info[4];
				} else {
					// A third field not starting with "img" drops the comment but leaves rmd_type
					// set.
					this.comment = null;
				}
				
			} catch (Exception e) {
				// Reached on an unknown category name, a non-numeric total, a missing '/' or a
				// null album. Fields assigned before the failure keep their new values.
				parseSuccess = false;
			}
			
			if (!parseSuccess) {
				Log.d("setComment1", comment);
				this.comment = null;
			}
		} else {
			Log.d("setComment2", comment);
			this.comment = null;
		}
	}
	
	/**
	 * Category names accepted in the comment's second field, matched after upper-casing.
	 */
	public enum Rmd_type {
		PEOPLE,VIEW, DESIGN, ANIMAL,FOOD,ENTITY,CLOTHING,CARTOON,COMMSENSE,FUN,WORD,HOME,SPECIAL,NEWS;
	}
	
}
