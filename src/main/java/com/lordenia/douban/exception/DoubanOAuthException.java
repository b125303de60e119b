/*
 * Checked exception carrying a message and, through the second constructor, the cause that
 * triggered it.
 */
package com.lordenia.douban.exception;

public class DoubanOAuthException extends Exception {

	public DoubanOAuthException(String message) {
		super(message);
	}
	
	public DoubanOAuthException(String message, Throwable e) {
		super(message, e);
	}
	
	
}
