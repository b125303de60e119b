/*
 * Fills event_row views from a list of events, reusing a recycled view when one is given. The
 * thumbnail is taken from the event's album, the title is the event name rendered through
 * fromHtml, and the meta line shows the city, else the description, else blank. A null downloader
 * argument is replaced by the one Util supplies for the context.
 */
package com.lordenia.douban.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordenia.douban.R;
import com.lordenia.douban.model.Event;
import com.lordenia.douban.util.ImageDownloader;
import com.lordenia.douban.util.Util;

import java.util.List;

public class EventAdapter extends ArrayAdapter<Event> {
    private static String TAG = "FriendsAdapter";
    private List<Event> items;
    private LayoutInflater inflater;
    private final ImageDownloader imageDownloader;

    public EventAdapter(Context context, int textViewResourceId,
            List<Event> objects, ImageDownloader imageDownloader) {
        super(context, textViewResourceId, objects);
        // Falls back to the shared downloader from Util when the caller passes none.
        if (imageDownloader != null)
            this.imageDownloader = imageDownloader;
        else
            this.imageDownloader = Util.getDownloader(context);
        
        this.items = objects;
        
        inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        Event event = items.get(position);

        if (v == null) {
            v = inflater.inflate(R.layout.event_row, null);
        }
        
        ImageView thumbnail = (ImageView)v.findViewById(R.id.event_thumbnail);
        
        // A missing album or thumbnail still calls download with null, so a recycled row drops the
        // earlier event's image.
        if (event.getAlbum() != null && event.getAlbum().getThumbnil() != null)
            imageDownloader.download(event.getAlbum().getThumbnil(), thumbnail);
        else
            imageDownloader.download(null, thumbnail);
        
        TextView title = (TextView) v.findViewById(R.id.event_title);
        title.setText(Html.fromHtml(event.getName()));
        
        TextView meta = (TextView) v.findViewById(R.id.event_meta);
        
        // City first, then description; the empty branch clears text left over in a recycled row.
        if (event.getCity() != null)
            meta.setText(event.getCity());
        else if (event.getDescription() != null)
            meta.setText(event.getDescription());
        else
            meta.setText("");
        
        return v;
    }
}
