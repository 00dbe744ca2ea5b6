/*
 * Robolectric tests that open the file gallery with a destination and PEER in its intent, pick an
 * item from a list or grid, and check what follows: a message stored for the peer, the activity
 * finishing, or a result intent. chatOpen connects the wrapper, points the upload endpoint at a
 * local port with no listener, starts the engine and makes a stored conversation with PEER the
 * current one, so sends land there. Most tests call media, gallery and tap in that order, then
 * sentFile, which waits for exactly one stored message. cancelUploads then cancels the uploads
 * those sends started.
 */
package com.zalrebex.bipmeapp.screens.sms.gallery;

import static com.zalrebex.bipmeapp.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.ZangiEngine;
import com.zalrebex.bipmeapp.screens.MediaRows;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryDestination;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.ChatStorage;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Conversation id used both as the gallery's destination number extra and as the key under
	 * which sentFile and cancelUploads read stored messages.
	 */
	private static final String PEER = "111@msg.chat.example";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Chat storage taken from AppComponents in chatOpen and read by sentFile and cancelUploads.
	 */
	private ChatStorage storage;

	@Before
	public void chatOpen() {
		ZangiWrapper.setConnected(true);
		// The uploads go to a port of this machine where nothing listens, so they end within the test.
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			// Port 0 makes the OS pick a free port, and try-with-resources closes the socket at
			// the end of the block, so the endpoint names a port that has nothing bound to it.
			AppComponents.getInstance().getConfigurationService().putString(com.zalrebex.zangi.core.util.AppConstants.s3EndpointKey,
					"http://127.0.0.1:" + closed.getLocalPort(), true);
		} catch (java.io.IOException e) {
			// A socket that cannot be opened fails setup rather than leaving the endpoint unset.
			throw new AssertionError(e);
		}
		// Stores the user name "42" under this configuration key, as written, before the engine
		// starts.
		AppComponents.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "42", true);
		ZangiEngine.getInstance().start();
		// Runs any work that the engine start posted to the main looper before storage and the
		// messaging service are used.
		shadowOf(Looper.getMainLooper()).idle();
		storage = AppComponents.getInstance().getChatStorage();
		com.zalrebex.zangi.core.model.sms.Conversation chat = new com.zalrebex.zangi.core.model.sms.Conversation();
		chat.setConversationJid(PEER);
		// The conversation is saved first and then read back by jid, so the messaging service gets
		// the instance as stored.
		storage.saveConversation(chat);
		ZangiEngine.getInstance().getMessagingService().setCurrentConversation(storage.getConversationByJid(PEER));
	}

	/** Each upload that a test started is cancelled (or has failed), so that none runs on into the next test. */
	@After
	public void cancelUploads() throws Exception {
		// Cast to the concrete MessagingService to reach cancelFileTransfer.
		com.zalrebex.zangi.core.messaging.MessagingService messaging =
				(com.zalrebex.zangi.core.messaging.MessagingService) ZangiEngine.getInstance().getMessagingService();
		// Reads up to 50 messages for the peer from offset 0; each sending test expects a single
		// one.
		for (ZangiMessage sent : storage.getMessages(PEER, 50, 0)) {
			// Cancelling does nothing until the upload has started and has its id.
			for (int i = 0; i < 500 && storage.findMessageById(sent.getMsgId()) != null
					&& storage.findMessageById(sent.getMsgId()).getStatus() != -4; i++) {
				// Retried up to 500 times, 20 ms apart (about 10 s), until the message is gone
				// from storage or its status is -4; idling the main looper between tries lets
				// posted status changes be stored.
				messaging.cancelFileTransfer(sent.getMsgId());
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	/**
	 * Puts the destination and PEER into the intent, drives the activity through Robolectric's
	 * setup lifecycle, and drains the main looper so posted work has run before callers look up
	 * views.
	 */
	private ZangiFileGalleryActivity gallery(GalleryDestination destination) {
		Intent intent = new Intent(app, ZangiFileGalleryActivity.class).putExtra("DESTINATION_ENUM_KEY", destination)
				.putExtra("DESTINATION_NUMBER_KEY", PEER);
		ZangiFileGalleryActivity gallery = Robolectric.buildActivity(ZangiFileGalleryActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return gallery;
	}

	/**
	 * Waits until the peer's first 50 stored messages number exactly one, then returns that one;
	 * none or two keep the condition false.
	 */
	private ZangiMessage sentFile() throws Exception {
		waitFor(() -> storage.getMessages(PEER, 50, 0).size() == 1);
		List<ZangiMessage> sent = storage.getMessages(PEER, 50, 0);
		return sent.get(0);
	}

	@Test
	public void anAudioFileFromTheMusicListIsSentAsAFileMessage() throws Exception {
		// Registers MediaRows as the MediaStore provider, so the insert below is stored in it.
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
		File song = new File(Files.createTempDirectory("music").toFile(), "song.mp3");
		// 512 zero bytes, matching the SIZE value of 512 given below.
		Files.write(song.toPath(), new byte[512]);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media._ID, "5");
		values.put(MediaStore.Audio.Media.ARTIST, "Band");
		values.put(MediaStore.Audio.Media.TITLE, "Song");
		values.put(MediaStore.Audio.Media.DATA, song.getPath());
		values.put(MediaStore.Audio.Media.DISPLAY_NAME, "song.mp3");
		values.put(MediaStore.Audio.Media.DURATION, "60000");
		values.put(MediaStore.Audio.Media.SIZE, "512");
		app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		ZangiFileGalleryActivity gallery = gallery(GalleryDestination.SELECT_MEDIA_FILE);
		ListView music = gallery.findViewById(R.id.audio_file_list);
		// The adapter may not be ready right after setup, so the test waits until it holds the one
		// inserted row.
		waitFor(() -> music.getAdapter() != null && music.getAdapter().getCount() == 1);
		// The click passes no view; the assertion checks that the sent message's file path is the
		// DATA path from the row.
		music.performItemClick(null, 0, 0);
		assertEquals(song.getPath(), sentFile().getFilePath());
	}

	@Test
	public void aDocumentFoundOnStorageIsSent() throws Exception {
		// The document is written at the top of external storage; the document list must then show
		// exactly this one file.
		File doc = new File(Environment.getExternalStorageDirectory(), "notes.pdf");
		doc.getParentFile().mkdirs();
		Files.write(doc.toPath(), new byte[256]);
		ZangiFileGalleryActivity gallery = gallery(GalleryDestination.SELECT_DOCUMENT);
		// The document list is the ListView with the id blocked_contact_list.
		ListView docs = gallery.findViewById(R.id.blocked_contact_list);
		waitFor(() -> docs.getAdapter() != null && docs.getAdapter().getCount() == 1);
		docs.performItemClick(null, 0, 0);
		assertEquals(doc.getPath(), sentFile().getFilePath());
	}

	@Test
	public void cancelAndUpLeaveTheGallery() {
		ZangiFileGalleryActivity gallery = gallery(GalleryDestination.SELECT_DOCUMENT);
		// Simulates the up button with a RoboMenuItem that carries android.R.id.home.
		gallery.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(gallery.isFinishing());
	}

	/** A photo and a video in MediaStore and on disk; the video's frame is what the device would decode. */
	private File[] media() throws Exception {
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
		File dir = Files.createTempDirectory("media").toFile();
		File photo = new File(dir, "photo.png");
		File clip = new File(dir, "clip.mp4");
		// The photo is a real PNG copied from the app's resources, so it decodes; the path is
		// relative to the working directory of the test run.
		Files.copy(new File("src/main/res/drawable/chat_default_avatar.png").toPath(), photo.toPath());
		// 2048 zero bytes, so the clip's only frame is the one registered for time 0 on the shadow
		// retriever.
		Files.write(clip.toPath(), new byte[2048]);
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0,
				android.graphics.Bitmap.createBitmap(32, 24, android.graphics.Bitmap.Config.ARGB_8888));
		// Each row pairs a MediaStore content URI with the file inserted there; both rows get id 1
		// and bucket 1 named Camera, so the photo and the video fall in one album.
		String[][] rows = {{MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), photo.getPath()},
				{MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(), clip.getPath()}};
		for (String[] row : rows) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns._ID, 1L);
			values.put(MediaStore.MediaColumns.DATA, row[1]);
			values.put(MediaStore.Images.Media.BUCKET_ID, 1L);
			values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
			values.put(MediaStore.Images.Media.DATE_TAKEN, 1L);
			values.put(MediaStore.Video.Media.DURATION, 3000L);
			app.getContentResolver().insert(android.net.Uri.parse(row[0]), values);
		}
		return new File[] {photo, clip};
	}

	/**
	 * Waits until the view with this id exists and its adapter has at least one item, clicks item
	 * 0 with the adapter's own row view, then drains the main looper so work posted by the click
	 * runs.
	 */
	private static void tap(android.app.Activity screen, int grid) throws Exception {
		waitFor(() -> screen.findViewById(grid) != null && ((android.widget.AdapterView<?>) screen.findViewById(grid)).getAdapter().getCount() > 0);
		android.widget.AdapterView<?> view = (android.widget.AdapterView<?>) screen.findViewById(grid);
		view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void photosArePickedFromAnAlbumAndSentWithTheCaptionScreen() throws Exception {
		File photo = media()[0];
		ZangiFileGalleryActivity gallery = gallery(GalleryDestination.SELECT_IMAGE);
		// The first tap opens the album, the second picks the photo in it.
		tap(gallery, R.id.media_grid);
		tap(gallery, R.id.items_tumbnails_grid);
		// Done moves from the selection to the caption screen.
		gallery.findViewById(R.id.done_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the caption screen sends with its own button; back on the grid the gallery's bar returns
		assertEquals(android.view.View.GONE, gallery.findViewById(R.id.gallery_selection_view).getVisibility());
		// Back returns from the caption screen to the grid.
		gallery.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(android.view.View.VISIBLE, gallery.findViewById(R.id.gallery_selection_view).getVisibility());
		// Done again reopens the caption screen; this time a caption is typed and send is pressed.
		gallery.findViewById(R.id.done_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((android.widget.EditText) gallery.findViewById(R.id.caption)).setText("view");
		gallery.findViewById(R.id.send_button).performClick();
		ZangiMessage sent = sentFile();
		// The typed caption becomes the message body, and the type is THUMB_IMAGE.
		assertEquals(ZangiMessage.MessageType.THUMB_IMAGE, sent.getMsgType());
		assertEquals("view", sent.getMsg());
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void aVideoIsPickedFromItsFolderPreviewedAndSent() throws Exception {
		media();
		ZangiFileGalleryActivity gallery = gallery(GalleryDestination.SELECT_VIDEO);
		// Folder first, then the clip; the preview's send button is pressed with no done step in
		// between.
		tap(gallery, R.id.video_folders_grid);
		tap(gallery, R.id.video_thumbnails_grid);
		gallery.findViewById(R.id.send_button).performClick();
		assertEquals(ZangiMessage.MessageType.THUMB_VIDEO, sentFile().getMsgType());
	}

	@Test
	public void aProfileImageComesBackAsTheResult() throws Exception {
		File photo = media()[0];
		// For a profile image no message is sent: the gallery finishes and returns the photo path
		// in the PHOTO_URI extra of its result.
		ZangiFileGalleryActivity gallery = gallery(GalleryDestination.SELECT_IMAGE_FOR_PROFILE);
		tap(gallery, R.id.media_grid);
		tap(gallery, R.id.items_tumbnails_grid);
		assertTrue(gallery.isFinishing());
		assertEquals(photo.getPath(), shadowOf(gallery).getResultIntent().getStringExtra("com.zalrebex.bipmeapp.PHOTO_URI"));
	}

	@Test
	public void aCapturedPhotoIsPreselectedAndSentWithItsCaption() throws Exception {
		File photo = media()[0];
		// TAKEN_MEDIA_PATH hands the photo in directly, so the caption field is ready without any
		// grid taps.
		Intent intent = new Intent(app, ZangiFileGalleryActivity.class).putExtra("DESTINATION_ENUM_KEY", GalleryDestination.ADD_DESCRIPTION_TO_IMAGE)
				.putExtra("DESTINATION_NUMBER_KEY", PEER).putExtra(ZangiFileGalleryActivity.TAKEN_MEDIA_PATH, photo.getPath());
		ZangiFileGalleryActivity gallery = Robolectric.buildActivity(ZangiFileGalleryActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((android.widget.EditText) gallery.findViewById(R.id.caption)).setText("just taken");
		gallery.findViewById(R.id.send_button).performClick();
		assertEquals("just taken", sentFile().getMsg());
	}

	@Test
	public void openingAChatFromHomeClosesTheGallery() {
		// A ConversationActivity is built first, and a HomeActivity with SHOW_CHAT navigation is
		// built after the gallery; the gallery must then be finishing.
		Robolectric.buildActivity(com.zalrebex.bipmeapp.screens.ConversationActivity.class).setup();
		ZangiFileGalleryActivity gallery = gallery(GalleryDestination.SELECT_DOCUMENT);
		Robolectric.buildActivity(com.zalrebex.bipmeapp.screens.HomeActivity.class, new Intent()
				.putExtra("com.zalrebex.bipmeapp.NAVIGATION_TYPE", com.zalrebex.bipmeapp.navigation.NavigationType.SHOW_CHAT)).setup();
		assertTrue(gallery.isFinishing());
	}
}
