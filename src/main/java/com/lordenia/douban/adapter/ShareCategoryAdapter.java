/*
 * Lists the names of share categories, one text row each, from an array held by the adapter.
 */
package com.lordenia.douban.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lordenia.douban.R;

public class ShareCategoryAdapter extends ArrayAdapter<String> {

	private String[] categories;
	private LayoutInflater inflater;

	public ShareCategoryAdapter(Context context, int textViewResourceId,
			String[] objects) {
		// The parent gets no items, so getCount and getView read the categories array instead.
		super(context, textViewResourceId);
		this.categories = objects;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return categories.length;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		String category = categories[position];
		if (v == null) {
			// A new row is inflated only when no recycled view is passed in.
			v = inflater.inflate(R.layout.share_category_row, null);
		}

		TextView text = (TextView) v.findViewById(R.id.category);
		text.setText(category);
		return v;
	}
}
