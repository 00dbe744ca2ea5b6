/*
 * Robolectric tests that run the messaging service's file uploads and downloads against a local
 * S3Proxy backed by an in-memory jclouds blob store. startS3 creates the buckets, starts the proxy
 * on a free port, points the app's S3 endpoint at it, starts the engine and then pauses. Each test
 * sends or receives through MessagingService and then polls the blob store for an object key and
 * chat storage for a status value, idling the main looper between polls. Test files are written
 * one level above StoragePaths.FILES_DIR, and uploaded objects are keyed as 42/msgId.
 */
package com.zalrebex.zangi.core.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.zalrebex.bipmeapp.ZangiEngine;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.ChatEventType;
import com.zalrebex.zangi.core.messaging.MessagingService;
import com.zalrebex.zangi.core.messaging.StoragePaths;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.ChatStorage;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferTest {

	/**
	 * Peer of the one-to-one chat; incoming messages name it as sender, and blobs to download are
	 * keyed under its user part, 111.
	 */
	private static final String PEER = "111@msg.chat.example";

	private S3Proxy s3;
	private BlobStore store;
	private ChatStorage storage;
	private MessagingService messaging;

	@Before
	public void startS3() throws Exception {
		// The transient provider keeps blobs in memory; the app's own credentials are given so the
		// proxy's signature check accepts the app's requests.
		store = ContextBuilder.newBuilder("transient").credentials(AppConstants.awsAccessKeyId, AppConstants.awsSecretKey)
				.build(BlobStoreContext.class).getBlobStore();
		// Creates the two chat buckets and the group avatar bucket that the tests write to and
		// read from; a null location means the default one.
		for (String bucket : new String[] {"bipme-chat-files", "bipme-group-files", GroupAvatarTransferManager.BUCKET}) {
			store.createContainerInLocation(null, bucket);
		}
		// Port 0 lets the proxy bind a free port; getPort reads the real one after start.
		s3 = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, AppConstants.awsAccessKeyId, AppConstants.awsSecretKey).build();
		s3.start();
		// Polls every 10 ms, with no time limit, until the proxy reports STARTED.
		while (!s3.getState().equals("STARTED")) {
			Thread.sleep(10);
		}
		// Points the app at the proxy; the user name "42" set next is the owner part of every
		// upload key the tests check.
		AppComponents.getInstance().getConfigurationService().putString(AppConstants.s3EndpointKey, "http://127.0.0.1:" + s3.getPort(), true);
		AppComponents.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "42", true);
		ZangiWrapper.setConnected(true);
		storage = AppComponents.getInstance().getChatStorage();
		ZangiEngine.getInstance().start();
		shadowOf(Looper.getMainLooper()).idle();
		// Cast to the concrete class for start2, cancelFileTransfer and the group avatar calls.
		messaging = (MessagingService) ZangiEngine.getInstance().getMessagingService();
		// The engines started so far look for unfinished transfers 2 s after their start: let
		// them, before this test's files are made.
		Thread.sleep(2100);
	}

	@After
	public void stopS3() throws Exception {
		s3.stop();
	}

	@Test
	public void imageIsUploadedThenSent() throws Exception {
		// Creates the message from the picture path and the caption "look"; the upload must appear
		// under 42/msgId before the message reaches status 2.
		ZangiMessage image = MessagingService.createImageMessage(PEER, picture("photo.png"), "look", false);
		messaging.sendFileMessage(image);
		waitUntilStored("bipme-chat-files", "42/" + image.getMsgId());
		ZangiMessage sent = waitForStatus(image.getMsgId(), 2);
		assertEquals(ZangiMessage.MessageType.IMAGE, sent.getMsgType());
	}

	@Test
	public void videoIsCompressedThenUploaded() throws Exception {
		// 4000 zero bytes with a frame registered for time 0; the stored blob must be exactly 4000
		// bytes, the size of the source file.
		String path = file("clip.mp4", 4000);
		ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
		ZangiMessage video = MessagingService.createVideoMessage(PEER, path, "clip", false);
		messaging.sendFileMessage(video);
		waitUntilStored("bipme-chat-files", "42/" + video.getMsgId());
		assertEquals(4000L, store.getBlob("bipme-chat-files", "42/" + video.getMsgId()).getMetadata().getSize().longValue());
		assertEquals(ZangiMessage.MessageType.VIDEO, waitForStatus(video.getMsgId(), 2).getMsgType());
	}

	@Test
	public void voiceAndDocumentAreUploadedThenSent() throws Exception {
		ZangiMessage voice = MessagingService.createDocumentMessage(file("voice.m4a", 1200), "", PEER, false, null);
		// Type 4 is set by number on a document message before it goes through sendAudioFile.
		voice.setMsgTypeByInt(4);
		messaging.sendAudioFile(voice);
		Thread.sleep(5);
		// The last argument is JSON with the file name and type.
		ZangiMessage document = MessagingService.createDocumentMessage(file("report.pdf", 2500), "report", PEER, false, "{\"fileName\":\"report\",\"fileType\":\"pdf\"}");
		messaging.sendFile(document);
		waitUntilStored("bipme-chat-files", "42/" + voice.getMsgId());
		waitUntilStored("bipme-chat-files", "42/" + document.getMsgId());
		assertEquals(2500L, store.getBlob("bipme-chat-files", "42/" + document.getMsgId()).getMetadata().getSize().longValue());
		waitForStatus(voice.getMsgId(), 2);
		waitForStatus(document.getMsgId(), 2);
	}

	@Test
	public void receivedImageIsDownloadedAndAMissingOneFails() throws Exception {
		// Seeds a real PNG under 111/msgIdR1 and then delivers a type 1 message with that id;
		// msgIdR2 gets no blob, and its download must end at status -4.
		store.putBlob("bipme-chat-files", store.blobBuilder("111/msgIdR1").payload(readAll(picture("in.png"))).build());
		incoming("msgIdR1", 1);
		ZangiMessage received = waitForStatus("msgIdR1", 2);
		// The downloaded file must be non-empty, and a thumbnail with the same file name must
		// exist in the thumbnail directory.
		assertTrue(new File(received.getFilePath()).length() > 0);
		assertTrue(new File(StoragePaths.thumbnailDirectory + received.getFileName()).exists());
		incoming("msgIdR2", 1);
		waitForStatus("msgIdR2", -4);
	}

	@Test
	public void stoppedUploadResumesOnStartAndARunningOneIsCanceled() throws Exception {
		// Saved by hand from "42" with status -2 and transfer id -1 before start2 runs; start2
		// must upload it and bring it to status 2.
		ZangiMessage stopped = MessagingService.createDocumentMessage(file("later.txt", 300), "later", PEER, false, null);
		stopped.setFrom("42");
		stopped.setStatus(-2);
		stopped.setFileTransferId(-1);
		storage.saveMessage(stopped);
		messaging.start2();
		waitUntilStored("bipme-chat-files", "42/" + stopped.getMsgId());
		waitForStatus(stopped.getMsgId(), 2);

		// 30 MiB (31457280 bytes), large enough that the upload is still running when it is
		// canceled.
		ZangiMessage big = MessagingService.createDocumentMessage(file("big.bin", 30 * 1024 * 1024), "big", PEER, false, null);
		messaging.sendFile(big);
		// Waits, up to 100 polls 20 ms apart, for the stored message to get a nonzero transfer id
		// before cancelling.
		for (int i = 0; i < 100 && storage.findMessageById(big.getMsgId()).getFileTransferId() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		messaging.cancelFileTransfer(big.getMsgId());
		waitForStatus(big.getMsgId(), -4);
		// The extra second gives a late part time to land before the test checks that nothing is
		// stored under the key.
		Thread.sleep(1000);
		assertTrue(!store.blobExists("bipme-chat-files", "42/" + big.getMsgId()));
	}

	@Test
	public void groupAvatarIsUploadedAnnouncedAndDownloaded() throws Exception {
		AppComponents.getInstance().getConfigurationService().putString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "42", true);
		GroupChat group = new GroupChat();
		// A group of one member, 111, named Team; its room uid keys both the avatar blob and the
		// CHANGE_GROUP_AVATAR request.
		group.initFromContacts(Arrays.asList(new ZangiNumber("111", "111")), "Team", "");
		storage.saveGroupChat(group);
		Conversation chat = storage.getConversation(group.getRoomUid(), true);
		// The PNG is moved to the path avatarFile gives for this conversation, and that file is
		// what the upload must store.
		File avatar = GroupAvatarTransferManager.avatarFile(chat);
		avatar.getParentFile().mkdirs();
		new File(picture("a.png")).renameTo(avatar);
		messaging.uploadGroupAvatar(chat, false);
		waitUntilStored(GroupAvatarTransferManager.BUCKET, group.getRoomUid() + "/avatar");
		// Polls up to 50 times, 100 ms apart, for a recorded group request that carries the avatar
		// change with type 0 and this room uid.
		for (int i = 0; i < 50 && !ZangiWrapper.getGroupRequests().toString().contains("ZLChatGroup_CHANGE_GROUP_AVATAR {\"type\":0,\"roomUid\":\"" + group.getRoomUid()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(ZangiWrapper.getGroupRequests().toString().contains("CHANGE_GROUP_AVATAR {\"type\":0,\"roomUid\":\"" + group.getRoomUid()));

		// Replaces the blob with 777 zero bytes, so the downloaded file can be told from the
		// uploaded PNG by its length.
		store.putBlob(GroupAvatarTransferManager.BUCKET, store.blobBuilder(group.getRoomUid() + "/avatar").payload(new byte[777]).build());
		messaging.downloadGroupAvatar(chat);
		for (int i = 0; i < 50 && avatar.length() != 777; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertEquals(777, avatar.length());
	}

	/**
	 * Delivers an incoming text event whose JSON holds the message id, PEER as sender, a
	 * single-chat base type, the given msgType and fileSize 100.
	 */
	private static void incoming(String msgId, int type) {
		ZangiWrapper.deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE, null, "{\"msgId\":\"" + msgId
				+ "\",\"from\":\"" + PEER + "\",\"baseType\":\"SINGLE_CHAT\",\"msgType\":" + type + ",\"msg\":\"\",\"fileSize\":100}");
	}

	private static String file(String name, int size) throws Exception {
		// The file is written one directory above FILES_DIR; the canonical path resolves the ".."
		// segment.
		File file = new File(StoragePaths.FILES_DIR, "../" + name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		return file.getCanonicalPath();
	}

	private static byte[] readAll(String path) throws Exception {
		return java.nio.file.Files.readAllBytes(new File(path).toPath());
	}

	private String picture(String name) throws Exception {
		// A 64x48 solid blue PNG; with the NATIVE graphics mode, compress writes real PNG bytes
		// that decode.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		File file = new File(StoragePaths.FILES_DIR, "../" + name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getCanonicalPath();
	}

	/**
	 * Polls the blob store up to 100 times, 100 ms apart (about 10 s), idling the main looper each
	 * time, then asserts that the key exists.
	 */
	private void waitUntilStored(String bucket, String key) throws InterruptedException {
		for (int i = 0; i < 100 && !store.blobExists(bucket, key); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(key + " not in " + bucket, store.blobExists(bucket, key));
	}

	/**
	 * Returns the stored message once its status equals the wanted value, checking up to 100 times
	 * 100 ms apart; on failure the message shows the last stored state.
	 */
	private ZangiMessage waitForStatus(String msgId, int status) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			ZangiMessage m = storage.findMessageById(msgId);
			if (m != null && m.getStatus() == status) {
				return m;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(msgId + " never reached status " + status + ": " + storage.findMessageById(msgId));
	}
}
