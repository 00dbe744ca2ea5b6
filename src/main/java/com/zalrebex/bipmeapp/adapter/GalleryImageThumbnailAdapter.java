/*
 * A grid of one album's photos, each cell a cropped thumbnail with a selection mark laid over it.
 * Which photos are selected is asked of the listener on every bind, not stored here. updateItem
 * redraws a single on-screen cell in place, so a selection change doesn't redraw the whole grid.
 */
package com.zalrebex.bipmeapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.sms.gallery.callbacks.GalleryListener;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.bipmeapp.screens.thumbnails.ImageThumbnailLoader;

import java.util.ArrayList;

/** An album's photos; a selected photo shows its mark. */
public class GalleryImageThumbnailAdapter extends ListItemsAdapter<PhotoEntry> {

	private final GalleryListener listener;
	private final GridView grid;
	private final ImageThumbnailLoader loader;

	public GalleryImageThumbnailAdapter(GalleryListener listener, Context context, ArrayList<PhotoEntry> photos, GridView grid) {
		super(context, photos);
		this.listener = listener;
		this.grid = grid;
		loader = new ImageThumbnailLoader(context);
	}

	@Override
	public long getItemId(int position) {
		// The photo's image id serves as the item id.
		return items.get(position).imageId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FrameLayout cell = (FrameLayout) convertView;
		// A cell is built only when none is recycled: the thumbnail is child 0 and the mark,
		// stacked over it in the frame, is child 1.
		if (cell == null) {
			cell = new FrameLayout(context);
			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
			ImageView mark = new ImageView(context);
			mark.setImageResource(R.drawable.selected_icon);
			cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		PhotoEntry photo = getItem(position);
		loader.loadThumbnail(photo, (ImageView) cell.getChildAt(0), R.drawable.def_imade_tumb);
		// The mark shows only while the listener's current selection contains this photo.
		cell.getChildAt(1).setVisibility(listener.getSelectedImages().contains(photo) ? View.VISIBLE : View.GONE);
		return cell;
	}

	/** Shows the photo's selection again. */
	public void updateItem(PhotoEntry photo) {
		// The grid's children are only the visible cells, so the index is relative to the first
		// visible position: photo 25 with position 20 first on screen is child 5.
		int position = items.indexOf(photo);
		View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
		// A photo not in the list (-1) or scrolled out of view has no cell to redraw, so nothing
		// happens; the next bind shows its state.
		if (position >= 0 && cell != null) {
			getView(position, cell, grid);
		}
	}
}
