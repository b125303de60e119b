package com.lordenia.douban.exception;

/**
 * A failed read or write of the local database.
 */
public class PersistenceException extends Exception {

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
