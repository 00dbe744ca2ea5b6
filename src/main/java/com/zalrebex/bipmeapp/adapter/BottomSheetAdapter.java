package com.zalrebex.bipmeapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/** The rows of a bottom sheet: an icon and a title each. */
public class BottomSheetAdapter extends BaseAdapter {

	/** One row. */
	public static class Item {
		final int drawableRes;
		final int titleRes;

		public Item(int drawableRes, int titleRes) {
			this.drawableRes = drawableRes;
			this.titleRes = titleRes;
		}
	}

	private final Context context;
	private final List<Item> items;

	public BottomSheetAdapter(Context context, List<Item> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = convertView != null ? (TextView) convertView : new TextView(context);
		Item item = getItem(position);
		row.setText(item.titleRes);
		row.setCompoundDrawablesWithIntrinsicBounds(item.drawableRes, 0, 0, 0);
		row.setCompoundDrawablePadding(24);
		row.setPadding(32, 24, 32, 24);
		return row;
	}
}
