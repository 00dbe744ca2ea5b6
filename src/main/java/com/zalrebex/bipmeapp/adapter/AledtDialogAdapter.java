package com.zalrebex.bipmeapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

/** The numbers of a contact to choose from: all, or those known to use the app. */
public class AledtDialogAdapter extends BaseAdapter {

	/** Which numbers are listed. */
	public enum ContactFilter {
		ALL, ZANGI_CONTACTS
	}

	private final Context context;
	private final List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();

	public AledtDialogAdapter(Context context, ZangiContact contact, ContactFilter filter) {
		this.context = context;
		for (ZangiNumber number : contact.getNumbers()) {
			ZangiNumber known = AppComponents.getInstance().getChatStorage().getZangiNumber(number.getNumber());
			if (filter == ContactFilter.ALL || known == null || known.isZangi()) {
				numbers.add(number);
			}
		}
	}

	@Override
	public int getCount() {
		return numbers.size();
	}

	@Override
	public ZangiNumber getItem(int position) {
		return numbers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = convertView != null ? (TextView) convertView : new TextView(context);
		row.setPadding(32, 24, 32, 24);
		row.setText(getItem(position).getNumber());
		return row;
	}
}
