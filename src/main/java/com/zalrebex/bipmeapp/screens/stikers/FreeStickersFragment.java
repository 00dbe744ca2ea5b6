package com.zalrebex.bipmeapp.screens.stikers;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.zangi.core.model.http.StickerListItem;

/** The market's free packages; a tap downloads one. */
public class FreeStickersFragment extends StickerListFragment {

	@Override
	protected boolean accepts(StickerListItem item) {
		return item.isFree();
	}

	@Override
	protected int title() {
		return R.string.get_free_title;
	}
}
