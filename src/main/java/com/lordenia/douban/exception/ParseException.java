package com.lordenia.douban.exception;

/**
 * A Douban page or feed that could not be fetched or read.
 */
public class ParseException extends Exception {

	public ParseException(String message) {
		super(message);
	}

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
