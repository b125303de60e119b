/*
 * Two recommendation kinds, photo and photo album, which Recommendation branches on when parsing
 * and formatting.
 */
package com.lordenia.douban.model;

public enum RecommendationType {
		PHOTO,PHOTO_ALBUM;
}
