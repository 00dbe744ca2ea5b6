/*
 * Hosts the gallery screens used to pick images, videos, documents or audio for a message, or an
 * image for a profile. onCreate reads a GalleryDestination from the intent, finishing if there is
 * none, maps it to a GalleryAction and shows the matching fragment. Fragments call back through
 * GalleryListener. show() swaps fragments tagged by action name, or pops back to one already
 * known. The selection methods keep the picked images and videos in lists capped by
 * getMaxSelectionCount and notify registered ItemUpdateListeners; one of these, registered in
 * onCreate, drives the done button and the counter. A static weak reference lets other code finish
 * the most recently constructed instance.
 */
package com.zalrebex.bipmeapp.screens.sms.gallery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.bipmeapp.AbstractZangiActivity;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.utils.ProgressDialogs;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryAction;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryDestination;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryExtra;
import com.zalrebex.bipmeapp.screens.sms.gallery.callbacks.GalleryListener;
import com.zalrebex.bipmeapp.screens.sms.gallery.callbacks.ItemUpdateListener;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.core.signal.SignalManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ZangiFileGalleryActivity extends AppCompatActivity implements GalleryListener {
    public static final String TAG = "ZangiFileGalleryActivity";

    /**
     * Intent keys read in onCreate. TAKEN_MEDIA_PATH is read only for the ADD_DESCRIPTION_TO_IMAGE
     * and ADD_DESCRIPTION_TO_VIDEO destinations.
     */
    public static final String DESTINATION_NUMBER_KEY = "DESTINATION_NUMBER_KEY";
    public static final String DESTINATION_ENUM_KEY = "DESTINATION_ENUM_KEY";
    public static final String TAKEN_MEDIA_PATH = "TAKEN_MEDIA_PATH";
    public static final String IS_FOR_GROUP = "IS_FOR_GROUP";

    private GalleryDestination mDestinationType;
    private String mDestinationNumber;
    /**
     * Filled from the IS_FOR_GROUP extra, and false when that extra or the whole bundle is absent.
     */
    private boolean isFroGroup = false;

    /**
     * The getters return these live lists, so fragments read and change the same objects the
     * activity holds until a clear method replaces them.
     */
    private List<PhotoEntry> mSelectedImages = new ArrayList<>();
    private List<VideoEntry> mSelectedVideos = new ArrayList<>();
    /**
     * Notified in registration order on every add or remove of an image or a video.
     */
    private List<ItemUpdateListener> selectionChangeListeners = new ArrayList<>();

    private View mBottomSelectionView;

    private TextView mCountTv;
    private TextView mDoneTv;

    private Toast mToast;
    /**
     * Stays false until the first showFragment call, so the first screen never enters the back
     * stack and Back from it leaves the activity.
     */
    private boolean mAddToStack = false;

    /**
     * The constructor overwrites this each time, so it points at the newest instance. It is weak,
     * so it does not keep a finished activity alive.
     */
    private static WeakReference<AppCompatActivity> sInstance;

    public ZangiFileGalleryActivity() {
        sInstance = new WeakReference<>(this);
    }

    /**
     * Does nothing when no instance was constructed, when the last one was destroyed, or when the
     * instance has been garbage-collected.
     */
    public static void finishInstance() {
        if (sInstance != null && sInstance.get() != null) {
            sInstance.get().finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_gllery_activity);

        // On API 21 and above the separate toolbar shadow view is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View shadow = findViewById(R.id.toolbar_shadow);

            if (shadow != null) {
                shadow.setVisibility(View.GONE);
            }
        }

        Intent intent = getIntent();
        GalleryDestination destinationType = null;
        if (intent != null) {
            destinationType = (GalleryDestination) intent.getSerializableExtra(DESTINATION_ENUM_KEY);
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                setDestinationNumber(bundle.getString(DESTINATION_NUMBER_KEY));
                setForGroup(bundle.getBoolean(IS_FOR_GROUP, false));
            }
        }

        // Without a destination there is no screen to show, so the activity closes before any view
        // is wired.
        if (destinationType == null) {
            finish();
            return;
        }

        setDestinationType(destinationType);

        mBottomSelectionView = findViewById(R.id.gallery_selection_view);
        View cancelSelectionButton = findViewById(R.id.cancel_btn);
        mCountTv = findViewById(R.id.count);
        mDoneTv = findViewById(R.id.done_btn);

        setSupportActionBar(findViewById(R.id.toolbar));
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setShowHideAnimationEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        mDoneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is shown and dismissed within one click on the main thread. show()
                // only schedules the fragment transaction. If SEND_FILE is already known to the
                // fragment manager, show() pops back instead of adding a new screen.
                ProgressDialogs.show(ZangiFileGalleryActivity.this, "",
                        ZangiFileGalleryActivity.this.getString(R.string.please_wait), true);
                show(GalleryAction.SEND_FILE, null);
                ProgressDialogs.dismiss();
            }
        });

        if (cancelSelectionButton != null) {
            cancelSelectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Only images are counted, so selecting videos never changes the counter or the done
        // button. With 3 images and 2 videos picked, it reads "3/30".
        registerUpdateEvent(new ItemUpdateListener() {
            @Override
            public void onItemUpdated(Object item, boolean willBeAdded) {
                int count = getSelectedImagesCount();
                onSelectionChangeFunctional(count);
            }
        });
        // Both lists are still empty here, so the counter starts at "0/N" with the done button
        // disabled.
        onSelectionChangeFunctional(getSelectedImagesCount());
        setBottomSelectionViewVisibility(true);

        // SELECT_IMAGE_FOR_PROFILE opens the same folder screen as SELECT_IMAGE. A value without a
        // case leaves fragmentType null, and show() then finishes the activity.
        GalleryAction fragmentType = null;
        switch (getDestinationType()) {
            case SELECT_IMAGE_AND_VIDEO:
                fragmentType = GalleryAction.IMAGE_AND_VIDEO_TABS;
                break;
            case SELECT_IMAGE:
                fragmentType = GalleryAction.IMAGE_FOLDERS;
                break;
            case SELECT_VIDEO:
                fragmentType = GalleryAction.VIDEO_FOLDERS;
                break;
            case SELECT_DOCUMENT:
                fragmentType = GalleryAction.FILES_DOCUMENTS;
                break;
            case SELECT_MEDIA_FILE:
                fragmentType = GalleryAction.FILES_MEDIA;
                break;
            case SELECT_IMAGE_FOR_PROFILE:
                fragmentType = GalleryAction.IMAGE_FOLDERS;
                break;
            // The captured photo is preselected. addSelectedImage fires the counter listener, so
            // it reads 1 when the send screen opens directly.
            case ADD_DESCRIPTION_TO_IMAGE:
                Bundle bundle = getIntent().getExtras();
                String imagePath = null;
                if (bundle != null) {
                    imagePath = bundle.getString(TAKEN_MEDIA_PATH);
                }

                PhotoEntry entry = new PhotoEntry();
                entry.path = imagePath;
                addSelectedImage(entry);
                fragmentType = GalleryAction.SEND_FILE;
                break;
            // The video is preselected. VIDEO_PREVIEW is shown with null data, which makes show()
            // take the first selected video.
            case ADD_DESCRIPTION_TO_VIDEO:
                Bundle videoBundle = getIntent().getExtras();
                String videoPath = null;
                if (videoBundle != null) {
                    videoPath = videoBundle.getString(TAKEN_MEDIA_PATH);
                }

                VideoEntry videoEntry = new VideoEntry(videoPath);
                videoEntry.path = videoPath;

                addSelectedVideo(videoEntry);

                fragmentType = GalleryAction.VIDEO_PREVIEW;
                break;
        }

        show(fragmentType, null);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every context this activity uses is the one returned by setUserConfigs, not the raw base
        // context.
        super.attachBaseContext(AbstractZangiActivity.setUserConfigs(newBase));
    }

    /**
     * The done button is enabled for any count above zero. The text is "count/limit" formatted
     * with the default locale's digits.
     */
    private void onSelectionChangeFunctional(int count) {
        if (count > 0) {
            mDoneTv.setEnabled(true);
        } else {
            mDoneTv.setEnabled(false);
        }
        int zangiMessageCountLimit = getMaxSelectionCount();
        String countTxt = String.format(Locale.getDefault(), "%d/%d", count, zangiMessageCountLimit);
        mCountTv.setText(countTxt);
    }

    @Override
    public GalleryDestination getDestinationType() {
        return mDestinationType;
    }

    public void setDestinationType(GalleryDestination destinationType) {
        this.mDestinationType = destinationType;
    }

    public void setDestinationNumber(String number) {
        this.mDestinationNumber = number;
    }

    @Override
    public boolean isForGroup() {
        return isFroGroup;
    }

    public void setForGroup(boolean forGroup) {
        isFroGroup = forGroup;
    }

    @Override
    public String getDestinationNumber() {
        return this.mDestinationNumber;
    }

    @Override
    public void setActionBarTitle(int resId) {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    public void setActionBarTitle(CharSequence title) {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void setBottomSelectionViewVisibility(boolean visibility) {
        // The document, media-file and profile-image destinations always hide the bar, whatever
        // value is passed. The destination must already be set, because a switch on a null enum
        // throws NullPointerException.
        switch (getDestinationType()) {
            case SELECT_DOCUMENT:
            case SELECT_MEDIA_FILE:
                visibility = false;
                break;
            case SELECT_IMAGE_FOR_PROFILE:
                visibility = false;
                break;
        }
        if (visibility) {
            mBottomSelectionView.setVisibility(View.VISIBLE);
        } else {
            mBottomSelectionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void show(GalleryAction fragmentType, HashMap<GalleryExtra, Object> data) {
        // A null action closes the activity; onCreate relies on this for unmapped destinations.
        if (fragmentType == null) {
            finish();
            return;
        }

        // If a fragment with this tag is known, the back stack is searched for an entry of that
        // name and popped inclusively, which also removes every entry above it. If no entry
        // matches, the stack is popped back to its first entry. For example, with IMAGE_FOLDERS as
        // the unstacked first screen and IMAGE_THUMBNAILS then SEND_FILE stacked above it,
        // show(IMAGE_FOLDERS) pops from "IMAGE_THUMBNAILS" and the folders screen is shown again.
        // The data argument is ignored on this path.
        FragmentManager fm = getSupportFragmentManager();
        // Fragment already shown: pop back to its entry, or to the first one
        if (fm.findFragmentByTag(fragmentType.name()) != null) {
            String nameToPop = null;
            int fragmentCount = fm.getBackStackEntryCount();
            for (int i = 0; i < fragmentCount; i++) {
                FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(i);

                if (fragmentType.name().equals(backStackEntry.getName())) {
                    nameToPop = backStackEntry.getName();
                    break;
                }
            }

            if (nameToPop == null && fragmentCount > 0) {
                nameToPop = fm.getBackStackEntryAt(0).getName();
            }

            fm.popBackStack(nameToPop, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            return;
        }

        switch (fragmentType) {
            case IMAGE_AND_VIDEO_TABS:
                GalleryTabsFragment tabFragment;
                tabFragment = new GalleryTabsFragment();
                tabFragment.setSelectionListener(this);
                showFragment(fragmentType, tabFragment);
                break;
            case IMAGE_FOLDERS:
                AlbumsFragment albumsFragment;
                albumsFragment = new AlbumsFragment();
                albumsFragment.setSelectionListener(this);
                showFragment(fragmentType, albumsFragment);
                setActionBarTitle(R.string.albums_title);
                break;
            case VIDEO_FOLDERS:
                VideoFilesFoldersFragment videoFilesFoldersFragment;
                videoFilesFoldersFragment = new VideoFilesFoldersFragment();
                videoFilesFoldersFragment.setSelectionListener(this);
                showFragment(fragmentType, videoFilesFoldersFragment);
                setActionBarTitle(R.string.albums_title);
                break;
            case IMAGE_THUMBNAILS:
                PhotoGalleryFragment photoGalleryFragment = new PhotoGalleryFragment();
                // IMAGE_THUMBNAILS, VIDEO_THUMBNAILS and SET_RESULT_FOR_PROFILE read from data
                // without a null check, so callers must pass a map holding the matching key.
                ArrayList photoEntries = (ArrayList) data.get(GalleryExtra.PHOTOS);
                photoGalleryFragment.setPhotos(photoEntries);
                photoGalleryFragment.setSelectionListener(this);
                showFragment(fragmentType, photoGalleryFragment);
                break;
            case VIDEO_THUMBNAILS:
                VideoThumbnailsFragment videoThumbnailsFragment;
                videoThumbnailsFragment = new VideoThumbnailsFragment();
                ArrayList videoEntries = (ArrayList) data.get(GalleryExtra.VIDEOS);
                videoThumbnailsFragment.setVideos(videoEntries);
                videoThumbnailsFragment.setSelectionListener(this);
                showFragment(fragmentType, videoThumbnailsFragment);
                break;
            case FILES_DOCUMENTS:
                DocumentFilesFragment documentFilesFragment;
                documentFilesFragment = new DocumentFilesFragment();
                documentFilesFragment.setSelectionListener(this);
                showFragment(fragmentType, documentFilesFragment);
                break;
            case FILES_MEDIA:
                AudioFileFragment audioFileFragment;
                audioFileFragment = new AudioFileFragment();
                audioFileFragment.setSelectionListener(this);
                showFragment(fragmentType, audioFileFragment);
                break;
            case SEND_FILE:
                ImageFileSendFragment imageFileSendFragment = new ImageFileSendFragment();
                imageFileSendFragment.setSelectionListener(this);
                showFragment(fragmentType, imageFileSendFragment);
                break;
            case VIDEO_PREVIEW:
                VideoPreviewFragment videoPreviewFragment = new VideoPreviewFragment();
                if (data != null) {
                    VideoEntry videoEntry = (VideoEntry) data.get(GalleryExtra.VIDEO_ITEM);
                    videoPreviewFragment.setVideoEntry(videoEntry);
                } else {
                    // With no data, at least one video must already be selected, or get(0) throws.
                    videoPreviewFragment.setVideoEntry(getSelectedVideos().get(0));
                }

                videoPreviewFragment.setSelectionListener(this);
                showFragment(fragmentType, videoPreviewFragment);
                break;
            case SET_RESULT_FOR_PROFILE:
                // The chosen path is returned both as an extra and as the result Uri with
                // RESULT_OK, and the activity then closes.
                String imagePath = (String) data.get(GalleryExtra.IMAGE_PATH);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("com.zalrebex.bipmeapp.PHOTO_URI", imagePath);
                returnIntent.setData(Uri.parse(imagePath));
                setResult(RESULT_OK, returnIntent);
                finish();
                break;

        }
    }

    /**
     * Replaces whatever is in the holder, tagged with the action name so that show() can find it
     * later. commitAllowingStateLoss lets the commit go through even after state has been saved,
     * but such a change can be lost if the activity is recreated.
     */
    private void showFragment(GalleryAction fragmentType, Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_holder, fragment, fragmentType.name());

        if (mAddToStack) {
            transaction.addToBackStack(fragmentType.name());
        }
        // The flag is set after the check, so only the first fragment shown skips the back stack.
        mAddToStack = true;
        transaction.commitAllowingStateLoss();
    }

    /**
     * Popping the first stacked entry inclusively empties the back stack and brings back the
     * unstacked first screen. It does nothing if the stack is empty.
     */
    public void goBackFirstScreen() {
        FragmentManager fm = getSupportFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void back() {
        onBackPressed();
    }

    /**
     * The limit is checked against the current size before adding. When it is reached, an alert
     * naming the limit is shown and false is returned. An entry equal to one already selected is
     * appended again.
     */
    @Override
    public boolean addSelectedImage(PhotoEntry imageEntry) {
        boolean added = false;
        if (canAddFile(getSelectedImages())) {
            added = mSelectedImages.add(imageEntry);
            for (ItemUpdateListener listener : selectionChangeListeners) {
                listener.onItemUpdated(imageEntry, true);
            }
        } else {
            showCustomAlert(String.format(Locale.getDefault(), getString(R.string.gallery_selected_items_limit), getMaxSelectionCount()));
        }
        return added;
    }

    @Override
    public void removeSelectedImage(PhotoEntry imageEntry) {
        // Removes the first equal entry if there is one. Listeners are notified even when nothing
        // was removed.
        mSelectedImages.remove(imageEntry);
        for (ItemUpdateListener listener : selectionChangeListeners) {
            listener.onItemUpdated(imageEntry, false);
        }
    }

    /**
     * Videos have their own cap, separate from images. In multi-selection mode up to 30 images and
     * 30 videos can be held together.
     */
    public boolean addSelectedVideo(VideoEntry videoEntry) {
        boolean added = false;
        if (canAddFile(getSelectedVideos())) {
            added = mSelectedVideos.add(videoEntry);
            for (ItemUpdateListener listener : selectionChangeListeners) {
                listener.onItemUpdated(videoEntry, true);
            }
        } else {
            showCustomAlert(String.format(Locale.getDefault(), getString(R.string.gallery_selected_items_limit), getMaxSelectionCount()));
        }
        return added;
    }

    public void removeSelectedVideo(VideoEntry videoEntry) {
        mSelectedVideos.remove(videoEntry);
        for (ItemUpdateListener listener : selectionChangeListeners) {
            listener.onItemUpdated(videoEntry, false);
        }
    }

    /**
     * Returns true only while the list is below the cap. With a cap of 1, an empty list gives true
     * and a list of one gives false.
     */
    private boolean canAddFile(List<?> list) {
        int zangiMessageCountLimit = getMaxSelectionCount();
        return list.size() < zangiMessageCountLimit;
    }

    /**
     * Any earlier alert is cancelled first, so rapid rejections replace each other instead of
     * queuing.
     */
    public void showCustomAlert(String text) {
        if (mToast != null) {
            mToast.cancel();
        }

        View toastRoot = LayoutInflater.from(this).inflate(R.layout.toast_layout, null);
        TextView messageTv = toastRoot.findViewById(R.id.toast_layout_text);
        messageTv.setText(text);
        mToast = new Toast(this);
        mToast.setView(toastRoot);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
    }

    @Override
    public int getMaxSelectionCount() {
        // 1 in single-selection mode, otherwise 30. This value is used both as the cap and as the
        // denominator in the counter.
        return SignalManager.isSingleSelectionMode() ? 1 : 30;
    }

    @Override
    public void registerUpdateEvent(ItemUpdateListener listener) {
        // The same listener registered twice is notified twice per change.
        selectionChangeListeners.add(listener);
    }

    @Override
    public void unregisterUpdateEvent(ItemUpdateListener listener) {
        selectionChangeListeners.remove(listener);
    }

    @Override
    public List<PhotoEntry> getSelectedImages() {
        return mSelectedImages;
    }

    public List<VideoEntry> getSelectedVideos() {
        return mSelectedVideos;
    }

    public int getSelectedVideosCount() {
        return mSelectedVideos.size();
    }

    @Override
    public int getSelectedImagesCount() {
        return mSelectedImages.size();
    }

    public int getAllSelectedItemsCount() {
        return getSelectedImagesCount() + getSelectedVideosCount();
    }

    /**
     * A new list is assigned, so any list already returned by getSelectedImages keeps its old
     * contents. No listener is notified, so the counter is not refreshed.
     */
    public void clearSelectedImages() {
        mSelectedImages = new ArrayList<>();
    }

    public void clearSelectedVideos() {
        mSelectedVideos = new ArrayList<>();
    }

    public void clearAllSelectedItems() {
        clearSelectedImages();
        clearSelectedVideos();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow acts exactly like the Back key.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared reference becomes null, so finishInstance does nothing until another instance
        // is constructed.
        sInstance = null;
    }
}
