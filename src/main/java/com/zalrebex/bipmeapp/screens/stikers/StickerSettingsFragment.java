/*
 * Shows the sticker service's groups as a list of their bucket ids, read once when the view is
 * made. A tap on any row but the first moves that group one place up, saves the new order through
 * the service and redraws the list.
 */
package com.zalrebex.bipmeapp.screens.stikers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.model.settings.StickerBucket;

import java.util.List;

/** Orders the downloaded sticker groups: a tap moves a group one place up; the order is kept. */
public class StickerSettingsFragment extends BaseScreenFragment {

	/**
	 * The same list object is reordered in place, handed to saveOrder and read by show(), so all
	 * three see one order.
	 */
	private List<StickerBucket> groups;
	private ArrayAdapter<String> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getContext());
		list.setId(R.id.list_view);
		adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		groups = getStickerService().getBuckets();
		show();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position > 0) {
					// remove returns the tapped group and add puts it one slot higher: for [a, b,
					// c] and position 2 the list becomes [a, c, b]. Position 0 is skipped because
					// there is no slot above it.
					groups.add(position - 1, groups.remove(position));
					getStickerService().saveOrder(groups);
					show();
				}
			}
		});
		return list;
	}

	private void show() {
		adapter.clear();
		for (StickerBucket group : groups) {
			adapter.add(String.valueOf(group.getBucketId()));
		}
	}
}
