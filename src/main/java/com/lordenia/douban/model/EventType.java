/*
 * Two-valued enum separating online from offline events, with no other members.
 */
package com.lordenia.douban.model;

public enum EventType {
		ONLINE,
		OFFLINE;
}
