/*
 * Shows five favourite categories (albums, photos, users, events, minisites) as rows with an icon,
 * a name and a count. setCounts copies counts from a map into the adapter's fixed row objects and
 * asks the list to redraw. Tapping a row whose count is above zero starts the activity for that
 * category, while rows at zero ignore taps.
 */
package com.lordenia.douban.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lordenia.douban.FavoriteAlbumsActivity;
import com.lordenia.douban.FavoriteEventsActivity;
import com.lordenia.douban.FavoriteFotosActivity;
import com.lordenia.douban.FavoriteMinisitesActivity;
import com.lordenia.douban.FavoriteUsersActivity;
import com.lordenia.douban.R;
import com.lordenia.douban.model.FavoriteType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContentCountListView extends ListView {

	private ContentCountListViewAdapter adapter;

	/**
	 * Sets up its own adapter, a one-pixel divider drawn from wallpaper_end_spacer, and the click
	 * handler, so callers only need to call setCounts.
	 */
	public ContentCountListView(final Context context) {
		super(context);
		adapter = new ContentCountListViewAdapter(context);
		this.setAdapter(adapter);
		this.setDivider(context.getResources().getDrawable(
				R.drawable.wallpaper_end_spacer));
		this.setDividerHeight(1);
		this.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				// getItem returns the ListItem at that position, so the cast holds. An ALBUM row
				// with count 0 starts nothing.
				ListItem listItem = (ListItem) adapter.getItem(position);
				if(listItem.count > 0){
					if (listItem.fType.equals(FavoriteType.ALBUM)) {
						context.startActivity(new Intent(context, FavoriteAlbumsActivity.class));
					} else if (listItem.fType.equals(FavoriteType.USER)) {
						context.startActivity(new Intent(context, FavoriteUsersActivity.class));
					} else if (listItem.fType.equals(FavoriteType.FOTO)) {
						context.startActivity(new Intent(context, FavoriteFotosActivity.class));
					} else if (listItem.fType.equals(FavoriteType.EVENT)) {
						context.startActivity(new Intent(context, FavoriteEventsActivity.class));	
					} else if (listItem.fType.equals(FavoriteType.MINISITE)) {
						context.startActivity(new Intent(context, FavoriteMinisitesActivity.class));
					}
				}
			}
		});
	}
	
	/**
	 * Categories missing from counts are shown as 0; counts itself must not be null.
	 */
	public void setCounts(Map<FavoriteType, Integer> counts) {
		adapter.setCounts(counts);
	}
	
	/**
	 * Holds one row's data. Only count changes after construction, and the outer class reads the
	 * private fields directly.
	 */
	class ListItem {
		private FavoriteType fType;
		private int nameResource;
		private int iconResource;
		private int count;

		public ListItem(FavoriteType fType, int nameResource, int iconResource,
				int count) {
			this.fType = fType;
			this.nameResource = nameResource;
			this.iconResource = iconResource;
			this.count = count;
		}

		public FavoriteType getFType() {
			return fType;
		}

		public int getCount() {
			return count;
		}

		public int getIconResource() {
			return iconResource;
		}

		public int getNameResource() {
			return nameResource;
		}
		
		public void setCount(int count) {
			this.count = count;
		}
	}

	class ContentCountListViewAdapter extends BaseAdapter {

		private List<ListItem> items = new ArrayList<ListItem>();
		private Context context;

		/**
		 * These fields alias the entries in items, so setCounts can update each row in place
		 * without searching the list.
		 */
		private ListItem albumItem;
		private ListItem userItem;
		private ListItem fotoItem;
		private ListItem eventItem;
		private ListItem minisiteItem;

		public ContentCountListViewAdapter(Context ctx) {
			this.context = ctx;
			albumItem = new ListItem(FavoriteType.ALBUM, R.string.album_fav, R.drawable.fav_album_logo, 0);
			fotoItem = new ListItem(FavoriteType.FOTO, R.string.foto_fav, R.drawable.fav_foto_logo, 0);
			userItem = new ListItem(FavoriteType.USER, R.string.user_fav, R.drawable.fav_user_logo, 0);
			eventItem = new ListItem(FavoriteType.EVENT, R.string.event_fav, R.drawable.fav_event_logo, 0);
			minisiteItem = new ListItem(FavoriteType.MINISITE, R.string.minisite_fav, R.drawable.fav_site_logo, 0);
			// The add order fixes the row order: album, photo, user, event, minisite.
			items.add(albumItem);
			items.add(fotoItem);
			items.add(userItem);
			items.add(eventItem);
			items.add(minisiteItem);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		/**
		 * The id is the category's enum ordinal, so it stays tied to the category rather than to
		 * the position.
		 */
		@Override
		public long getItemId(int position) {
			return this.items.get(position).getFType().ordinal();
		}

		/**
		 * A new row is inflated on every call. With a count of 3, the count text reads "3 "
		 * followed by the favs string.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem listItem = this.items.get(position);
			LinearLayout layoutItem = (LinearLayout) View.inflate(context, R.layout.contentcountlistview, null);
			ImageView img = (ImageView) layoutItem.findViewById(R.id.img);
			img.setImageResource(listItem.getIconResource());
			TextView name = (TextView) layoutItem.findViewById(R.id.name);
			name.setText(listItem.getNameResource());
			TextView count = (TextView) layoutItem.findViewById(R.id.count);
			count.setText(String.valueOf(listItem.getCount()) + " " + context.getString(R.string.favs));
			return layoutItem;
		}
		
		/**
		 * For example, {ALBUM=4} sets the album row to 4 and the other four rows to 0;
		 * notifyDataSetChanged then makes the list call getView again.
		 */
		public void setCounts(Map<FavoriteType, Integer> counts) {
			albumItem.setCount((counts.get(FavoriteType.ALBUM) != null) ? counts.get(FavoriteType.ALBUM) : 0);
			fotoItem.setCount((counts.get(FavoriteType.FOTO) != null) ? counts.get(FavoriteType.FOTO) : 0);
			userItem.setCount((counts.get(FavoriteType.USER) != null) ? counts.get(FavoriteType.USER) : 0);
			eventItem.setCount((counts.get(FavoriteType.EVENT) != null) ? counts.get(FavoriteType.EVENT) : 0);
			minisiteItem.setCount((counts.get(FavoriteType.MINISITE) != null) ? counts.get(FavoriteType.MINISITE) : 0);
			this.notifyDataSetChanged();
		}
	}
}
