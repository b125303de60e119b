/*
 * Plain enum of channel kinds; it has constants only, with no fields or methods.
 */
package com.lordenia.douban.model;

public enum Channel {
		FEATURE,
		ALBUM,
		MY,
		FRIENDS,
		EVENT,
		SITE,
		MINISITE,
		MUSICIAN;
}
