/*
 * Text rows for music files: the title, with the artist on a second line when known.
 */
package com.zalrebex.bipmeapp.adapter;

import android.content.Context;
import android.widget.TextView;

import com.zalrebex.bipmeapp.model.AudioFileItem;

import java.util.List;

/** The music files: title and artist. */
public class AudioFileListAdapter extends TextRowAdapter<AudioFileItem> {

	public AudioFileListAdapter(Context context, List<AudioFileItem> items) {
		super(context, items);
	}

	@Override
	protected void bind(TextView row, AudioFileItem item) {
		// A title "Song" with artist null gives "Song"; with artist "X" it gives "Song" and "X" on
		// two lines.
		row.setText(item.getTitle() + (item.getArtist() != null ? "\n" + item.getArtist() : ""));
	}
}
