/*
 * Starts the camera app as soon as it is created, asking it to write a photo or video to a new
 * file under the app's files directory. It then waits for the result. On success, and only while a
 * chat is open, it opens the gallery activity's caption screen with the file's path, the chat's id
 * and its group flag. Whatever the result, it then finishes itself. sInstance points at the live
 * instance until it is destroyed.
 */
package com.zalrebex.bipmeapp.screens.sms;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.zalrebex.bipmeapp.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryDestination;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.messaging.StoragePaths;
import com.zalrebex.zangi.core.model.sms.Conversation;

import java.io.File;

/**
 * Takes a photo (or, with VIDEO, records a video) with the phone's camera app, then opens the
 * gallery's caption screen to send it to the open chat.
 */
public class TakePhotoActivity extends Activity {

	public static final String VIDEO = "com.zalrebex.bipmeapp.TAKE_VIDEO";
	/**
	 * Set in onCreate and cleared in onDestroy; null when no instance is alive.
	 */
	public static TakePhotoActivity sInstance;

	private File output;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		boolean video = getIntent().getBooleanExtra(VIDEO, false);
		// The millisecond clock keeps each capture's name distinct, and the extension follows the
		// VIDEO extra.
		output = new File(StoragePaths.FILES_DIR, "camera" + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
		Intent capture = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
		startActivityForResult(capture, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Conversation chat = AppComponents.getInstance().getEngine().getMessagingService().getCurrentConversation();
		// A cancelled capture, or no open chat, sends nothing, but the activity still finishes
		// below.
		if (resultCode == RESULT_OK && chat != null) {
			// Read again from the starting intent, so the caption screen gets the same kind of
			// media that onCreate asked the camera for.
			boolean video = getIntent().getBooleanExtra(VIDEO, false);
			startActivity(new Intent(this, ZangiFileGalleryActivity.class)
					.putExtra("DESTINATION_ENUM_KEY", video ? GalleryDestination.ADD_DESCRIPTION_TO_VIDEO : GalleryDestination.ADD_DESCRIPTION_TO_IMAGE)
					.putExtra("DESTINATION_NUMBER_KEY", chat.getConversationJid()).putExtra("IS_FOR_GROUP", chat.isGroup())
					.putExtra("TAKEN_MEDIA_PATH", output.getAbsolutePath()));
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// Clears the reference only if no newer instance has replaced it since.
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}
}
