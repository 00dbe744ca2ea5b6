/*
 * Holds a chat's messages in list order and renders each one as a vertical row: an optional
 * thumbnail above a text line. Messages are found by message id (msgId) to add, update or replace
 * them, and by row id for the highlighted message and item ids. describe builds each row's text,
 * and outgoing messages also get a status mark. A search key is highlighted in the text, and one
 * message can be shaded. The search, highlight and compression setters redraw the list, while the
 * unread count only toggles the new-messages view.
 */
package com.zalrebex.bipmeapp.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.fragments.MessageListFragment;
import com.zalrebex.zangi.core.messaging.MessagingService;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rows of a chat: each message by its type (text, sticker, photo or video thumbnail, voice,
 * document, location), ours at the right with its status mark, the others' at the left.
 */
public class ConversationAdapter extends ListItemsAdapter<ZangiMessage> {

	private final Activity activity;
	private final LinearLayout newMessageInfo;
	/**
	 * The compression progress per msgId: a percentage while compressing, -1 otherwise; describe
	 * appends only non-negative values.
	 */
	private final Map<String, Integer> compression = new HashMap<String, Integer>();
	private String searchKey;
	private String myFullName;
	private String displayName;
	private Conversation chat;
	private int unreadCount;
	/**
	 * Row id of the shaded message; -1 until set.
	 */
	private long highlightedMessage = -1;

	public ConversationAdapter(Activity activity, Activity host, MessageListFragment list, LinearLayout newMessageInfo, View header) {
		// Starts with its own empty list, which setItems fills.
		super(activity, new ArrayList<ZangiMessage>());
		this.activity = activity;
		this.newMessageInfo = newMessageInfo;
	}

	public void setItems(List<ZangiMessage> messages) {
		// Replaces every message with the given ones; null leaves the chat empty.
		items.clear();
		if (messages != null) {
			items.addAll(messages);
		}
		notifyDataSetChanged();
	}

	/** Adds a message at the end; one already listed is not added again. */
	public void addItem(ZangiMessage message) {
		// The check is by msgId; positionOf never matches a null msgId, so a message without one
		// is always appended.
		if (positionOf(message.getMsgId()) < 0) {
			items.add(message);
			notifyDataSetChanged();
		}
	}

	public void updateItem(ZangiMessage message) {
		// A message not yet listed is ignored.
		int position = positionOf(message.getMsgId());
		if (position >= 0) {
			items.set(position, message);
			notifyDataSetChanged();
		}
	}

	/** Puts the message in place of the row of the old id (a thumbnail replaced by its file message). */
	public void replaceMessage(String oldMsgId, ZangiMessage message) {
		int position = positionOf(oldMsgId);
		if (position >= 0) {
			// The new message takes the old row's position; when the old id isn't listed, it goes
			// at the end.
			items.set(position, message);
		} else {
			items.add(message);
		}
		notifyDataSetChanged();
	}

	public void updateVideoCompressionItem(String msgId, MessagingService.CompressionState state, int progress) {
		// Any state other than COMPRESSING is stored as -1, which hides the percentage.
		compression.put(msgId, state == MessagingService.CompressionState.COMPRESSING ? progress : -1);
		notifyDataSetChanged();
	}

	public void updatePlayItems() {
		notifyDataSetChanged();
	}

	public void setSearchKey(String key) {
		searchKey = key;
		notifyDataSetChanged();
	}

	public void setHighlightedMessage(long messageId) {
		highlightedMessage = messageId;
		notifyDataSetChanged();
	}

	public void setMyFullName(String name) {
		myFullName = name;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	/** The chat and its count of unread messages, which the "new messages" line announces. */
	public void setZangiChat(Conversation conversation, int unread) {
		chat = conversation;
		unreadCount = unread;
		// The new-messages view is shown only when there are unread messages.
		if (newMessageInfo != null) {
			newMessageInfo.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
		}
	}

	public boolean isUnreadMessage() {
		return unreadCount > 0;
	}

	public void removeUnreadInfoMessage() {
		// Resets the count, so isUnreadMessage turns false, and hides the view.
		unreadCount = 0;
		if (newMessageInfo != null) {
			newMessageInfo.setVisibility(View.GONE);
		}
	}

	private int positionOf(String msgId) {
		for (int i = 0; i < items.size(); i++) {
			// Rows with a null msgId never match.
			if (items.get(i).getMsgId() != null && items.get(i).getMsgId().equals(msgId)) {
				return i;
			}
		}
		return -1;
	}

	/** The row of the message with this row id, or -1. */
	public int positionOf(long messageId) {
		for (int i = 0; i < items.size(); i++) {
			Long id = items.get(i).getId();
			// Unboxed only after the null check, so rows without a row id are skipped.
			if (id != null && id == messageId) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public long getItemId(int position) {
		Long id = items.get(position).getId();
		// A message without a row id falls back to its position.
		return id == null ? position : id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		// A row is built only when none is recycled; getView relies on the image being child 0 and
		// the text child 1.
		if (row == null) {
			row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setPadding(24, 8, 24, 8);
			row.addView(new ImageView(activity), new LinearLayout.LayoutParams(240, ViewGroup.LayoutParams.WRAP_CONTENT));
			row.addView(new TextView(activity));
		}
		ZangiMessage message = getItem(position);
		// Incoming messages sit at the start side, ours at the end.
		row.setGravity(message.isIncoming() ? Gravity.START : Gravity.END);
		ImageView image = (ImageView) row.getChildAt(0);
		File thumb = new File(message.getThumbPath());
		// A thumbnail shows only for photo, video or thumbnail messages whose thumbnail file
		// exists on disk; otherwise the image is hidden.
		if ((message.getMsgType() == ZangiMessage.MessageType.IMAGE || message.getMsgType() == ZangiMessage.MessageType.VIDEO
				|| message.isThumbnailMessage()) && thumb.exists()) {
			image.setImageBitmap(BitmapFactory.decodeFile(thumb.getAbsolutePath()));
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.GONE);
		}
		TextView text = (TextView) row.getChildAt(1);
		// The status mark is added only to outgoing messages, after two spaces.
		SpannableString body = new SpannableString(describe(message) + (message.isIncoming() ? "" : "  " + mark(message)));
		String plain = body.toString().toLowerCase(Locale.getDefault());
		// The search is case-insensitive and marks only the first match. With the text "Hello
		// world  ✓" and the key "WOR", "wor" is found at index 6, and characters 6 to 9 get a
		// yellow background.
		if (searchKey != null && searchKey.length() > 0 && plain.contains(searchKey.toLowerCase(Locale.getDefault()))) {
			int start = plain.indexOf(searchKey.toLowerCase(Locale.getDefault()));
			body.setSpan(new BackgroundColorSpan(Color.YELLOW), start, start + searchKey.length(), 0);
		}
		text.setText(body);
		// Every other row is set back to transparent, so a reused row doesn't keep an old
		// highlight.
		row.setBackgroundColor(message.getId() != null && message.getId() == highlightedMessage ? Color.LTGRAY : Color.TRANSPARENT);
		return row;
	}

	/** What a row says of its message. */
	private String describe(ZangiMessage message) {
		// A null body is treated as empty.
		String body = message.getMsg() == null ? "" : message.getMsg();
		switch (message.getMsgType()) {
			case STICKER:
				return activity.getString(R.string.send_sticker);
			case LOCATION:
				return activity.getString(R.string.send_location_message) + " " + message.getMsgInfo();
			case VOICE:
				return activity.getString(R.string.send_audio_message) + " " + DeviceUtils.formatDuration(message.getFileDuration());
			case FILE:
				return new File(String.valueOf(message.getFilePath())).getName();
			case IMAGE:
			case THUMB_IMAGE:
				// A photo or video shows its caption, or the generic media string when it has
				// none.
				return body.length() > 0 ? body : activity.getString(R.string.send_image_message);
			case VIDEO:
			case THUMB_VIDEO:
				// With compression progress 40 stored, an uncaptioned video reads as the video
				// string followed by " 40%"; with -1 or no entry, no percentage is added.
				Integer progress = compression.get(message.getMsgId());
				return (body.length() > 0 ? body : activity.getString(R.string.send_video_message))
						+ (progress != null && progress >= 0 ? " " + progress + "%" : "");
			default:
				return body;
		}
	}

	/** The status of our message: failed, on its way, received by the server, delivered, seen. */
	private static String mark(ZangiMessage message) {
		// Checked in order: status -4 gives "!", even for a seen message; otherwise seen gives
		// three ticks; status 2 or more gives two; exactly 1 gives one; any other status gives an
		// ellipsis.
		if (message.getStatus() == -4) {
			return "!";
		}
		if (message.isSeen()) {
			return "\u2713\u2713\u2713";
		}
		return message.getStatus() >= 2 ? "\u2713\u2713" : message.getStatus() == 1 ? "\u2713" : "\u2026";
	}
}
