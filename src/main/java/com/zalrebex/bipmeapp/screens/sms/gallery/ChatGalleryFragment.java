/*
 * Shows a horizontal strip of the device's photos and videos inside a chat and tracks which ones
 * the user has selected. The selection lives in GalleryAdapter; this fragment exposes it through
 * MediaSelection and forwards changes to a SelectionListener. Media entries are read on a
 * background thread and given to the adapter on the UI thread. The floating button opens the full
 * image-and-video picker for the current conversation. setSelectionListener must be called before
 * onCreateView, because the adapter captures the listener only once, when it is built.
 */
package com.zalrebex.bipmeapp.screens.sms.gallery;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.listeners.MediaSelection;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryDestination;
import com.zalrebex.bipmeapp.screens.sms.gallery.callbacks.AlbumDisplay;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.MediaEntry;

import java.util.List;

public class ChatGalleryFragment extends BaseScreenFragment implements MediaSelection {

    private final String logTag = ChatGalleryFragment.class.getCanonicalName();

    private GalleryAdapter adapter;

    /**
     * Called with the adapter's own selected list, so every call passes the same live list object.
     */
    public interface SelectionListener {
        void onSelectionChanged(List<MediaEntry> selectedImages);
    }

    public ChatGalleryFragment() {
    }

    @Override
    public void clearSelection() {
        // The adapter exists only after onCreateView, so these MediaSelection methods are meant
        // for use once the view has been created.
        adapter.clearSelection();
    }

    @Override
    public List<MediaEntry> getSelectedEntries() {
        return adapter.getSelectedItems();
    }

    @Override
    public int getSelectedCount() {
        return adapter.getSelectedItems().size();
    }

    private SelectionListener  selectionListener;

    private SelectionListener getSelectionListener() {
        return selectionListener;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_gallery_fragment, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        FloatingActionButton floatingActionButton = view.findViewById(R.id.floating_action_btn);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Passes the current conversation's JID and group flag under string keys that the
                // destination screen reads.
                bundle.putString("DESTINATION_NUMBER_KEY", AppComponents.getInstance().getConversationManager().getCurrentConversation().getConversationJid());
                bundle.putBoolean("IS_FOR_GROUP", AppComponents.getInstance().getConversationManager().getCurrentConversation().isGroup());
                BaseScreenFragment.getNavigator().openScreen(getActivity(), GalleryDestination.SELECT_IMAGE_AND_VIDEO, bundle);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // Reads the listener at this moment. A listener set later never reaches the adapter.
        adapter = new GalleryAdapter(getContext(), getSelectionListener());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        loadGalleryItems();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment drops the selection, and the adapter's clearSelection also tells the
        // listener that the list is now empty.
        if (hidden) {
            clearSelection();
        }
    }

    public void loadGalleryItems() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AlbumDisplay manager = GalleryMediaProvider.getInstance();
                // The media query runs off the main thread, because it can be slow.
                final List<MediaEntry> items = manager.getMediaEntries();
                // If the fragment has detached by the time the query finishes, the results are
                // dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Runs on the UI thread because setItems notifies the
                                // RecyclerView. Any exception is logged, not thrown.
                                adapter.setItems(items);
                            } catch (Exception e) {
                                AppLogger.error(logTag, "Exception = " + e.toString());
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }
}
