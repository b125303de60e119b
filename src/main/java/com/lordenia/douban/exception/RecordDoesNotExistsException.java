/*
 * Subtype of PersistenceException carrying a message and an optional cause, so handlers catching
 * PersistenceException also receive it.
 */
package com.lordenia.douban.exception;

public class RecordDoesNotExistsException extends PersistenceException {

	public RecordDoesNotExistsException(String message) {
		super(message);
	}
	
	public RecordDoesNotExistsException(String message, Throwable cause) {
		super(message, cause);
	}
}
