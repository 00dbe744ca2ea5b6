/*
 * Shows one sticker group as a four-column grid of images decoded from the stickers folder. Each
 * sticker travels as a "groupId/name" string, built from the arguments that newInstance stores and
 * split again when its image is drawn. A tap records the sticker with RecentStickersFragment and
 * passes it to the chat fragment of the hosting ConversationActivity. The grid's backing list is
 * refilled from the arguments when the view is made and again each time the page becomes visible.
 */
package com.zalrebex.bipmeapp.screens.stikers;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.adapter.ListItemsAdapter;
import com.zalrebex.bipmeapp.screens.ConversationActivity;
import com.zalrebex.zangi.core.messaging.StoragePaths;
import com.zalrebex.zangi.core.model.settings.StickerBucket;
import com.zalrebex.zangi.core.model.settings.SettingsItem;
import com.zalrebex.zangi.core.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/** A sticker group's stickers; a tap sends the sticker ("group/file") to the open chat. */
public class StickersFragment extends Fragment {

	private static final String GROUP_ID = "com.zalrebex.bipmeapp.STICKER_GROUP";
	private static final String GROUP = "com.zalrebex.bipmeapp.STICKER_GROUP_ITEMS";

	private final List<String> stickers = new ArrayList<String>();
	private BaseAdapter adapter;

	/**
	 * The group id and the serializable group go into the arguments, so stickers() can rebuild the
	 * list after the fragment is recreated.
	 */
	public static StickersFragment newInstance(int groupId, StickerBucket group) {
		StickersFragment fragment = new StickersFragment();
		Bundle args = new Bundle();
		args.putInt(GROUP_ID, groupId);
		args.putSerializable(GROUP, group);
		fragment.setArguments(args);
		return fragment;
	}

	/** The stickers to show: "group/file" each. */
	protected List<String> stickers() {
		List<String> stickers = new ArrayList<String>();
		StickerBucket group = (StickerBucket) getArguments().getSerializable(GROUP);
		for (SettingsItem item : group.getItems()) {
			// For group id 7 and an item named "smile.png" this gives "7/smile.png". The id comes
			// from the int argument, not from the group object.
			stickers.add(getArguments().getInt(GROUP_ID) + "/" + item.getName());
		}
		return stickers;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		stickers.clear();
		stickers.addAll(stickers());
		GridView grid = new GridView(getContext());
		grid.setId(R.id.stickers_grid);
		grid.setNumColumns(4);
		grid.setAdapter(adapter = new ListItemsAdapter<String>(getContext(), stickers) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled view is reused as it is; the cast holds because this adapter only
				// returns ImageViews.
				ImageView image = convertView != null ? (ImageView) convertView : new ImageView(getContext());
				String[] sticker = stickers.get(position).split("/");
				// Index 0 is the group id and index 1 the file name. The path is stickersDir + "7"
				// + the device suffix + "/smile.png" for the example above. The decode runs on the
				// main thread, and a file that cannot be decoded gives a null bitmap and an empty
				// cell.
				image.setImageBitmap(BitmapFactory.decodeFile(StoragePaths.stickersDir + sticker[0] + DeviceUtils.getPathSuffix(getContext()) + "/" + sticker[1]));
				image.setMinimumHeight(160);
				return image;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The host must be a ConversationActivity, or the cast on the next line throws.
				RecentStickersFragment.remember(getContext(), stickers.get(position));
				((ConversationActivity) getActivity()).getChatFragment().sendSticker(stickers.get(position));
			}
		});
		return grid;
	}

	/** The page shown again shows the stickers as they are now (the recent ones change). */
	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		// adapter is null until onCreateView has run, so an earlier visibility call only records
		// the hint.
		if (visible && adapter != null) {
			stickers.clear();
			stickers.addAll(stickers());
			adapter.notifyDataSetChanged();
		}
	}
}
