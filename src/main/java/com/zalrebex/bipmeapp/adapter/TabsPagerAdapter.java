/*
 * Keeps a TabHost and a ViewPager on the same index. Each added tab gets a fragment page at the
 * matching position. Choosing a tab moves the pager, and a page swipe selects the tab and centres
 * it in the optional scroll strip. The constructor registers the adapter as the listener on both
 * widgets.
 */
package com.zalrebex.bipmeapp.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

/** Joins a TabHost's tabs to a ViewPager's pages, scrolling the selected tab into view. */
public class TabsPagerAdapter extends FragmentStatePagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	private final Context context;
	private final TabHost tabHost;
	private final ViewPager pager;
	private final HorizontalScrollView scroll;
	/**
	 * Page positions match tab indexes, because addFragmentTab always adds a tab and a page
	 * together.
	 */
	private final List<Fragment> pages = new ArrayList<Fragment>();

	public TabsPagerAdapter(Context context, TabHost tabHost, ViewPager pager, FragmentManager fm, HorizontalScrollView scroll) {
		super(fm);
		this.context = context;
		this.tabHost = tabHost;
		this.pager = pager;
		this.scroll = scroll;
		tabHost.setOnTabChangedListener(this);
		pager.addOnPageChangeListener(this);
	}

	/** A tab whose page is a new fragment of the class. */
	public void addTab(TabHost.TabSpec spec, Class<?> fragment, Bundle args) {
		// Creates the fragment by class name, with args set as its arguments.
		addFragmentTab(spec, Fragment.instantiate(context, fragment.getName(), args));
	}

	public void addFragmentTab(TabHost.TabSpec spec, Fragment fragment) {
		final Context ctx = context;
		// TabHost needs content for each tab, but the pages live in the ViewPager, so each tab's
		// own content is an empty zero-size view.
		spec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				View empty = new View(ctx);
				empty.setMinimumWidth(0);
				empty.setMinimumHeight(0);
				return empty;
			}
		});
		tabHost.addTab(spec);
		pages.add(fragment);
		// Without this, the ViewPager would not learn the new page count.
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public void onTabChanged(String tabId) {
		pager.setCurrentItem(tabHost.getCurrentTab());
	}

	@Override
	public void onPageSelected(int position) {
		tabHost.setCurrentTab(position);
		View tab = tabHost.getTabWidget().getChildTabViewAt(position);
		if (scroll != null && tab != null) {
			// Centres the tab in the strip. With the tab's left at 300, the tab 100 wide and the
			// strip 500 wide, this scrolls to 300 - 400/2 = 100.
			scroll.smoothScrollTo(tab.getLeft() - (scroll.getWidth() - tab.getWidth()) / 2, 0);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
