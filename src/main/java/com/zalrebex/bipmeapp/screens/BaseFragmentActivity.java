package com.zalrebex.bipmeapp.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.zalrebex.bipmeapp.AbstractZangiActivity;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.navigation.NavigationManager;

/** Hosts one screen Fragment, named in its intent, with the intent's extras as its arguments. */
public class BaseFragmentActivity extends AbstractZangiActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		container.setId(R.id.fragment_container);
		setContentView(container);
		if (savedInstanceState == null) {
			String name = getIntent().getStringExtra(NavigationManager.FRAGMENT_CLASS);
			Fragment screen = Fragment.instantiate(this, name, getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(container.getId(), screen, name).commitNow();
		}
	}
}
