/*
 * Hosts the picker's two tabs, photo albums and video folders, in a ViewPager joined to a
 * TabLayout. setupTabs pairs each tab title with a type number in a TabInfo list, and
 * TabsPagerAdapter turns a type into a child fragment on demand. Each child fragment receives this
 * fragment's GalleryListener when it is created. The same listener sets the action bar title and
 * shows the bottom selection view. The listener must therefore be set before the view is created.
 */
package com.zalrebex.bipmeapp.screens.sms.gallery;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.screens.sms.gallery.callbacks.GalleryListener;
import com.zalrebex.zangi.core.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class GalleryTabsFragment extends Fragment {

    private GalleryListener selectionListener;
    private final String logTag = GalleryTabsFragment.class.getCanonicalName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_and_video_gallery, null);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        ViewPager viewPager = view.findViewById(R.id.pager);
        setupTabs(tabLayout, viewPager);
        if (getSelectionListener() != null) {
            getSelectionListener().setActionBarTitle(R.string.gallery_title);
            getSelectionListener().setBottomSelectionViewVisibility(true);
        }
        return view;
    }

    private void setupTabs(TabLayout tabLayout, ViewPager viewPager) {
        if (tabLayout != null && viewPager != null) {
            // Type 0 means photo albums and type 1 means video folders. The order in this list
            // sets the page order.
            List<GalleryTabsFragment.TabInfo> list = new ArrayList<>();
            String galleryTitle = getString(R.string.photo_galery);
            String videoTile = getString(R.string.vieo_galery);
            // setupWithViewPager below rebuilds the tabs from the adapter's getPageTitle, so the
            // titles shown come from the TabInfo list.
            tabLayout.addTab(tabLayout.newTab().setText(galleryTitle), 0);
            tabLayout.addTab(tabLayout.newTab().setText(videoTile), 1);
            list.add(new GalleryTabsFragment.TabInfo(galleryTitle, 0));
            list.add(new GalleryTabsFragment.TabInfo(videoTile, 1));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            // Uses the child fragment manager, so the pages are nested in and live with this
            // fragment.
            viewPager.setAdapter(new TabsPagerAdapter(getChildFragmentManager(), list));
            // With two pages and a limit of 1, both tab fragments stay alive when the user
            // switches tabs.
            viewPager.setOffscreenPageLimit(1);
            tabLayout.setupWithViewPager(viewPager);
        } else {
            AppLogger.error(logTag, "tabLayout || viewPager is NULL");
        }
    }

    /**
     * Pairs a tab title with the type number that getItem switches on.
     */
    private class TabInfo {
        String title;
        int type;

        TabInfo(String title, int type) {
            setTitle(title);
            setType(type);
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    public GalleryListener getSelectionListener() {
        return selectionListener;
    }

    public void setSelectionListener(GalleryListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    private class TabsPagerAdapter extends FragmentStatePagerAdapter {
        List<GalleryTabsFragment.TabInfo> tabs;

        TabsPagerAdapter(FragmentManager fm, List<GalleryTabsFragment.TabInfo> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            GalleryTabsFragment.TabInfo tabInfo = tabs.get(position);
            return tabInfo.getTitle();
        }

        @Override
        public Fragment getItem(int position) {
            // Only types 0 and 1 produce a fragment. Any other type leaves screenFragment null.
            int type = tabs.get(position).getType();
            BaseScreenFragment screenFragment = null;
            switch (type) {
                case 0:
                    // Passes the listener as it is when the page is created, not when this
                    // fragment's view was created.
                    screenFragment = new AlbumsFragment();
                    ((AlbumsFragment)screenFragment).setSelectionListener(getSelectionListener());
                    break;
                case 1: {
                    screenFragment = new VideoFilesFoldersFragment();
                    ((VideoFilesFoldersFragment) screenFragment).setSelectionListener(getSelectionListener());
                } break;
            }
            return screenFragment;
        }

        @Override
        public int getCount() {
            // The page count equals the TabInfo list size, which setupTabs makes 2.
            return tabs.size();
        }
    }


}
