/*
 * Minisite subtype that adds no fields or behaviour of its own.
 */
package com.lordenia.douban.model.minisite;

public class Host extends Minisite {}
