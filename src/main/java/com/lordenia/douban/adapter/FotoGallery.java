package com.lordenia.douban.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The photo viewer's gallery: one photo at a time, moved through by swiping.
 */
public class FotoGallery extends Gallery {

	public FotoGallery(Context context) {
		super(context);
	}

	public FotoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
