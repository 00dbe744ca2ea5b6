/*
 * Lists document files found on external storage and sends the one the user taps as a document
 * message in the current conversation. loadDocuments shows a cancelable progress dialog, scans
 * storage on a worker thread, and posts the results to the main-thread handler, which fills the
 * list and dismisses the dialog. The scan descends recursively from the storage root and keeps
 * files whose names end in a supported extension. Tapping a file under the size limit serializes
 * its info to JSON, sends it, and closes the screen. Cancelling the dialog also closes the screen.
 */
package com.zalrebex.bipmeapp.screens.sms.gallery;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.adapter.DocumentListAdapter;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.screens.sms.gallery.callbacks.GalleryListener;
import com.zalrebex.bipmeapp.utils.ProgressDialogs;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.messaging.MessagingService;
import com.zalrebex.zangi.core.util.AppLogger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;

public class DocumentFilesFragment extends BaseScreenFragment {

    private ListView listView;
    private DocumentListAdapter adapter;
    private static final  String logTag = DocumentFilesFragment.class.getCanonicalName();

    /**
     * The root path carries a trailing slash and is computed when the fragment is constructed.
     */
    final String rootPath = Environment.getExternalStorageDirectory().getPath()+"/";
	/**
	 * Each scanDocuments call starts a new list and adds to it.
	 */
	private ArrayList<ZangiFileInfo> files = new ArrayList<ZangiFileInfo>();
	/**
	 * Matched with String.endsWith, which is case-sensitive, so "REPORT.PDF" is not listed, while
	 * "report.pdf" is.
	 */
	private String[] supportedExtensions = {".docx",".doc",".rtf",".pdf",".csv",".txt", ".pptx", ".ppt", ".xls", ".xlsx"};

    private GalleryListener selectionListener;

    public void setSelectionListener(GalleryListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public GalleryListener getSelectionListener() {
        return selectionListener;
    }

    /**
     * Bound to the main looper, so runnables posted from the scanning thread run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public DocumentFilesFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.block_contact_list_fragment, null);
        listView = view.findViewById(R.id.blocked_contact_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The limit is 200 * 1024 * 1024 = 209715200 bytes. A file of exactly that size is
                // refused, while one of 209715199 bytes is sent.
                ZangiFileInfo info = adapter.getItem(position);
                // 200 MB sending limit
                if (info.getFileSize() >= 209715200L) {
                    showInfoMessage("File is too big");
                } else {
                    sendFileMessage(info);
                    // The screen closes after a send attempt even when no message went out, for
                    // example when there is no current conversation.
                    closeScreen();
                }
            }
        });
        loadDocuments();
        if (getSelectionListener() != null) {
            getSelectionListener().setActionBarTitle(R.string.file_title);
            getSelectionListener().setBottomSelectionViewVisibility(false);
        }
	return view;
}

    /**
     * Cancelling the loading dialog leaves the screen instead of showing a partial list.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            closeScreen();
        }
    };

    public void loadDocuments() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Posted to the main handler because a dialog cannot be shown from the worker
                // thread. The dialog is cancelable and uses cancelListener.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogs.show(getActivity(), "", "Loading...", true, true, cancelListener);
                    }
                });
                // A full recursive storage walk, run on the worker thread so the UI stays
                // responsive.
                final ArrayList<ZangiFileInfo> documents = scanDocuments();
                if (getActivity() != null && DocumentFilesFragment.this != null) {
                    // The list and adapter are touched only from the posted runnable on the UI
                    // thread. Each load replaces the adapter.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter = new DocumentListAdapter(getActivity(), documents);
                            listView.setAdapter(adapter);
                            ProgressDialogs.dismiss();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    private void sendFileMessage(ZangiFileInfo fileInfo) {
        Conversation conversation = getConversationService().getCurrentConversation();

        // The file info travels inside the message as JSON. If serialization fails, the method
        // logs and returns without sending.
        ObjectMapper objectMapper = new ObjectMapper();
        String fileInfoJson;
        try {
            fileInfoJson = objectMapper.writeValueAsString(fileInfo);
        } catch (JsonProcessingException e) {
            AppLogger.error(logTag, "cant serialize fileInfo !!!!");
            e.printStackTrace();
            return;
        }

        // With no current conversation, nothing is sent and only an error is logged.
        if (conversation == null) {
            AppLogger.error(logTag, "chatData is null !!!!!!!!!!!!!!!!!");
        } else {
            // Built from the file's path, its full name, the conversation JID, the group flag and
            // the serialized info.
            ZangiMessage message = MessagingService.createDocumentMessage(fileInfo.getFilePath(), fileInfo.getFullFileName(), conversation.getConversationJid(), conversation.isGroup(), fileInfoJson);
            getMessagingService().sendFile(message);
        }
    }

    /**
     * Dot-directories are skipped only at the top level. scanDirectory descends into hidden
     * folders deeper down. Returns a new files list on each scan.
     */
    public ArrayList<ZangiFileInfo> scanDocuments() {
		// Replaces the files field, so results from an earlier scan never carry over.
		files = new ArrayList<ZangiFileInfo>();
		System.out.println(rootPath);
		if (rootPath != null) {
			File rootDir = new File(rootPath);
			File[] listFile = rootDir.listFiles();
			// listFiles returns null for a directory that cannot be read, so a missing or
			// unreadable root yields an empty list.
			if (listFile != null && listFile.length > 0) {
				for (File file : listFile) {
					System.out.println(file.getAbsolutePath());
					if (file.isDirectory()) {
						if (!file.getName().startsWith(".")) {
							scanDirectory(file);
						}
					} else {
						// Files lying directly in the root are checked as well, not only those in
						// subfolders.
						collectIfSupported(file);
					}
				}
			}
		}

		return files;
	}

	private void scanDirectory(File rootDir) {
		if (rootDir != null) {
			// Unreadable subdirectories give null and are skipped. Every other subdirectory is
			// walked recursively, to any depth.
			File[] listFile = rootDir.listFiles();
			if (listFile != null && listFile.length > 0) {
				for (File file : listFile) {
					if (file.isDirectory()) {
						scanDirectory(file);
					} else {
						collectIfSupported(file);
					}
				}
			}
		}
	}

	private void collectIfSupported(File file) {
		// Stops at the first extension that matches, so each file is added at most once.
		for (String supportedExtension : supportedExtensions) {
			if (file.getName().endsWith(supportedExtension)) {
                ZangiFileInfo fileInfo = new ZangiFileInfo();
                String name = file.getName();
                // Splits at the last dot, so "report.final.pdf" becomes name "report.final" and
                // type "pdf". A name such as ".pdf" has its dot at index 0 and takes the else
                // branch: name ".pdf", empty type.
                int lastPointPosition = name.lastIndexOf(".");
                if (lastPointPosition > 0) {
                    String fileName = name.substring(0, lastPointPosition);
                    String extension = name.substring(lastPointPosition + 1);
                    fileInfo.setFileName(fileName);
                    fileInfo.setFilePath(file.getPath());
                    fileInfo.setFileSize(file.length());
                    fileInfo.setFileType(extension);
                } else {
                    fileInfo.setFileName(name);
                    fileInfo.setFilePath(file.getPath());
                    fileInfo.setFileSize(file.length());
                    fileInfo.setFileType("");
                }
				files.add(fileInfo);
				break;
			}
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
