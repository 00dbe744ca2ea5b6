/*
 * Shows one album's photos as a thumbnail grid and reacts to taps according to the listener's
 * destination type. The photos must be given through setPhotos before the view is created, because
 * the adapter reads them only once. For profile-image destinations, a tap returns the image path;
 * otherwise, a tap toggles the photo in the listener's selection. While the fragment is resumed,
 * it receives item-update events and refreshes the affected thumbnail.
 */
package com.zalrebex.bipmeapp.screens.sms.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.adapter.GalleryImageThumbnailAdapter;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryAction;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryExtra;
import com.zalrebex.bipmeapp.screens.sms.gallery.callbacks.GalleryListener;
import com.zalrebex.bipmeapp.screens.sms.gallery.callbacks.ItemUpdateListener;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.PhotoEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoGalleryFragment extends BaseScreenFragment {

    private GalleryListener selectionListener;
    /**
     * Also used as the screen tag in the constructor.
     */
    private static String logTag = PhotoGalleryFragment.class.getCanonicalName();
    private GalleryImageThumbnailAdapter adapter;
    private ArrayList<PhotoEntry> photos;

    /**
     * The updated PhotoEntry arrives as the type argument, and the adapter refreshes just that
     * item; a video's update is not one of this screen's items.
     */
    private ItemUpdateListener updateListener = new ItemUpdateListener() {
        @Override
        public void onItemUpdated(Object type, boolean enable) {
            if (type instanceof PhotoEntry) {
                adapter.updateItem((PhotoEntry)type);
            }
        }
    };

    public PhotoGalleryFragment() {
        setScreenType(ScreenType.THUMBNAIL_GALLERRY_FRAGMENT);
        setScreenTag(logTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_albums_grid_layout, container,false);
        GridView thumbnailsGrid = view.findViewById(R.id.items_tumbnails_grid);
        // The adapter takes the listener, the activity, the photo list and the grid. The photos
        // and listener must therefore be set before this runs.
        adapter = new GalleryImageThumbnailAdapter(getSelectionListener(), getActivity(), getPhotos(), thumbnailsGrid);
        thumbnailsGrid.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        thumbnailsGrid.setOnItemClickListener(itemClickListener);
        if (getSelectionListener() != null) {
            getSelectionListener().setActionBarTitle(R.string.gallery_activity_title);
            getSelectionListener().setBottomSelectionViewVisibility(true);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so updates arrive only while the screen
        // is in front. A listener must be set by then.
        getSelectionListener().registerUpdateEvent(updateListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        getSelectionListener().unregisterUpdateEvent(updateListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PhotoEntry item = adapter.getItem(position);
            if (getSelectionListener() != null) {
                // The destination type decides whether a tap returns a result or changes the
                // selection.
                switch (getSelectionListener().getDestinationType()) {
                    case SELECT_IMAGE_FOR_PROFILE: {
                        HashMap<GalleryExtra, Object> eventMap = new HashMap<>();
                        // Profile mode sends just this photo's path with SET_RESULT_FOR_PROFILE
                        // and leaves the selection unchanged.
                        eventMap.put(GalleryExtra.IMAGE_PATH, item.path);
                        getSelectionListener().show(GalleryAction.SET_RESULT_FOR_PROFILE, eventMap);
                    } break;
                    default:
                        // Membership is checked against the listener's selected images, so the
                        // selection state is kept by the listener, not by this fragment.
                        if (!getSelectionListener().getSelectedImages().contains(item)) {
                            getSelectionListener().addSelectedImage(item);
                        } else {
                            getSelectionListener().removeSelectedImage(item);
                        }
                        break;
                }
            }
        }
    };

    public void setSelectionListener(GalleryListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public GalleryListener getSelectionListener() {
        return selectionListener;
    }

    /**
     * Must be called before onCreateView. Once the adapter is built, a new list no longer reaches
     * it.
     */
    public void setPhotos(ArrayList<PhotoEntry> photos) {
        this.photos = photos;
    }

    public ArrayList<PhotoEntry> getPhotos() {
        return photos;
    }
}
