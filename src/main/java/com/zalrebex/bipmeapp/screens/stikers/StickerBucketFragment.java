/*
 * Lists each sticker bucket from the sticker service as its id followed by its item count in
 * parentheses. For example, bucket 12 with 30 items shows "12  (30)". The list is built once, when
 * the view is created, and has no click handling.
 */
package com.zalrebex.bipmeapp.screens.stikers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.model.settings.StickerBucket;

/** The sticker packs on this device, each with its number of stickers. */
public class StickerBucketFragment extends BaseScreenFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getContext());
		list.setId(R.id.list_view);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
		for (StickerBucket group : getStickerService().getBuckets()) {
			adapter.add(group.getBucketId() + "  (" + group.getItems().size() + ")");
		}
		list.setAdapter(adapter);
		return list;
	}
}
