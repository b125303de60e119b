/*
 * Plain enum of connection kinds, holding eight constants and no other members.
 */
package com.lordenia.douban.model;

public enum Connection {
	SELF,
	FRIEND,
	CONTACT,
	STRANGER,
	JOINER,
	WISHER,
	MEMBER,
	ADMIN;
}
