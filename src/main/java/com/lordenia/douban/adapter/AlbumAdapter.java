/*
 * Fills album_row views from a list of albums, reusing a recycled view when one is given. The
 * title is the trimmed name with the photo total in parentheses, or just the name in host-album
 * mode. The meta line prefers the room name, then the description, then blank. Thumbnails come
 * from the ImageDownloader passed in by the caller.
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
import com.lordenia.douban.model.Album;
import com.lordenia.douban.util.ImageDownloader;

import java.util.List;

public class AlbumAdapter extends ArrayAdapter<Album> {
    private static String TAG = "AlbumAdapter";
    private List<Album> items;
    private Context context;
    private LayoutInflater inflater;
    private ImageDownloader imageDownloader;
    
    /**
     * When true, the title leaves out the photo count.
     */
    private boolean hostAlbum = false;

    public AlbumAdapter(Context context, int textViewResourceId,
            List<Album> objects, ImageDownloader imageDownloader, boolean isHostAlbum) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        
        inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        this.context = context;
        
        this.imageDownloader = imageDownloader;
        
        hostAlbum = isHostAlbum;
    }

    public AlbumAdapter(Context context, int textViewResourceId,
            List<Album> objects, ImageDownloader imageDownloader) {
        // Callers that omit the flag get count-bearing titles.
        this(context, textViewResourceId, objects, imageDownloader, false);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        // items is the same list passed to ArrayAdapter, so positions match getCount.
        Album album = items.get(position);

        if (v == null) {
            v = inflater.inflate(R.layout.album_row, null);
        }

        TextView titleView = (TextView) v.findViewById(R.id.title);
        StringBuffer title = new StringBuffer();
        
        // Example: name " Trip " with total 12 gives "Trip  (12)", or "Trip" in host mode; a null
        // name leaves the title empty.
        if (album.getName() != null && !hostAlbum) {
            title.append(album.getName().trim()).append("  (").append(album.getTotal()).append(")");
        } else if (album.getName() != null) {
            title.append(album.getName().trim());
        } 
        titleView.setText(Html.fromHtml(title.toString()));
        
        TextView metaView = (TextView) v.findViewById(R.id.meta);
        // Every branch sets the text, so a recycled row never keeps another album's meta line.
        if (album.getRoomName() != null) {
            metaView.setText(album.getRoomName());
        } else if (album.getDescription() != null){
            metaView.setText(album.getDescription().trim());
        } else {
            metaView.setText("");
        }
        
        ImageView imageView = (ImageView)v.findViewById(R.id.thumbnail);
        if (album.getThumbnil() != null) {
            // The third argument is true only for the first and last rows.
            imageDownloader.download(album.getThumbnil(), imageView, position == 0
                    || position == items.size()-1, false);
        } else {
            // A recycled row drops the earlier album's image.
            imageDownloader.download(null, imageView);
        }

        // Made visible on every bind, whichever branch ran above.
        imageView.setVisibility(View.VISIBLE);
        
        return v;
    }
}
