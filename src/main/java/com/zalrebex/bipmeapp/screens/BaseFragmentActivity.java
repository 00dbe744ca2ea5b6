/*
 * Builds its layout in code: a toolbar above a full-size fragment container, with the toolbar
 * installed as the action bar. On a first creation it instantiates the fragment class named by the
 * FRAGMENT_CLASS extra, passes all the intent's extras as its arguments, and adds it tagged with
 * that class name.
 */
package com.zalrebex.bipmeapp.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalrebex.bipmeapp.AbstractZangiActivity;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.navigation.NavigationManager;

/**
 * Hosts one screen Fragment, named in its intent, with the intent's extras as its arguments, below
 * a bar with the screen's title.
 */
public class BaseFragmentActivity extends AbstractZangiActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		Toolbar bar = new Toolbar(this);
		screen.addView(bar);
		FrameLayout container = new FrameLayout(this);
		// The container needs an id so the transaction can target it and the fragment manager can
		// restore a fragment into it.
		container.setId(R.id.fragment_container);
		screen.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(screen);
		setSupportActionBar(bar);
		String name = getIntent().getStringExtra(NavigationManager.FRAGMENT_CLASS);
		// After recreation the fragment manager restores the earlier fragment itself, and adding
		// it again would stack a second copy. With no name, the screen stays empty.
		if (savedInstanceState == null && name != null) {
			Fragment fragment = Fragment.instantiate(this, name, getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(container.getId(), fragment, name).commitNow();
		}
	}
}
