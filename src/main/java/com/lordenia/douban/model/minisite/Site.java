package com.lordenia.douban.model.minisite;

/**
 * A site on site.douban.com, whose albums lie in its rooms.
 */
public class Site extends Minisite {}
