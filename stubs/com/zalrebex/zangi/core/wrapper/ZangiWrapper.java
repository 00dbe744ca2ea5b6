package com.zalrebex.zangi.core.wrapper;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalrebex.zangi.core.ChatEventType;
import com.zalrebex.zangi.core.InstMessageType;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.MessageEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the native chat engine and the chat server behind it, which can't be had here. It
 * is connected until told otherwise, keeps the ids of the messages it got, and answers each call,
 * on its own thread as the engine would, with the events the server sends back: a message gets its
 * server-received and delivered events, and one sent to the sender's own number also comes back as
 * an incoming message (id "in" + its id) so that receiving runs on one device; status checks are
 * answered from what it holds; seen receipts and group requests get their results. A login is
 * answered after the request, on the main thread.
 */
public final class ZangiWrapper {

	/** The domain the server puts on the senders of the messages it delivers. */
	public static final String DOMAIN = "@msg.chat.example";

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final ExecutorService SERVER = Executors.newSingleThreadExecutor();
	private static final Set<String> received = ConcurrentHashMap.newKeySet();
	private static final List<String> groupRequests = new CopyOnWriteArrayList<String>();
	private static volatile MessageEventListener msgCallBack;
	private static volatile RequestCallBack requestCallBack;
	private static volatile boolean connected = true;

	private ZangiWrapper() {
	}

	/** Logs in to the chat server; its answer (onLoggedIn) comes after the request, on the main thread. */
	public static void login(Runnable onLoggedIn) {
		new Handler(Looper.getMainLooper()).post(onLoggedIn);
	}

	public static void setMsgCallBack(MessageEventListener listener) {
		msgCallBack = listener;
	}

	public static void setRequestCallBack(RequestCallBack callBack) {
		requestCallBack = callBack;
	}

	public static boolean isConnected() {
		return connected;
	}

	/** The connection going down or up (the network, or a test). */
	public static void setConnected(boolean isConnected) {
		connected = isConnected;
	}

	/** The phone's network changed (a Reachability status): the connection follows it. */
	public static void onNetChange(int reachability) {
		connected = reachability != com.zalrebex.zangi.core.util.Reachability.NOT_REACHABLE;
	}

	/** Sends one event to the app, as the server does (incoming messages, a peer's typing, ...). */
	public static void deliver(final ChatEventType type, final InstMessageType instType, final String json) {
		SERVER.execute(new Runnable() {
			@Override
			public void run() {
				MessageEventListener listener = msgCallBack;
				if (listener != null) {
					listener.onMessageEvent(new MessageEvent(type, instType, json));
				}
			}
		});
	}

	public static void sendMessage(byte[] utf8Json) {
		if (!connected) {
			return;
		}
		try {
			ObjectNode message = (ObjectNode) MAPPER.readTree(new String(utf8Json, Charset.forName("UTF-8")));
			String msgId = message.path("msgId").asText();
			received.add(msgId);
			String status = "{\"msgId\":" + MAPPER.writeValueAsString(msgId) + ",\"zangi\":true}";
			deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED, null, status);
			deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED, null, status);
			String from = message.path("from").asText("");
			if (from.length() > 0 && from.equals(message.path("to").asText())) {
				message.put("msgId", "in" + msgId);
				message.put("from", from + DOMAIN);
				deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE, null, MAPPER.writeValueAsString(message));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("not a message: " + e.getMessage(), e);
		}
	}

	/**
	 * A request that the chat server makes to the service for the app's user (named in the
	 * X-Chat-User header); the service's answer comes to the request callback.
	 */
	public static void httpRequest(final String id, final String url, final String json) {
		final String user = AppComponents.getInstance().getConfigService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json");
					connection.setRequestProperty("X-Chat-User", user);
					OutputStream out = connection.getOutputStream();
					out.write(json.getBytes(Charset.forName("UTF-8")));
					out.close();
					Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
					String body = in.hasNext() ? in.next() : "";
					in.close();
					RequestCallBack callBack = requestCallBack;
					if (callBack != null) {
						callBack.onResponse(id, body);
					}
				} catch (IOException e) {
					// The service can't be reached: no answer comes, as with the real server.
				}
			}
		}, "chat server request " + id).start();
	}

	public static void sendDeliveryMessage(String json) {
	}

	public static void messageProcessEnd(String msgId) {
	}

	/** A message the server holds was delivered; any other is reported unknown (status 0). */
	public static void checkMessageStatus(String msgId) {
		if (!connected) {
			return;
		}
		try {
			String id = MAPPER.writeValueAsString(msgId);
			if (received.contains(msgId)) {
				deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_DELIVERY_RESPONSE, null, "{\"msgId\":" + id + "}");
			} else {
				deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_STATUS, null, "{\"msgId\":" + id + ",\"status\":0}");
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The receipt reaches its sender and its result comes back. A receipt for a message that came
	 * back from the own number reaches the own sent copy too. Returns 1 (sent), 0 offline.
	 */
	public static int sendMessageSeen(String json) {
		if (!connected) {
			return 0;
		}
		deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE, InstMessageType.ZLMessage_SEEN, json);
		try {
			ObjectNode seen = (ObjectNode) MAPPER.readTree(json);
			String msgId = seen.path("msgId").asText();
			if (msgId.startsWith("in") && received.contains(msgId.substring(2))) {
				seen.put("msgId", msgId.substring(2));
				deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_INST_MESSAGE, InstMessageType.ZLMessage_SEEN, MAPPER.writeValueAsString(seen));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return 1;
	}

	public static void sendTyping(String json, boolean typing) {
	}

	public static void sendUserStatus(String json) {
	}

	/** Nobody else is online on this machine: the user asked about is reported offline. */
	public static void requestUserStatus(String json) {
		try {
			String jid = MAPPER.readTree(json).path("jid").asText();
			String user = jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid;
			ObjectNode status = MAPPER.createObjectNode();
			status.put("from", user);
			status.put("alias", user);
			status.put("status", 0);
			deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_INST_MESSAGE, InstMessageType.ZLUser_ONLINESTATUS, MAPPER.writeValueAsString(status));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static void sendChatGroupINFO(String json) {
		groupResult(InstMessageType.ZLChatGroup_INFO, json);
	}

	public static void sendCreateGroup(String json) {
		groupResult(InstMessageType.ZLChatGroup_CREATE, json);
	}

	public static void sendLeaveFromGroup(String json) {
		groupResult(InstMessageType.ZLChatGroup_LEAVE, json);
	}

	public static void sendKickMemberFromGroup(String json) {
		groupResult(InstMessageType.ZLChatGroup_KICK, json);
	}

	public static void sendInviteMembersToJoinGroup(String json) {
		groupResult(InstMessageType.ZLChatGroup_INVITE, json);
	}

	public static void sendChangeGroupName(String json) {
		groupResult(InstMessageType.ZLChatGroup_CHANGENAME, json);
	}

	public static void sendChangeGroupAvatar(String json) {
		groupResult(InstMessageType.ZLChatGroup_CHANGE_GROUP_AVATAR, json);
	}

	/** The group requests that reached the server, oldest first ("ZLChatGroup_CREATE {...}"). */
	public static List<String> getGroupRequests() {
		return groupRequests;
	}

	/** The server confirms a group request with its own data. */
	private static void groupResult(InstMessageType type, String json) {
		if (connected && json != null) {
			groupRequests.add(type + " " + json);
			deliver(ChatEventType.RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE, type, json);
		}
	}
}
