/*
 * A grid of photo albums, each cell a cropped cover image above the album's name and photo count.
 * Covers load through a thumbnail loader that shows a placeholder meanwhile, and each cell's id is
 * its album's bucket id.
 */
package com.zalrebex.bipmeapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.bipmeapp.screens.thumbnails.ImageThumbnailLoader;

import java.util.ArrayList;

/** The photo albums: each with its cover, name and count. */
public class GalleryFoldersAdapter extends ListItemsAdapter<AlbumEntry> {

	private final ImageThumbnailLoader loader;

	public GalleryFoldersAdapter(Context context, ArrayList<AlbumEntry> albums) {
		super(context, albums);
		loader = new ImageThumbnailLoader(context);
	}

	@Override
	public long getItemId(int position) {
		// The album's bucket id rather than its position, so an id follows its album.
		return items.get(position).bucketId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout cell = (LinearLayout) convertView;
		// A cell is built only when none is recycled; getView relies on the cover being child 0
		// and the label child 1.
		if (cell == null) {
			cell = new LinearLayout(context);
			cell.setOrientation(LinearLayout.VERTICAL);
			ImageView cover = new ImageView(context);
			cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cell.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
			cell.addView(new TextView(context));
		}
		AlbumEntry album = getItem(position);
		// Loads the album's cover photo into the cell, with the placeholder drawable shown until
		// it arrives.
		loader.loadThumbnail(album.getCoverPhoto(), (ImageView) cell.getChildAt(0), R.drawable.def_imade_tumb);
		((TextView) cell.getChildAt(1)).setText(album.bucketName + " (" + album.photos.size() + ")");
		return cell;
	}
}
