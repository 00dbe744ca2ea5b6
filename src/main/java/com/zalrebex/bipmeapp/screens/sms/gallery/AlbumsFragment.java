/*
 * Shows the device's photo albums in a grid and opens an album's photos when one is tapped. Albums
 * are read from GalleryMediaProvider on a background thread, stored in the albums field, and
 * handed to a GalleryFoldersAdapter on the UI thread. A tap looks up the same albums list by
 * position and passes that album's photos to the GalleryListener as an IMAGE_THUMBNAILS request.
 * The listener has to be set before the view is created, or taps and the bottom selection view are
 * ignored.
 */
package com.zalrebex.bipmeapp.screens.sms.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.adapter.GalleryFoldersAdapter;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryAction;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryExtra;
import com.zalrebex.bipmeapp.screens.sms.gallery.callbacks.AlbumDisplay;
import com.zalrebex.bipmeapp.screens.sms.gallery.callbacks.GalleryListener;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.PhotoEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumsFragment extends BaseScreenFragment {

    private GalleryListener selectionListener;
    private GridView gridView;
    private static final String logTag = AlbumsFragment.class.getCanonicalName();
    private GalleryFoldersAdapter adapter;
    /**
     * Empty until the loader thread replaces it, so the grid has no items before then. Click
     * positions index this list.
     */
    private ArrayList<AlbumEntry> albums = new ArrayList<>();

	public AlbumsFragment() {
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_folders_fragment_layout, null);
        gridView = view.findViewById(R.id.media_grid);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getSelectionListener()!=null) {
                    // Works because the adapter was built from this same albums list, so grid
                    // position N is album N.
                    ArrayList<PhotoEntry> selectedImages = albums.get(position).photos;
                    HashMap<GalleryExtra, Object> eventMap = new HashMap<>();
                    eventMap.put(GalleryExtra.PHOTOS, selectedImages);
                    getSelectionListener().show(GalleryAction.IMAGE_THUMBNAILS, eventMap);
                }
            }
        });
        if (getSelectionListener() != null) {
            getSelectionListener().setBottomSelectionViewVisibility(true);
        }
        // Loading starts only after the click listener is attached, so the first albums shown can
        // already be tapped.
        loadAlbums();
        return view;
    }

    public void loadAlbums() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AlbumDisplay imageManager = GalleryMediaProvider.getInstance();
                // Runs on the worker thread. The field is reassigned here, and the UI-thread
                // runnable below reads it.
                albums = imageManager.getAlbums();
                // the fragment may have been detached while the albums were loading
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the runnable runs later on the UI thread, and the
                        // fragment can detach after the first check.
                        if (getActivity() == null) {
                            return;
                        }
                        adapter = new GalleryFoldersAdapter(getActivity(), albums);
                        gridView.setAdapter(adapter);
                    }
                });
            }
        });
        thread.start();
    }

    public void setSelectionListener(GalleryListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public GalleryListener getSelectionListener() {
        return selectionListener;
    }
}
