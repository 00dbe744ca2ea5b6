/*
 * RecyclerView adapter for the chat media strip, with separate layouts for photos and videos and
 * tap-to-select rules. Items come in through setItems, and the selection is kept in selectedItems,
 * which getSelectedItems returns directly. Each tap goes through selectItem or deselectItem, then
 * notifies the SelectionListener and flips that row's check icon. selectItem allows at most 30
 * entries, or 1 when SignalManager reports single-media mode, and allows a video only as the sole
 * selected entry.
 */
package com.zalrebex.bipmeapp.screens.sms.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.bipmeapp.screens.thumbnails.ImageThumbnailLoader;
import com.zalrebex.bipmeapp.screens.thumbnails.VideoThumbnailLoader;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.util.DeviceUtils;
import com.zalrebex.zangi.core.util.MediaEntry;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Extends the image holder, so onBindViewHolder can cast every holder to ImageViewHolder and
     * reach the thumbnail and check icon.
     */
    private class VideoViewHolder extends ImageViewHolder {

        private TextView durationText;

        VideoViewHolder(View itemView) {
            super(itemView);
            durationText = itemView.findViewById(R.id.video_duration_tv);
        }
    }

    /**
     * Result of selectItem. ADDED_UNSUCCESSFUL is returned when the list's add returns false.
     */
    private enum AddResult {MAX_COUNT_LIMIT, VIDEO_WITH_PHOTO_LIMIT, ADDED_SUCCESSFUL, ADDED_UNSUCCESSFUL}

    private class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private ImageView selectedIcon;

        ImageViewHolder(View itemView) {
            super(itemView);
            setImageView(itemView.findViewById(R.id.image_view));
            setSelectedIcon(itemView.findViewById(R.id.selected_icon));
        }

        public ImageView getImageView() {
            return imageView;
        }

        public void setImageView(ImageView imageView) {
            this.imageView = imageView;
        }

        public ImageView getSelectedIcon() {
            return selectedIcon;
        }

        public void setSelectedIcon(ImageView selectedIcon) {
            this.selectedIcon = selectedIcon;
        }
    }

    /**
     * Final fields with constant initializers, so they can serve as case labels in
     * onCreateViewHolder and onBindViewHolder.
     */
    private final int viewTypePhoto = 0;
    private final int viewTypeVideo = 1;
    private List<MediaEntry> items = new ArrayList<>();
    /**
     * The same list object is handed out by getSelectedItems and to the listener, so callers see
     * later changes. contains and remove rely on MediaEntry's equality.
     */
    private List<MediaEntry> selectedItems = new ArrayList<>();
    private ImageThumbnailLoader photoLoader;
    private VideoThumbnailLoader videoLoader;
    private ChatGalleryFragment.SelectionListener listener;

    public GalleryAdapter(Context context, ChatGalleryFragment.SelectionListener listener) {
        photoLoader = new ImageThumbnailLoader(context);
        videoLoader = new VideoThumbnailLoader(context);
        this.listener = listener;
    }

    private ChatGalleryFragment.SelectionListener getListener() {
        return listener;
    }

    /**
     * Replaces the item list by reference and redraws. Entries already selected stay selected.
     */
    public void setItems(List<MediaEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<MediaEntry> getSelectedItems() {
        return selectedItems;
    }

    public void clearSelection() {
        selectedItems.clear();
        // The listener receives the now-empty list, and the full redraw hides every check icon.
        getListener().onSelectionChanged(selectedItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry type other than PHOTO_ENTRY or VIDEO_ENTRY falls back to the photo layout.
        int resultViewType = viewTypePhoto;
        MediaEntry entry = items.get(position);
        switch (entry.getType()) {
            case PHOTO_ENTRY:
                resultViewType = viewTypePhoto;
                break;
            case VIDEO_ENTRY:
                resultViewType = viewTypeVideo;
                break;
        }
        return resultViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case viewTypePhoto:
                holder = new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_gallery_adapter_item, parent, false));
                break;
            case viewTypeVideo:
                holder = new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_gallery_adapter_video_item, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MediaEntry entry = items.get(position);
        // Valid for both view types, because VideoViewHolder is an ImageViewHolder.
        ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
        switch (holder.getItemViewType()) {
            case viewTypePhoto:
                photoLoader.loadThumbnail(entry, imageViewHolder.getImageView(), R.drawable.def_imade_tumb);
                break;
            case viewTypeVideo:
                videoLoader.loadThumbnail(entry, imageViewHolder.getImageView(), R.drawable.def_imade_tumb);
                VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
                // Only video rows reach this line, so the entry is cast to VideoEntry to read its
                // duration.
                videoViewHolder.durationText.setText(DeviceUtils.formatDuration(((VideoEntry)entry).getDuration()));
                break;
        }
        // Captured for the icon state at bind time. The click handler checks the list again,
        // because the selection can change after binding.
        final boolean isSelected = selectedItems.contains(entry);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean resultSelectionState;
                if (selectedItems.contains(entry)) {
                    // After a deselect, the icon hides only if the entry was actually removed.
                    resultSelectionState = !GalleryAdapter.this.deselectItem(entry);
                } else {
                    AddResult result = GalleryAdapter.this.selectItem(entry);
                    switch (result) {
                        case ADDED_SUCCESSFUL:
                            resultSelectionState = true;
                            break;
                        // A full selection is refused without any message. Only the video/photo
                        // conflict shows a toast.
                        case MAX_COUNT_LIMIT:
                            resultSelectionState = false;
                            break;
                        case VIDEO_WITH_PHOTO_LIMIT:
                            BaseScreenFragment.showToast(ZangiApplication.getContext(), R.string.gallery_image_or_video_limit);
                            resultSelectionState = false;
                            break;
                        default:
                            resultSelectionState = false;
                            break;
                    }
                }
                if (GalleryAdapter.this.getListener() != null) {
                    GalleryAdapter.this.getListener().onSelectionChanged(selectedItems);
                }
                // Updates only this row's icon instead of rebinding the whole list.
                imageViewHolder.getSelectedIcon().setVisibility(resultSelectionState ? ImageView.VISIBLE : ImageView.GONE);
            }
        });
        // Set on every bind, because recycled holders keep the visibility left by their previous
        // item.
        imageViewHolder.getSelectedIcon().setVisibility(isSelected ? ImageView.VISIBLE : ImageView.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private boolean deselectItem(MediaEntry entry) {
        return selectedItems.remove(entry);
    }

    private AddResult selectItem(MediaEntry entry) {
        int countLimitSettings = SignalManager.isSingleMediaSelection() ? 1 : 30;
        // For example, with the limit at 30 and 30 entries selected, a 31st tap returns
        // MAX_COUNT_LIMIT. In single-media mode, the second tap is refused.
        if (selectedItems.size() < countLimitSettings) {
            //media limitation(image and video can not added similtaneusly)
            for (MediaEntry selectedEntry : selectedItems) {
                // Once a video is selected, nothing else can be added: with [video] selected,
                // tapping a photo returns VIDEO_WITH_PHOTO_LIMIT.
                if (selectedEntry.getType() == MediaType.VIDEO_ENTRY) {
                    return AddResult.VIDEO_WITH_PHOTO_LIMIT;
                }
            }
            //video limitation(only one can select video)
            if (entry.getType() == MediaType.VIDEO_ENTRY && selectedItems.size() > 0) {
                // A video can join only an empty selection: with [photo, photo] selected, tapping
                // a video is refused.
                return AddResult.VIDEO_WITH_PHOTO_LIMIT;
            } else {
                return selectedItems.add(entry) ? AddResult.ADDED_SUCCESSFUL : AddResult.ADDED_UNSUCCESSFUL;
            }
        } else {
            return AddResult.MAX_COUNT_LIMIT;
        }
    }

}
