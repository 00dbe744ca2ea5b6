package com.zalrebex.bipmeapp.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;

import java.util.ArrayList;

/** The documents found: name and size. */
public class DocumentListAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<ZangiFileInfo> files;

	public DocumentListAdapter(Context context, ArrayList<ZangiFileInfo> files) {
		this.context = context;
		this.files = files;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public ZangiFileInfo getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = convertView != null ? (TextView) convertView : new TextView(context);
		ZangiFileInfo file = getItem(position);
		row.setPadding(32, 24, 32, 24);
		row.setText(file.getFullFileName() + "\n" + Formatter.formatShortFileSize(context, file.getFileSize() == null ? 0 : file.getFileSize()));
		return row;
	}
}
