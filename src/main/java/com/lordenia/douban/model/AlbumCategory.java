/*
 * Fixed set of album categories, with no data or behaviour beyond the constants.
 */
package com.lordenia.douban.model;

public enum AlbumCategory {
	FOTO,
	TRAVEL,
	FUNNY,
	MUSIC,
	READING,
	MOVIE,
	GIRL,
	BOY,
	MAN,
	WOMAN,
	HOME,
	TV,
	STAR,
	HISTORY,
	LOVE,
	SAD,
	HAPPY;
}
