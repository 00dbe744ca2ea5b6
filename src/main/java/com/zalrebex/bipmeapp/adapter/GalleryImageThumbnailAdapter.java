package com.zalrebex.bipmeapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.sms.gallery.callbacks.GalleryListener;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.bipmeapp.screens.thumbnails.ImageThumbnailLoader;

import java.util.ArrayList;

/** An album's photos; a selected photo shows its mark. */
public class GalleryImageThumbnailAdapter extends BaseAdapter {

	private final GalleryListener listener;
	private final Context context;
	private final ArrayList<PhotoEntry> photos;
	private final GridView grid;
	private final ImageThumbnailLoader loader;

	public GalleryImageThumbnailAdapter(GalleryListener listener, Context context, ArrayList<PhotoEntry> photos, GridView grid) {
		this.listener = listener;
		this.context = context;
		this.photos = photos;
		this.grid = grid;
		loader = new ImageThumbnailLoader(context);
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public PhotoEntry getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return photos.get(position).imageId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FrameLayout cell = (FrameLayout) convertView;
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
		cell.getChildAt(1).setVisibility(listener.getSelectedImages().contains(photo) ? View.VISIBLE : View.GONE);
		return cell;
	}

	/** Shows the photo's selection again. */
	public void updateItem(PhotoEntry photo) {
		int position = photos.indexOf(photo);
		View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
		if (position >= 0 && cell != null) {
			getView(position, cell, grid);
		}
	}
}
