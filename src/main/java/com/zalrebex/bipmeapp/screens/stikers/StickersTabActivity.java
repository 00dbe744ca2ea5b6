package com.zalrebex.bipmeapp.screens.stikers;

import android.os.Bundle;

import com.zalrebex.bipmeapp.AbstractZangiActivity;
import com.zalrebex.bipmeapp.R;

/** The sticker store: the market's package list on a screen of its own. */
public class StickersTabActivity extends AbstractZangiActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_host);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new StickerListFragment()).commitNow();
	}
}
