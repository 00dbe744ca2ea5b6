/*
 * Lists the device's audio tracks that the media store flags as music, and sends a tapped track as
 * a document message to the current conversation. Loading runs on a new background thread. That
 * thread posts to a main-thread handler to show a cancelable loading dialog, queries the media
 * store, then posts again to build the adapter and dismiss the dialog. A tap checks the size
 * limit, builds a ZangiFileInfo whose name is split at the last dot, serializes it to JSON with
 * Jackson and passes it as extra data to the messaging service. The host GalleryListener must be
 * set before the view is created, or the title and bottom-bar settings are skipped.
 */
package com.zalrebex.bipmeapp.screens.sms.gallery;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.adapter.AudioFileListAdapter;
import com.zalrebex.bipmeapp.model.AudioFileItem;
import com.zalrebex.bipmeapp.utils.ProgressDialogs;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.screens.sms.gallery.callbacks.GalleryListener;
import com.zalrebex.zangi.core.messaging.MessagingService;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppLogger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class AudioFileFragment extends BaseScreenFragment {
    private static final String TAG = AudioFileFragment.class.getCanonicalName();
    private ListView listView;
    private AudioFileListAdapter adapter;
    private GalleryListener host;
    
    /**
     * Cancelling the loading dialog only hides it. The loading thread keeps running and still
     * posts its result to the list.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            hideProgressDialog();
        }
    };
    
    /**
     * Bound to the main looper, so the background loading thread can hand dialog and view work
     * back to the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.audio_file_list_fragment, null);
        listView = v.findViewById(R.id.audio_file_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> audioFileItemAdapterView, View view, int i, long l) {
                // The adapter is assigned only after loading finishes. Before that the list has no
                // rows, so this handler cannot fire with a null adapter.
                AudioFileItem audioItem = adapter.getItem(i);
                // The size comes from the media store as a string. Long.valueOf throws
                // NumberFormatException if it is null or not numeric.
                Long size = Long.valueOf(audioItem.getSize());
                // The limit is 200 × 1024 × 1024 = 209,715,200 bytes, and the l suffixes keep the
                // product in long arithmetic. A file of exactly that size is rejected too, because
                // the test is >=.
                if (size >= 200l * 1024l * 1024l) {
                    showToast("File is too big");
                    return;
                } else {
                    sendAudioFile(audioItem);
                }
                hideProgressDialog();
            }
        });
        // The query is repeated each time the view is created, for example when this screen is
        // returned to from the back stack.
        loadAudioFiles();

        if (getSelectionListener() != null) {
            getSelectionListener().setActionBarTitle(R.string.audio_title);
            getSelectionListener().setBottomSelectionViewVisibility(false);
        }

        return v;
    }

    private void loadAudioFiles() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The dialog is posted rather than shown directly, because this code runs off the
                // main thread. It may appear only after the query has already started.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        ProgressDialogs.show(getActivity(), "", "Loading...", true, true, cancelListener);
                    }
                });
                // The order of the columns is fixed by the getString indices 0 to 6 below.
                // Reordering this array changes which field each value lands in.
                String[] projection = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.SIZE
                };
                // Only rows whose IS_MUSIC column is non-zero are returned. With no sort order
                // given, the rows come in the provider's default order.
                Cursor cursor = getActivity().managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
                final List<AudioFileItem> items = new ArrayList<AudioFileItem>();
                while (cursor.moveToNext()) {
                    AudioFileItem item = new AudioFileItem();
                    item.setId(cursor.getString(0));
                    item.setArtist(cursor.getString(1));
                    item.setTitle(cursor.getString(2));
                    item.setPath(cursor.getString(3));
                    item.setDisplayName(cursor.getString(4));
                    item.setDuration(cursor.getString(5));
                    item.setSize(cursor.getString(6));
                    items.add(item);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have been left while the files were queried.
                        if (getActivity() == null) {
                            return;
                        }
                        // Each load builds a new adapter over a fresh list and replaces any
                        // earlier adapter.
                        adapter = new AudioFileListAdapter(getActivity(), items);
                        listView.setAdapter(adapter);
                        ProgressDialogs.dismiss();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Nothing is sent if serialization fails or there is no current conversation; each case is
     * logged and the method returns. The JSON form of the file info goes to createDocumentMessage
     * as its additional data.
     */
    private void sendAudioFile(AudioFileItem file) {
        ZangiFileInfo fileInfo = buildFileInfo(file);
        Conversation conversation = getMessagingService().getCurrentConversation();
        String additional = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            additional = mapper.writeValueAsString(fileInfo);
        } catch (JsonProcessingException e) {
            AppLogger.error(TAG, "cant serialize fileInfo !!!!");
            e.printStackTrace();
            return;
        }
        if (conversation == null) {
            AppLogger.error(TAG, "chatData is null !!!!!!!!!!!!!!!!!");
            return;
        }
        ZangiMessage resultmessage = MessagingService.createDocumentMessage(fileInfo.getFilePath(), fileInfo.getFullFileName(), conversation.getConversationJid(), conversation.isGroup(), additional);
        getMessagingService().sendFile(resultmessage);
    }

    /**
     * Splits the display name at its last dot. "song.remix.mp3" gives name "song.remix" and type
     * "mp3"; "track." gives "track" and an empty type. A name with no dot, or one whose only dot
     * is at index 0 such as ".hidden", is kept whole with an empty type.
     */
    private ZangiFileInfo buildFileInfo(AudioFileItem file) {
        ZangiFileInfo result = new ZangiFileInfo();

        String fullFileName = file.getDisplayName();
        int dotIndex = fullFileName.lastIndexOf(".");
        if (dotIndex > 0) {
            String name = fullFileName.substring(0, dotIndex);
            String ext = fullFileName.substring(dotIndex + 1);
            result.setFileName(name);
            result.setFilePath(file.getPath());
            result.setFileSize(Long.valueOf(file.getSize()));
            result.setFileType(ext);
        } else {
            result.setFileName(fullFileName);
            result.setFilePath(file.getPath());
            result.setFileSize(Long.valueOf(file.getSize()));
            result.setFileType("");
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The host is set by the gallery activity before the fragment is shown, and this fragment
     * reads it in onCreateView.
     */
    public GalleryListener getSelectionListener() {
        return host;
    }

    public void setSelectionListener(GalleryListener host) {
        this.host = host;
    }
}
