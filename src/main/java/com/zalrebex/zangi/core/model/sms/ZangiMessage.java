package com.zalrebex.zangi.core.model.sms;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import com.zalrebex.zangi.core.messaging.StoragePaths;
import com.zalrebex.zangi.core.util.DeviceUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One chat message: its wire form (JSON, the type as its int), its row in the message table
 * (msg_ columns, which no other table shares) and its local state (status, unread, files).
 * Status: -5 compressing, -4 failed, -3 download pending, -2 uploading, -1 ready to send,
 * 0 unsent, 1 received by the server, 2 delivered or downloaded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZangiMessage implements Serializable {

	/** Wire types; the ordinal is the int sent. */
	public enum MessageType {
		TEXT, IMAGE, VIDEO, LOCATION, VOICE, STICKER, FILE, RESERVED_7, GROUP_JOIN, GROUP_LEAVE,
		RESERVED_10, GROUP_AVATAR, GROUP_RENAME, GROUP_KICK, RESERVED_14, RESERVED_15, RESERVED_16,
		RESERVED_17, RESERVED_18, THUMB_IMAGE, THUMB_VIDEO, FAKE
	}

	public enum MessageBaseType {
		SINGLE_CHAT, GROUP_CHAT
	}

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Long id;
	private Long convId;
	private String msgId;
	private String from;
	private String to;
	private String chat;
	private Long time;
	private String msg;
	private String msgInfo;
	private MessageType msgType = MessageType.TEXT;
	private MessageBaseType baseType = MessageBaseType.SINGLE_CHAT;
	private int status;
	private boolean incoming;
	private boolean group;
	private boolean unread;
	private boolean delivered;
	private boolean seen;
	private boolean seenDelivered;
	private String filePath;
	private String fileRemotePath;
	private long fileSize;
	private int fileDuration;
	private String fileDescription;
	private String rel;
	private String extra;
	private int fileTransferId;
	private boolean block;
	private boolean zangi;

	public ZangiMessage() {
	}

	/**
	 * Reads the msg_ columns of a row; a row of a LEFT JOIN without a message (all NULL) gives an
	 * empty message whose time is 0.
	 */
	public ZangiMessage(Cursor c) {
		id = c.isNull(c.getColumnIndexOrThrow("message_id")) ? null : c.getLong(c.getColumnIndexOrThrow("message_id"));
		convId = c.getLong(c.getColumnIndexOrThrow("msg_conv_id"));
		msgId = c.getString(c.getColumnIndexOrThrow("msg_id"));
		from = c.getString(c.getColumnIndexOrThrow("msg_from"));
		to = c.getString(c.getColumnIndexOrThrow("msg_to"));
		chat = c.getString(c.getColumnIndexOrThrow("msg_chat"));
		time = c.getLong(c.getColumnIndexOrThrow("msg_time"));
		msg = c.getString(c.getColumnIndexOrThrow("msg_text"));
		msgInfo = c.getString(c.getColumnIndexOrThrow("msg_info"));
		setMsgTypeByInt(c.getInt(c.getColumnIndexOrThrow("msg_type")));
		baseType = MessageBaseType.values()[c.getInt(c.getColumnIndexOrThrow("msg_base_type"))];
		status = c.getInt(c.getColumnIndexOrThrow("msg_status"));
		incoming = c.getInt(c.getColumnIndexOrThrow("msg_incoming")) == 1;
		group = c.getInt(c.getColumnIndexOrThrow("msg_group")) == 1;
		unread = c.getInt(c.getColumnIndexOrThrow("msg_unread")) == 1;
		delivered = c.getInt(c.getColumnIndexOrThrow("msg_delivered")) == 1;
		seen = c.getInt(c.getColumnIndexOrThrow("msg_seen")) == 1;
		seenDelivered = c.getInt(c.getColumnIndexOrThrow("msg_seen_delivered")) == 1;
		filePath = c.getString(c.getColumnIndexOrThrow("msg_file_path"));
		fileRemotePath = c.getString(c.getColumnIndexOrThrow("msg_file_remote_path"));
		fileSize = c.getLong(c.getColumnIndexOrThrow("msg_file_size"));
		fileDuration = c.getInt(c.getColumnIndexOrThrow("msg_file_duration"));
		fileDescription = c.getString(c.getColumnIndexOrThrow("msg_file_description"));
		rel = c.getString(c.getColumnIndexOrThrow("msg_rel"));
		extra = c.getString(c.getColumnIndexOrThrow("msg_extra"));
		fileTransferId = c.getInt(c.getColumnIndexOrThrow("msg_file_transfer_id"));
	}

	/**
	 * Reads what it can of a payload that the mapper refused: the known fields of a JSON object,
	 * else the whole text as a text message. The recipient is the own user.
	 */
	public ZangiMessage(String rawJson, String ownUsername) {
		to = ownUsername;
		chat = null;
		try {
			JsonNode node = MAPPER.readTree(rawJson);
			msgId = node.path("msgId").asText(null);
			from = node.path("from").asText(null);
			msg = node.path("msg").asText(null);
			msgInfo = node.path("msgInfo").asText(null);
			rel = node.path("rel").asText(null);
			setMsgTypeByInt(node.path("msgType").asInt(0));
			time = node.path("time").asLong(System.currentTimeMillis());
		} catch (Exception e) {
			msg = rawJson;
			time = System.currentTimeMillis();
		}
		chat = from;
	}

	/** The wire form sent to the chat server; a thumbnail message carries its image inline (base64). */
	public String toJson() {
		try {
			ObjectNode wire = MAPPER.valueToTree(this);
			File thumb = msgInfo == null ? null : new File(msgInfo);
			if (isThumbnailMessage() && thumb.isFile()) {
				wire.put("msgInfo", Base64.encodeToString(readAll(thumb), Base64.NO_WRAP));
			}
			return MAPPER.writeValueAsString(wire);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readAll(File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		return bytes;
	}

	/** The delivery receipt: msgId and from. */
	public String toConfirmJson() {
		Map<String, String> confirm = new HashMap<String, String>();
		confirm.put("msgId", msgId);
		confirm.put("from", from);
		try {
			return MAPPER.writeValueAsString(confirm);
		} catch (Exception e) {
			return null;
		}
	}

	@JsonIgnore
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@JsonIgnore
	public Long getConvId() {
		return convId;
	}

	public void setConvId(Long convId) {
		this.convId = convId;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	@JsonIgnore
	public String getChat() {
		return chat;
	}

	public void setChat(String chat) {
		this.chat = chat;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsgInfo() {
		return msgInfo;
	}

	public void setMsgInfo(String msgInfo) {
		this.msgInfo = msgInfo;
	}

	@JsonIgnore
	public MessageType getMsgType() {
		return msgType;
	}

	/** Sets the type by its name, such as "FAKE". */
	public void setMsgType(String name) {
		msgType = MessageType.valueOf(name);
	}

	@JsonProperty("msgType")
	public int getMsgTypeOrdinal() {
		return msgType.ordinal();
	}

	/** An int past the known types reads as FAKE. */
	@JsonProperty("msgType")
	public void setMsgTypeByInt(int type) {
		MessageType[] types = MessageType.values();
		msgType = type >= 0 && type < types.length ? types[type] : MessageType.FAKE;
	}

	public MessageBaseType getBaseType() {
		return baseType;
	}

	public void setBaseType(MessageBaseType baseType) {
		this.baseType = baseType;
	}

	public int getStatus() {
		return status;
	}

	@JsonIgnore
	public int getMsgStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@JsonIgnore
	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	@JsonIgnore
	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	@JsonIgnore
	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	@JsonIgnore
	public boolean isDelivered() {
		return delivered;
	}

	public void setDelivered(boolean delivered) {
		this.delivered = delivered;
	}

	@JsonIgnore
	public boolean isSeen() {
		return seen;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	@JsonIgnore
	public boolean isSeenDelivered() {
		return seenDelivered;
	}

	public void setSeenDelivered(boolean seenDelivered) {
		this.seenDelivered = seenDelivered;
	}

	@JsonIgnore
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@JsonIgnore
	public String getFileRemotePath() {
		return fileRemotePath;
	}

	public void setFileRemotePath(String fileRemotePath) {
		this.fileRemotePath = fileRemotePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	@JsonIgnore
	public int getFileDuration() {
		return fileDuration;
	}

	public void setFileDuration(int fileDuration) {
		this.fileDuration = fileDuration;
	}

	@JsonIgnore
	public String getFileDescription() {
		return fileDescription;
	}

	public void setFileDescription(String fileDescription) {
		this.fileDescription = fileDescription;
	}

	public String getRel() {
		return rel;
	}

	public void setRel(String rel) {
		this.rel = rel;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	@JsonIgnore
	public int getFileTransferId() {
		return fileTransferId;
	}

	public void setFileTransferId(int fileTransferId) {
		this.fileTransferId = fileTransferId;
	}

	public boolean isBlock() {
		return block;
	}

	public void setBlock(boolean block) {
		this.block = block;
	}

	public boolean isZangi() {
		return zangi;
	}

	public void setZangi(boolean zangi) {
		this.zangi = zangi;
	}

	/** The S3 bucket of message files: one for chats between two, one for groups. */
	public String getPictureBucket(boolean forGroup) {
		return forGroup ? "bipme-group-files" : "bipme-chat-files";
	}

	/** The name of the message's file. */
	@JsonIgnore
	public String getFileName() {
		return filePath == null ? "" : new File(filePath).getName();
	}

	/** The app's own copy of the file that is sent (a thumbnail message sends its full message's). */
	@JsonIgnore
	public String getTmpFilePath() {
		return StoragePaths.FILES_DIR + (isThumbnailMessage() ? rel : msgId) + getFileName();
	}

	@JsonIgnore
	public String getThumbPath() {
		return StoragePaths.thumbnailDirectory + msgId + ".jpg";
	}

	/** The file is there and not empty. */
	@JsonIgnore
	public boolean isValidFile() {
		return filePath != null && new File(filePath).length() > 0;
	}

	/** Makes the thumbnail of an image or a video from its file. */
	public void createThumbnails(Context context) throws IOException {
		Bitmap thumb;
		if (msgType == MessageType.VIDEO) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(filePath);
				thumb = retriever.getFrameAtTime(0);
			} finally {
				retriever.release();
			}
		} else {
			thumb = DeviceUtils.decodeBitmap(filePath, DeviceUtils.THUMBNAIL_SIZE);
		}
		if (thumb != null) {
			DeviceUtils.saveBitmap(getThumbPath(), DeviceUtils.scaleBitmap(thumb, DeviceUtils.THUMBNAIL_SIZE, context));
		}
	}

	/** Writes the thumbnail sent inline (base64) to the thumbnail file. */
	public void createThumbnailFromBase64(String base64) {
		try {
			File file = new File(getThumbPath());
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(Base64.decode(base64, Base64.DEFAULT));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// Not a thumbnail: the message shows without one.
		}
	}

	/** Images, videos, voice messages and documents carry a file. */
	@JsonIgnore
	public boolean isFileMessage() {
		return msgType == MessageType.IMAGE || msgType == MessageType.VIDEO
				|| msgType == MessageType.VOICE || msgType == MessageType.FILE;
	}

	@JsonIgnore
	public boolean isThumbnailMessage() {
		return msgType == MessageType.THUMB_IMAGE || msgType == MessageType.THUMB_VIDEO;
	}
}
