/*
 * Lists the category names of a menu and marks the row whose index matches the category the
 * application currently shows. The names live in this adapter's own array, not in the parent
 * adapter's storage.
 */
package com.lordenia.douban.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordenia.douban.DoubanFotoApplication;
import com.lordenia.douban.R;

public class MyDoubanCategoryAdapter extends ArrayAdapter<String> {
	private String[] categories;
	private LayoutInflater inflater;

	public MyDoubanCategoryAdapter(Context context, int textViewResourceId,
			String[] objects) {
		// The parent adapter gets no items, so getCount and getView read the categories array
		// instead.
		super(context, textViewResourceId);
		this.categories = objects;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return categories.length;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		String category = categories[position];
		if (v == null) {
			v = inflater.inflate(R.layout.event_category_row, null);
		}

		TextView text = (TextView) v.findViewById(R.id.category);
		text.setText(category);
		ImageView selected = (ImageView) v.findViewById(R.id.category_selected);
		// The selected index is read from the application object on every bind, so a refresh of
		// the list shows a new selection.
		if (((DoubanFotoApplication) getContext().getApplicationContext())
				.getCurrentMyDoubanResource() == position) {
			selected.setVisibility(View.VISIBLE);
		} else {
			// Set to GONE explicitly because a recycled row may still show the mark.
			selected.setVisibility(View.GONE);
		}

		return v;
	}
}
