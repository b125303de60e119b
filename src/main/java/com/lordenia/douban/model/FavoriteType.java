/*
 * Five constants, one per kind of favoritable object, with no fields or methods.
 */
package com.lordenia.douban.model;

/**
 * 被收藏对象的类别
 */
public enum FavoriteType {
	USER,
	MINISITE,
	ALBUM,
	FOTO,
	EVENT;
}
