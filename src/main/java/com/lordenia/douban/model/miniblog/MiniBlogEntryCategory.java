/*
 * Activity categories, each carrying the lowercase string used to look it up by value.
 */
package com.lordenia.douban.model.miniblog;

/**
 * MiniBlogEntryCategory：动态类型
 */
public enum MiniBlogEntryCategory {
	SAYING("saying"),
	BOOK("book"),
	MAGAZINE("magazine"),
	MOVIE("movie"),
	TV("tv"),
	MUSIC("music"),
	PLACE("place"),
	GROUP("group"),
	EVENT("event"),
	SITE("site"),
	RECOMMENDATION("recommendation"),
	NOTE("note"),
	BLOG("blog"),
	PHOTO("photo"),
	CONTACT("contact"),
	PLAZA("plaza"),
	SIGNATURE("signature");
	
	private String value;
	
	private MiniBlogEntryCategory(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return this.value;
	}

	/**
	 * Linear, case-insensitive search over the constants, so "Photo" gives PHOTO; unknown or null
	 * input returns null.
	 */
	public static MiniBlogEntryCategory ofValue(String value) {
		MiniBlogEntryCategory[] categories = MiniBlogEntryCategory.values();
		MiniBlogEntryCategory result = null;
		
		for (MiniBlogEntryCategory category : categories) {
			if (category.value.equalsIgnoreCase(value)) {
				result = category;
				break;
			}
		}
		return result;
	}
};
