package com.zalrebex.bipmeapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.bipmeapp.model.AudioFileItem;

import java.util.List;

/** The music files: title and artist. */
public class AudioFileListAdapter extends BaseAdapter {

	private final Context context;
	private final List<AudioFileItem> items;

	public AudioFileListAdapter(Context context, List<AudioFileItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public AudioFileItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = convertView != null ? (TextView) convertView : new TextView(context);
		AudioFileItem item = getItem(position);
		row.setPadding(32, 24, 32, 24);
		row.setText(item.getTitle() + (item.getArtist() != null ? "\n" + item.getArtist() : ""));
		return row;
	}
}
