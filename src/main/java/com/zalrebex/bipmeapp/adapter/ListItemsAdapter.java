/*
 * Base for list adapters: it holds the items, and answers count, item and id by position.
 */
package com.zalrebex.bipmeapp.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/** An adapter over a list of items, one view each. */
public abstract class ListItemsAdapter<T> extends BaseAdapter {

	protected final Context context;
	/**
	 * The list passed in is held directly, not copied; subclasses change it and then notify the
	 * view.
	 */
	protected final List<T> items;

	protected ListItemsAdapter(Context context, List<T> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
