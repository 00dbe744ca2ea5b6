/*
 * Text rows for found documents: the full file name, then its size in a short human-readable form.
 */
package com.zalrebex.bipmeapp.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;

import java.util.ArrayList;

/** The documents found: name and size. */
public class DocumentListAdapter extends TextRowAdapter<ZangiFileInfo> {

	public DocumentListAdapter(Context context, ArrayList<ZangiFileInfo> files) {
		super(context, files);
	}

	@Override
	protected void bind(TextView row, ZangiFileInfo file) {
		// A null size is shown as zero bytes rather than throwing when it is unboxed.
		row.setText(file.getFullFileName() + "\n" + Formatter.formatShortFileSize(context, file.getFileSize() == null ? 0 : file.getFileSize()));
	}
}
