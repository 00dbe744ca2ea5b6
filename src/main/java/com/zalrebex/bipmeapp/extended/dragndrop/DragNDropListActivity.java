package com.zalrebex.bipmeapp.extended.dragndrop;

import android.os.Bundle;

import com.zalrebex.bipmeapp.AbstractZangiActivity;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.stikers.StickerSettingsFragment;

/** Orders the sticker groups: the market's sticker settings on a screen of its own. */
public class DragNDropListActivity extends AbstractZangiActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_host);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new StickerSettingsFragment()).commitNow();
	}
}
