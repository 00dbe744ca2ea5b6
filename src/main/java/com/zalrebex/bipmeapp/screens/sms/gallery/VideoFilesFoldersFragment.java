/*
 * Groups the media store's videos by folder name and shows the names in a two-column grid. A tap
 * hands that folder's videos to the gallery listener under VIDEOS and asks it to show
 * VIDEO_THUMBNAILS. The grouping is done once, when the view is created.
 */
package com.zalrebex.bipmeapp.screens.sms.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryAction;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryExtra;
import com.zalrebex.bipmeapp.screens.sms.gallery.callbacks.GalleryListener;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.VideoEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The device's video folders; a tap shows the folder's videos. */
public class VideoFilesFoldersFragment extends BaseScreenFragment {

	private GalleryListener listener;

	public void setSelectionListener(GalleryListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The map is keyed by bucket name, not id, so folders with one name share an entry. Since
		// the videos arrive newest first, folders are ordered by their newest video and each list
		// stays newest first.
		final Map<String, ArrayList<VideoEntry>> folders = new LinkedHashMap<String, ArrayList<VideoEntry>>();
		for (VideoEntry video : GalleryMediaProvider.getInstance().getVideos()) {
			if (!folders.containsKey(video.bucketName)) {
				folders.put(video.bucketName, new ArrayList<VideoEntry>());
			}
			folders.get(video.bucketName).add(video);
		}
		// Copies the keys in the map's order, so a grid position finds its folder name, and
		// through it the folder's videos.
		final ArrayList<String> names = new ArrayList<String>(folders.keySet());
		GridView grid = new GridView(getContext());
		grid.setId(R.id.video_folders_grid);
		grid.setNumColumns(2);
		grid.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<GalleryExtra, Object> data = new HashMap<GalleryExtra, Object>();
				data.put(GalleryExtra.VIDEOS, folders.get(names.get(position)));
				// setSelectionListener must have been called before any tap.
				listener.show(GalleryAction.VIDEO_THUMBNAILS, data);
			}
		});
		return grid;
	}
}
