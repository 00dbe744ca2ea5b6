/*
 * Text rows for a bottom sheet, each built from two resource ids: an icon and a title.
 */
package com.zalrebex.bipmeapp.adapter;

import android.content.Context;
import android.widget.TextView;

import java.util.List;

/** The rows of a bottom sheet: an icon and a title each. */
public class BottomSheetAdapter extends TextRowAdapter<BottomSheetAdapter.Item> {

	/** One row. */
	public static class Item {
		/**
		 * Resource ids: a drawable for the icon and a string for the title.
		 */
		final int drawableRes;
		final int titleRes;

		public Item(int drawableRes, int titleRes) {
			this.drawableRes = drawableRes;
			this.titleRes = titleRes;
		}
	}

	public BottomSheetAdapter(Context context, List<Item> items) {
		super(context, items);
	}

	@Override
	protected void bind(TextView row, Item item) {
		row.setText(item.titleRes);
		// The icon is placed at the start (left) side of the text, with 24 pixels between them.
		row.setCompoundDrawablesWithIntrinsicBounds(item.drawableRes, 0, 0, 0);
		row.setCompoundDrawablePadding(24);
	}
}
