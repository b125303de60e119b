/*
 * Shows a fixed list of category labels, each row pairing the label from the array with an icon
 * picked by position. Positions 0 to 3 each get their own drawable. The count is the array length,
 * because the labels are kept in a field rather than handed to ArrayAdapter.
 */
package com.lordenia.douban.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordenia.douban.R;

public class FotoClickCategoryAdapter extends ArrayAdapter<String> {

    private String[] categories;

    private LayoutInflater inflater;
    
    public FotoClickCategoryAdapter(Context context, int textViewResourceId,
            String[] objects) {
        super(context, textViewResourceId);
        this.categories = objects;
        
        inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // ArrayAdapter was built without the labels, so its own count would be zero; this override
        // makes the array length the count.
        return categories.length;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        String category = categories[position];

        if (v == null) {
            v = inflater.inflate(R.layout.foto_longclick_category, null);
        }
        
        ImageView logo = (ImageView)v.findViewById(R.id.category_logo);
        // Positions above 3 set no icon and keep whatever the inflated or recycled row already
        // shows.
        if(position==0)
        	logo.setImageResource(R.drawable.wallcontact_item);
        else if(position==1)
        	logo.setImageResource(R.drawable.download_item);
        else if(position==2)
        	logo.setImageResource(R.drawable.share_item);
        else if(position==3)
        	logo.setImageResource(R.drawable.recommend_item);
        TextView text = (TextView) v.findViewById(R.id.category);
        text.setText(category);
        
        return v;
    }

    
    
    
}
