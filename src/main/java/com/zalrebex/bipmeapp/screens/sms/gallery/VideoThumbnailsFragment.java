/*
 * Shows the given videos in a three-column grid of thumbnails drawn by a VideoThumbnailLoader,
 * with a placeholder drawable until each loads. A tap adds the video to the gallery activity's
 * selection, then asks the listener to show VIDEO_PREVIEW with that video under VIDEO_ITEM. The
 * list defaults to empty, so the grid is empty if setVideos was never called. The fragment must
 * sit inside ZangiFileGalleryActivity.
 */
package com.zalrebex.bipmeapp.screens.sms.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.adapter.ListItemsAdapter;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryAction;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryExtra;
import com.zalrebex.bipmeapp.screens.sms.gallery.callbacks.GalleryListener;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.bipmeapp.screens.thumbnails.VideoThumbnailLoader;

import java.util.ArrayList;
import java.util.HashMap;

/** A folder's videos; a tap selects the video and shows its preview. */
public class VideoThumbnailsFragment extends Fragment {

	private ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
	private GalleryListener listener;

	public void setVideos(ArrayList<VideoEntry> videos) {
		this.videos = videos;
	}

	public void setSelectionListener(GalleryListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// One loader serves the whole grid and is shared by every getView call.
		final VideoThumbnailLoader loader = new VideoThumbnailLoader(getContext());
		GridView grid = new GridView(getContext());
		grid.setId(R.id.video_thumbnails_grid);
		grid.setNumColumns(3);
		grid.setAdapter(new ListItemsAdapter<VideoEntry>(getContext(), videos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view is reused, and the loader is asked again for this position's
				// thumbnail, so the cell never keeps another video's image.
				ImageView image = convertView != null ? (ImageView) convertView : new ImageView(getContext());
				// At least 200 pixels, so a cell keeps its height while the placeholder or
				// thumbnail is set.
				image.setMinimumHeight(200);
				loader.loadThumbnail(videos.get(position), image, R.drawable.def_imade_tumb);
				return image;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((ZangiFileGalleryActivity) getActivity()).addSelectedVideo(videos.get(position));
				// The tapped entry is passed on under VIDEO_ITEM for the preview screen.
				HashMap<GalleryExtra, Object> data = new HashMap<GalleryExtra, Object>();
				data.put(GalleryExtra.VIDEO_ITEM, videos.get(position));
				listener.show(GalleryAction.VIDEO_PREVIEW, data);
			}
		});
		return grid;
	}
}
