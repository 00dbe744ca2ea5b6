/*
 * Builds the conversation's emoji and sticker picker. It is a TabHost paired with a ViewPager: the
 * smileys page comes first, then a recent-stickers page when enabled, then one page per sticker
 * bucket. onCreateView wires the buttons and registers three receivers that reload the sticker
 * groups. onActivityCreated does the first load, and only that load may offer a redownload dialog.
 * loadStickerGroups reads the buckets off the main thread, then calls setupTabs on the main
 * thread; setupTabs clears the old tabs and posts the bucket tabs to the tab host. The adapter,
 * tabHost and stickerGroups are shared by these steps, and onDestroyView unregisters the
 * receivers.
 */
package com.zalrebex.bipmeapp.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.zalrebex.bipmeapp.AppContainer;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.ZangiMainApplication;
import com.zalrebex.bipmeapp.adapter.TabsPagerAdapter;
import com.zalrebex.bipmeapp.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.bipmeapp.utils.DialogUtils;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.screens.ConversationActivity;
import com.zalrebex.bipmeapp.screens.phone.PhoneScreen;
import com.zalrebex.bipmeapp.screens.stikers.RecentStickersFragment;
import com.zalrebex.bipmeapp.screens.stikers.StickersFragment;
import com.zalrebex.bipmeapp.screens.stikers.StickersTabActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.StoragePaths;
import com.zalrebex.zangi.core.model.settings.StickerBucket;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.DeviceUtils;

import java.io.File;
import java.util.List;

public class EmotionsFragment extends BaseScreenFragment{
    private static final String TAG = EmotionsFragment.class.getName();

    public TabHost tabHost;
    public TabWidget tabWidget;

    private ViewPager pager;
    private TabsPagerAdapter adapter;
    private List<StickerBucket> stickerGroups;
    private HorizontalScrollView stickerScroll;
    private View starImage;
    private View deleteButton;

    /**
     * Snapshot of AppConstants.recentStickersEnabled taken at construction. It decides whether
     * setupTabs creates the second, recent-stickers tab, so a later change to the constant only
     * affects new fragment instances.
     */
    private boolean stickersEnabled;

    /**
     * Appended after a bucket id to form that bucket's folder, as in stickersDir + id + userFolder
     * + "/preview.jpg". It is computed once, from the application context, when the fragment is
     * created.
     */
    private String userFolder = DeviceUtils.getPathSuffix(ZangiMainApplication.getContext());

    public EmotionsFragment() {
        stickersEnabled = AppConstants.recentStickersEnabled;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root's layout_ attributes are not applied; the host container
        // decides the panel's size.
        View view = inflater.inflate(R.layout.chat_emotions_layout, null);
        tabHost = view.findViewById(R.id.tabhost);
        tabWidget = tabHost.findViewById(android.R.id.tabs);
        pager = view.findViewById(R.id.pager);
        stickerScroll = view.findViewById(R.id.sticker_horizontal_scroll);
        View stickersSettingsButton = view.findViewById(R.id.stickers_settings_button);
        deleteButton = view.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(deleteClickListener);
        View _add_new_stikers_group = view.findViewById(R.id.add_new_stickers_group);
        starImage = view.findViewById(R.id.sticker_star_image_all);
        ImageView dividerLine = view.findViewById(R.id.divider_line_id);

        // When the feature is off, the add and settings buttons and the divider are hidden and get
        // no click listeners. Bucket tabs are still built from whatever groups the sticker service
        // returns.
        if (AppConstants.stickersFeatureEnabled) {
            _add_new_stikers_group.setVisibility(View.VISIBLE);
            dividerLine.setVisibility(View.VISIBLE);
            _add_new_stikers_group.setOnClickListener(stickersClickListener);

            stickersSettingsButton.setVisibility(View.VISIBLE);
            stickersSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DragNDropListActivity.class);
                    getActivity().startActivity(intent);
                }
            });
        }
        else {
            _add_new_stikers_group.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
            stickersSettingsButton.setVisibility(View.GONE);
        }

        // Rebuilds only when the broadcast carries updateViewAfterDownloadAction as a true boolean
        // extra. forceCheck is false, so a rebuild from here never shows the retry dialog.
        settingsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getBooleanExtra(AppConstants.updateViewAfterDownloadAction, false)){
                    loadStickerGroups(false);
                }
            }
        };

        // Rebuilds on every featured-bucket-complete broadcast, with no extra checked.
        stickerReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                loadStickerGroups(false);
            }
        };

        // Registered on the activity but tied to the view's lifetime: onDestroyView unregisters
        // them, and each new view registers fresh instances.
        getActivity().registerReceiver(stickerReceiver, new IntentFilter(AppConstants.stickerFeaturedBucketCompleteAction));
        getActivity().registerReceiver(settingsReceiver, new IntentFilter(AppConstants.stickerBucketReadyAction));

        downloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without this extra, or with it false, leaves the tabs untouched.
                if(intent.getBooleanExtra("download_complite",false)){
                    loadStickerGroups(false);
                }
            }
        };
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // forceCheck follows the feature flag here, so the redownload prompt is only considered on
        // this first load. The activity must exist by now because setupTabs uses getActivity() and
        // getFragmentManager().
        loadStickerGroups(AppConstants.stickersFeatureEnabled);
    }

    /**
     * These stay null until onCreateView assigns them; onDestroyView checks for null before
     * unregistering.
     */
    private BroadcastReceiver settingsReceiver = null;
    private BroadcastReceiver stickerReceiver = null;
    private BroadcastReceiver downloadReceiver = null;

    /**
     * Reads the groups on ZangiApplication.getMainExecutorService() and rebuilds the tabs on the main
     * thread. The stickerGroups field is written from the background thread.
     */
    private void loadStickerGroups(final boolean forceCheck) {
        new AsyncTask<Void, Void, StickerBucket>() {


            @Override
            protected StickerBucket doInBackground(Void... voids) {

                // A null list skips the redownload search below.
                stickerGroups = EmotionsFragment.getStickerService().getBuckets();
                // Looks for a bucket whose download should be offered again
                if (forceCheck && AppConstants.stickersFeatureEnabled && stickerGroups != null && AppContainer.getInstance().getConnectionService().isConnected()) {
                    // Returns the first bucket, in list order, that meets every condition. It must
                    // not be downloaded or blocked, the download queue must be empty, the prompt
                    // must not yet be recorded as shown, and PhoneScreen.suppressDialogs must be
                    // false. The shown flag is read from the config service, using the preference
                    // service's value as its default.
                    for (int i = 0; i < stickerGroups.size(); i++) {
                        StickerBucket group = stickerGroups.get(i);
                        if (!group.isDownloaded() && !group.isBlocked() && EmotionsFragment.getStickerService().getDownloadQueue().size() == 0 && !BaseScreenFragment.getConfigService().getBoolean(AppConstants.bucketRedownloadShownKey, EmotionsFragment.getPreferenceService().getBoolean(AppConstants.bucketRedownloadShownKey, false)) && !PhoneScreen.suppressDialogs) {
                            return group;
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(StickerBucket pendingGroup) {
                super.onPostExecute(pendingGroup);
                // The dialog only needs a bucket; the tabs are rebuilt below whether or not it
                // appears.
                if(pendingGroup != null) {
                    showRetryDialog(R.string.retry_download_text, pendingGroup);
                }


                setupTabs(stickerGroups);
            }


        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(settingsReceiver != null) {
            getActivity().unregisterReceiver(settingsReceiver);
        }

        if(stickerReceiver != null) {
            getActivity().unregisterReceiver(stickerReceiver);
        }

        if(downloadReceiver != null) {
            getActivity().unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Empties the tab host and the pager's child views and drops the adapter reference, so
     * setupTabs can attach a new adapter.
     */
    private void clearTabs() {
        if (tabHost != null) {
            tabHost.clearAllTabs();
        }
        if(pager != null){
            pager.removeAllViews();
        }
        if (adapter != null) {
            adapter = null;
        }
    }
    private void setupTabs(List<StickerBucket> stickers) {
        try {
            long startTime = System.currentTimeMillis();
            AppLogger.info("CONVERSATION_SETUP_TAB_HOST INIT", "Start ==== " + startTime);
            // A TabHost used outside a TabActivity needs setup() before tabs are added; it runs on
            // every rebuild, before the old tabs are cleared.
            tabHost.setup();
            clearTabs();



            // Fixed tabs use the tags "1" and "2"; bucket tabs use their bucket id as their tag.
            TabHost.TabSpec emotionsTapSpecs=  tabHost.newTabSpec("1");;
            TabHost.TabSpec stickersTapSpecs=  stickersEnabled? tabHost.newTabSpec("2"): null;

            // A new adapter on each rebuild. Pages follow the order tabs are added: 0 is smileys,
            // 1 is recent stickers when enabled, then the buckets.
            adapter = new TabsPagerAdapter(getActivity(), tabHost, pager, getFragmentManager(), stickerScroll);
            pager.setAdapter(adapter);

            RelativeLayout tabIndicator;
            tabIndicator = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_smile, null);
            RelativeLayout tabIndicatorSticker;
            tabIndicatorSticker = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_recent_stikers, null);

            // The pages are actually supplied by adapter.addTab with the fragment class; the
            // intent only fills TabSpec's content slot.
            emotionsTapSpecs.setIndicator(tabIndicator).setContent(new Intent(getActivity(), SmilesFragment.class));
            if(stickersEnabled) {
                stickersTapSpecs.setIndicator(tabIndicatorSticker).setContent(new Intent(getActivity(), RecentStickersFragment.class));
            }



            adapter.addTab(emotionsTapSpecs, SmilesFragment.class, null);

            if(stickersEnabled) {
                adapter.addTab(stickersTapSpecs, RecentStickersFragment.class, null);
            }

            long start = System.currentTimeMillis();
            AppLogger.info("CONVERSATION_SETUP_TAB_HOST LOAD_IMAGES", "Start ==== " + start);
            // Selects the smileys page, the one page where the delete button is meant to show.
            tabHost.setCurrentTab(0);

            // Bucket tabs are posted rather than added here, so they land after both fixed tabs.
            addTabIndicators(stickers);

            AppLogger.info("CONVERSATION_SETUP_TAB_HOST LOAD_IMAGES", "End ==== " + (System.currentTimeMillis() - start));

            // Set, not added, so a repeated setup replaces the listener of the previous one.
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageSelected(int id) {
                    // Only page 0 (smileys) keeps the delete button. With recent stickers enabled,
                    // selecting page 1 or any bucket page hides it.
                    switch (id) {
                        case 0:
                            if (deleteButton.getVisibility() != View.VISIBLE) {
                                deleteButton.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            if (deleteButton.getVisibility() != View.GONE) {
                                deleteButton.setVisibility(View.GONE);
                            }
                            break;
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

            });
            AppLogger.info("CONVERSATION_SETUP_TAB_HOST INIT", "End ==== " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            AppLogger.info("CONVERSATION_SETUP_TAB_HOST INIT", "End ==== " + e.toString());
        }
    }

    /**
     * Requires the host activity to be a ConversationActivity; any other host makes this cast
     * throw.
     */
    private ChatFragment getChatFragment(){
        return ((ConversationActivity)getActivity()).getChatFragment();
    }

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends a single ACTION_DOWN for the delete key to the chat input, which acts as one
            // backspace press at the cursor.
            getChatFragment().messageInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        }
    };

    private View.OnClickListener stickersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Opens the sticker store only when connected and storage permission is granted.
            // Without permission nothing happens here; without a connection the not-connected
            // message is shown.
            if (AppContainer.getInstance().getConnectionService().isConnected()) {
                if (ZangiApplication.haveStoragePermission(getActivity(), true)) {
                    Intent intent = new Intent(getActivity(), StickersTabActivity.class);
                    getActivity().startActivity(intent);
                }
            } else {
                showInfoMessage(R.string.not_connected);
            }


        }
    };

    /**
     * Adds one tab per group that is not hidden and has isNotificationsEnabled. Groups
     * that are blocked or not downloaded get a grayscale icon and a star.
     */
    private void addTabIndicators(List<StickerBucket> stickers){
        // Never reset inside the loop, so once any blocked or undownloaded bucket gets a tab,
        // starImage stays visible for the rest of the pass.
        boolean hasNew = false;
        for (StickerBucket group : stickers) {
            if(!group.isHidden() && group.isNotificationsEnabled()){

                View newMarker;
                RelativeLayout tabIndicator;
                boolean addStar = false;
                tabIndicator = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.tab_indicator_stiker, null);
                ImageView  iconImage = tabIndicator.findViewById(R.id.icon);
                newMarker = tabIndicator.findViewById(R.id.new_sticker_tv);
                ImageView iconStar = tabIndicator.findViewById(R.id.sticker_star_image);
                final long groupId = group.getBucketId();
                // A blocked or undownloaded bucket needs its icon and preview on disk. Any missing
                // file is requested, and if either file is still absent after that, the bucket
                // gets no tab in this pass. A later rebuild can add it.
                if(group.isBlocked() || !group.isDownloaded()){
                    File iconFile = new File(EmotionsFragment.getStickerService().getIconPath(groupId + ""));
                    File previewFile = new File(StoragePaths.stickersDir + group.getBucketId()+ userFolder + "/preview.jpg");
                    if(!iconFile.exists()) {
                        EmotionsFragment.getStickerService().downloadFile(groupId + DeviceUtils.getPathSuffix(getActivity()), "avatar.png", "");
                    }

                    if(!previewFile.exists()) {
                        EmotionsFragment.getStickerService().downloadFile(group.getBucketId() + userFolder, "preview.jpg", "");
                    }
                    if(!iconFile.exists() || !previewFile.exists()) {
                        continue;
                    }
                    hasNew = true;
                    addStar = true;
                    Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());

                    iconImage.setBackgroundResource(0);
                    iconImage.setImageBitmap(bitmap);
                    ColorMatrix matrix = new ColorMatrix();

                    // Shown in grayscale
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    iconImage.setColorFilter(filter);

                }else{
                    // The default bucket uses a bundled drawable. Other buckets decode
                    // other/icon.png from their folder; decodeFile returns null for a missing
                    // file, which leaves the icon blank.
                    if(groupId == AppConstants.defaultStickerBucketId){
                        iconImage.setBackgroundResource(R.drawable.def_sticker_indikator_image);
                    }else{

                        File idfile = new File(StoragePaths.stickersDir + groupId + userFolder +  "/other/icon.png");
                        Bitmap bitmap = BitmapFactory.decodeFile(idfile.getAbsolutePath());
                        iconImage.setBackgroundResource(0);
                        iconImage.setImageBitmap(bitmap);
                    }

                }

                if(addStar) {
                    iconStar.setVisibility(View.VISIBLE);
                } else {
                    iconStar.setVisibility(View.GONE);
                }

                if(hasNew) {
                    starImage.setVisibility(View.VISIBLE);
                } else {
                    starImage.setVisibility(View.GONE);
                }

                // The new marker appears on buckets whose isVisible is false.
                if(group.isVisible()){
                    newMarker.setVisibility(View.GONE);
                }else{
                    newMarker.setVisibility(View.VISIBLE);
                }

                // Checked here to avoid queuing work, and again inside the runnable because it
                // runs later, when the screen may be gone.
                if(isScreenDestroyed() || isDetached()){
                    continue;
                }

                // Posting puts each tab on the main thread after the current setup returns. Posts
                // run in order, so bucket tabs keep the list's order.
                tabHost.post(new Runnable() {
                    @Override
                    public void run() {
                        if(isScreenDestroyed() || isDetached()){
                            return;
                        }
                        final StickersFragment stickersFragment = StickersFragment.newInstance((int)groupId, group);

                        TabHost.TabSpec tabSpec = tabHost.newTabSpec("" + groupId);
                        tabSpec.setIndicator(tabIndicator).setContent(new Intent(getActivity(), stickersFragment.getClass()));
                        adapter.addFragmentTab(tabSpec, stickersFragment);
                    }
                });

            }

        }
    }

  /**
   * Does nothing once the fragment has no activity. The dialog cannot be cancelled, so the user
   * must choose Later or Retry.
   */
  private void showRetryDialog(int id, final StickerBucket pendingGroup) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
            builder.setTitle(R.string.titel_zangi);

            builder.setMessage(id);

            builder.setCancelable(false);

            builder.setPositiveButton(R.string.later_txt,
                    new AlertDialog.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {
                            // Later records the prompt as shown under the key that doInBackground
                            // checks, so no bucket is offered again.
                            BaseScreenFragment.getConfigService().putString(AppConstants.bucketRedownloadShownKey, String.valueOf(true));
                        }
                    });
            builder.setNegativeButton(R.string.retry_btn,
                    new AlertDialog.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, final int id) {

                            // Retry downloads <id>.zip from the folder <id> plus the device path
                            // suffix. The shown key is not written, so a later first load can
                            // offer the prompt again.
                            EmotionsFragment.getStickerService().downloadBucket(pendingGroup.getBucketId() + DeviceUtils.getPathSuffix(getActivity()), pendingGroup.getBucketId() + ".zip", "", pendingGroup.getBucketId(), EmotionsFragment.this.getActivity(),null);

                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            DialogUtils.applyStyle(alertDialog);
        }

    }
}
