package com.zalrebex.bipmeapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/** A list of items shown as one padded text row each. */
public abstract class TextRowAdapter<T> extends ListItemsAdapter<T> {

	protected TextRowAdapter(Context context, List<T> items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = convertView != null ? (TextView) convertView : new TextView(context);
		row.setPadding(32, 24, 32, 24);
		bind(row, getItem(position));
		return row;
	}

	/** Puts the item into its row. */
	protected abstract void bind(TextView row, T item);
}
