/*
 * Supplies the home screen's pager tabs and keeps a map from position to each tab's live fragment.
 * instantiateItem and destroyItem keep that map current, so getFragment returns a tab's fragment
 * while the pager holds it.
 */
package com.zalrebex.bipmeapp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zalrebex.bipmeapp.screens.contacts.ContactsFragment;
import com.zalrebex.bipmeapp.screens.recent.DialerFragment;
import com.zalrebex.bipmeapp.screens.sms.HistoryFragment;
import com.zalrebex.bipmeapp.screens.webview.WebViewFragment;

/** The home screen's tabs: messages, recent calls, contacts, web. */
public class HomePagerAdapter extends FragmentPagerAdapter {

	private final int tabCount;
	private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

	public HomePagerAdapter(FragmentManager fm, int tabCount) {
		super(fm);
		this.tabCount = tabCount;
	}

	@Override
	public Fragment getItem(int position) {
		// Positions 0, 1 and 2 are history, dialer and contacts; every other position gives the
		// web view.
		switch (position) {
			case 0:
				return new HistoryFragment();
			case 1:
				return new DialerFragment();
			case 2:
				return new ContactsFragment();
			default:
				return new WebViewFragment();
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The base class may hand back an existing fragment rather than calling getItem, so the
		// map records whichever instance is in use.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Dropped from the map so getFragment returns null for a destroyed tab.
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	/** The tab's fragment while it is alive, else null. */
	public Fragment getFragment(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		// The count comes from the caller: with 5 tabs, positions 3 and 4 would both be web views.
		return tabCount;
	}
}
