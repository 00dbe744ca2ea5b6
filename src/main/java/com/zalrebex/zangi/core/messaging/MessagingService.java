/*
 * Runs the chat messaging layer. Events from the wrapper's message callback reach onMessageEvent,
 * which parses their JSON, updates stored messages and group state, and announces each change
 * through broadcasts limited to the app's own package. Outgoing text, sticker, location and file
 * messages are saved and sent as UTF-8 JSON on worker threads. A message resender then polls their
 * delivery status with growing delays until nothing is undelivered. File transfers step a
 * message's numeric status through their callbacks, and images and videos go out as a thumbnail
 * record first. Group changes are kept as pending states until server results clear them, and
 * GroupCheckThread resends them after a reconnect.
 */
package com.zalrebex.zangi.core.messaging;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.zalrebex.AppResources;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.ChatEventType;
import com.zalrebex.zangi.core.InstMessageType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.services.ChatStorage;
import com.zalrebex.zangi.core.services.MessagingEngine;
import com.zalrebex.zangi.core.filetransfer.GroupAvatarTransferManager;
import com.zalrebex.zangi.core.filetransfer.ZangiMessageTransfer;
import com.zalrebex.zangi.core.services.transfer.api.FileTransferService;
import com.zalrebex.zangi.core.services.transfer.api.TransferCallback;
import com.zalrebex.zangi.core.model.settings.ConversationSettings;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.translation.TranslationResponse;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestStatus;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.MessageSeen;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.OnlineStatus;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.signal.SignalingEngine;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.DeviceUtils;
import com.zalrebex.zangi.core.util.NumberUtils;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.wrapper.MessageEventListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class MessagingService extends BaseMessagingService implements MessagingEngine {
    private static final String TAG = MessagingService.class.getCanonicalName();
    /**
     * The conversation the UI has open. createChatMessage sends to its jid, and
     * requestCurrentUserStatus uses it to skip group chats.
     */
    private Conversation currentConversation;
    /**
     * Jid of the open chat. An incoming message for another chat raises a notification. Typing
     * events are forwarded only when this jid starts with the sender or the sender's alias.
     */
    private String currentJid;
    /**
     * Written only by setCurrentConversation, with the jid that was current before the switch.
     */
    private String resolvedJid;
    /**
     * Both resenders use this wait once they reach their last delay step while the app is in the
     * background: 60 seconds instead of 10.
     */
    private int backgroundWaitMs = 60000;
    /**
     * Set by start2 and cleared by stop. Both resender loops end when it is false, and
     * startGroupCheck does nothing while it is false.
     */
    private boolean running = false;
    /**
     * Resender threads. Each waits on its own monitor, so wakeResenders can end a wait early by
     * notifying the thread object. The message resender clears this field when its loop ends.
     */
    private Thread messageResender = null;
    private Thread seenResender = null;
    /**
     * Guard flags. A start call made while its flag is set returns at once. Each flag is set
     * before its thread starts and is false again when that loop finishes.
     */
    private boolean seenResending = false;
    private boolean messageResending = false;
    /**
     * Set by setChatOpen. It is read when deciding whether an incoming message notifies, and when
     * sendSeenForChat decides whether to skip a chat-wide seen request.
     */
    private boolean chatOpen = false;
    private ObjectMapper mapper = null;
    /**
     * Makes GroupCheckThread runs take turns, so two checks do not resend the same pending group
     * states at the same time.
     */
    private final Object groupCheckLock = new Object();
    /**
     * Makes image downloads take turns when decoding and saving their thumbnail bitmaps.
     */
    private final Object fileSaveLock = new Object();
    /**
     * True after a typing-started signal was sent. sendTypingState sends a typing-stopped signal
     * only while this is set.
     */
    private boolean typingSent = false;

    private Context appContext = ZangiApplication.getContext();
    private ChatStorage chatStorage = AppComponents.getInstance().getChatStorage();
    /**
     * fileTransfers carries message files in both directions, and avatarTransfers carries group
     * avatars. Listeners on each report back into this service.
     */
    private FileTransferService<ZangiMessage, String> fileTransfers;
    private FileTransferService<Conversation, Long> avatarTransfers;

    public MessagingService() {
        // The mapper is configured to be lenient. Backslash escapes of any character, unknown
        // properties and raw control characters in strings are all accepted, so a server payload
        // with extra fields still parses instead of failing into the catch blocks of
        // onMessageEvent.
        mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        // Registers this service with the wrapper. From here on every message event arrives
        // through the forwarder at onMessageEvent, on the caller's thread.
        ZangiWrapper.setMsgCallBack(new MessageEventForwarder(this));
        fileTransfers = new ZangiMessageTransfer(this);
        avatarTransfers = new GroupAvatarTransferManager();
    }

    @Override
    public void onConnectionStateChanged(boolean connected) {
        // A lost connection also wakes the resenders. On waking they see the engine is
        // disconnected and skip the round, and a message resender that has ended is started again
        // if undelivered messages exist.
        if (!connected) {
            wakeResenders();
        }

    }

    @Override
    public void onConnected() {
        // On (re)connection the resenders retry at once instead of finishing their current wait,
        // and pending group requests are sent again.
        wakeResenders();
        startGroupCheck();
    }

    /**
     * Notifying a resender's own monitor ends its current wait early, so it retries now rather
     * than after up to 10 or 60 seconds. The message resender is read once into a local, because
     * that thread sets the field to null when it exits. When no message resender exists, its guard
     * is reset and startMessageResender runs, which starts a thread only if storage holds
     * undelivered messages.
     */
    private void wakeResenders() {
        if (seenResender != null) {
            synchronized (seenResender) {
                seenResender.notify();
            }
            AppLogger.info(TAG, "resend threads notified");
        }
        Thread resender = messageResender;
        if (resender != null) {
            synchronized (resender) {
                resender.notify();
            }
            AppLogger.info(TAG, "resend threads notified");
        }
        else {
            messageResending = false;
            startMessageResender();
        }
    }

    /**
     * Handles one wrapper event. Roster, presence and end events are ignored. Instant messages
     * carry seen receipts, online status, typing and group notices. Instant results confirm our
     * own seen receipts and group requests. Every other type carries a message JSON that is
     * handled in the switch at the end. Parse errors in the two instant branches are only logged.
     */
    public void onMessageEvent(final MessageEvent messageEvent) {
        ChatEventType messageType;
        String from;
        // notification decision for incoming file messages; stays off when a thumbnail is replaced
        boolean fileNotification = false;

        if (messageEvent == null || messageEvent.getEventType() == null) return;
        if ((messageEvent.getEventType().equals(ChatEventType.RTMP_CHAT_EVENT_TYPE_ROSTER)
                || messageEvent.getEventType().equals(ChatEventType.RTMP_CHAT_EVENT_TYPE_PRESENCE))
                || messageEvent.getEventType().equals(ChatEventType.RTMP_CHAT_EVENT_END)) {
            return;
        } else {

            messageType = messageEvent.getEventType();

            AppLogger.info(TAG, "!!!!!Message type = " + messageType);
            AppLogger.info(TAG, "!!!!!MessageEvent from server " + messageEvent.getMessage());

            ZangiMessage retMessage;

            if (messageType.equals(ChatEventType.RTMP_CHAT_EVENT_TYPE_INST_MESSAGE)) {

                try {
                    // Group create and info notices are applied before the payload is parsed as an
                    // InstantMessage. An IOException from that step lands in the catch below and
                    // skips the rest of this event.
                    handleGroupInstMessage(messageEvent);
                    InstantMessage instMessage = mapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                    });

                    if (messageEvent.getInstMessageType().equals(InstMessageType.ZLMessage_SEEN)) {
                        notifySeen(instMessage);
                    } else if (messageEvent.getInstMessageType().equals(InstMessageType.ZLUser_ONLINESTATUS)) {
                        // An online-status notice is passed to the UI with the parsed
                        // InstantMessage attached, whichever chat is open.
                        Intent instMessageIntent = new Intent("com.zalrebex.bipmeapp.INST_MESSAGES_RECEIVED");
                        instMessageIntent.putExtra("com.zalrebex.bipmeapp.INST_MESSAGE_OBJECT", instMessage);
                        sendAppBroadcast(instMessageIntent);
                    } else {

                        // Typing notices only matter for an open chat. Without a current jid they
                        // are dropped before any matching is done.
                        if (NumberUtils.isBlank(getCurrentJid())) {
                            return;
                        }

                        // Matches by prefix. For example, a current jid 111@host matches a sender
                        // or alias of 111. Composing adds typing 1 and paused adds typing 0. Any
                        // other type still sends the intent, but with no typing extra.
                        if (instMessage != null && !NumberUtils.isBlank(instMessage.getFrom()) && (getCurrentJid().startsWith(instMessage.getFrom()) || (!NumberUtils.isBlank(instMessage.getAlias()) && getCurrentJid().startsWith(instMessage.getAlias())))) {
                            Intent instMessageIntent = new Intent("com.zalrebex.bipmeapp.INST_MESSAGES_RECEIVED");
                            if (messageEvent.getInstMessageType().equals(InstMessageType.ZLMessage_COMPOSING)) {
                                instMessageIntent.putExtra("com.zalrebex.bipmeapp.typing", 1);
                            } else if (messageEvent.getInstMessageType().equals(InstMessageType.ZLMessage_PAUSED)) {
                                instMessageIntent.putExtra("com.zalrebex.bipmeapp.typing", 0);
                            }
                            sendAppBroadcast(instMessageIntent);
                        }
                    }
                } catch (Exception e) {
                    AppLogger.error(TAG, e.getMessage(), e);
                }
            } else if (messageType.equals(ChatEventType.RTMP_CHAT_EVENT_TYPE_INST_RESULT_MESSAGE)) {
                try {
                    // A seen result means the server accepted our own receipt. markSeenLocally
                    // records this with markSeenDelivered. The seen resender stops once the
                    // message reports isSeenDelivered.
                    if (messageEvent.getInstMessageType().equals(InstMessageType.ZLMessage_SEEN)) {
                        InstantMessage seen = mapper.readValue(messageEvent.getMessage(), new TypeReference<InstantMessage>() {
                        });
                        markSeenLocally(seen);
                    }
                    // Group results are checked for every instant result, including seen results.
                    // Types that are not group types fall to the default branch there.
                    handleGroupEventType(messageEvent);
                } catch (Exception e) {
                    AppLogger.error(TAG, e.getMessage(), e);
                }
            } else {
                try {
                    retMessage = mapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiMessage>() {
                    });
                    from = retMessage.getFrom();
                    // Only new text messages get their recipient and chat filled in. Status events
                    // keep the fields as parsed, because they are only used to find the stored
                    // message by id.
                    if (messageType.equals(ChatEventType.RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE)) {
                        retMessage.setTo(getUsername());
                        switch (retMessage.getBaseType()) {
                            case SINGLE_CHAT:
                                retMessage.setChat(retMessage.getFrom());
                                break;
                            case GROUP_CHAT:
                                // Group senders arrive as sender/group. For example, 111/g42 gives
                                // from 111 and chat g42. Without a slash, both fields stay as
                                // parsed.
                                if (retMessage.getFrom() != null && retMessage.getFrom().contains("/")) {
                                    String newFrom = retMessage.getFrom().split("/")[0];
                                    retMessage.setChat(retMessage.getFrom().split("/")[1]);
                                    retMessage.setFrom(newFrom);
                                }
                                break;
                            default:
                                // Any other base type ends handling here, so such a message is not
                                // confirmed, stored or shown.
                                return;
                        }
                    }

                } catch (Exception e) {
                    AppLogger.error(TAG, e.getMessage(), e);
                    // Fallback when the JSON does not parse. The raw text and our username go to a
                    // ZangiMessage constructor, and handling continues with that message.
                    retMessage = new ZangiMessage(messageEvent.getMessage(), getUsername());
                    from = retMessage.getFrom();
                }

                final ZangiMessage zangiMessage = retMessage;
                // Looked up before the switch. The status cases below only ever change a message
                // that is already stored.
                ZangiMessage existing = storage().findMessageById(zangiMessage.getMsgId());

                switch (messageType) {
                    case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_DELIVERY_RESPONSE:
                        // Handled only for an unknown id or an outgoing message. The wrapper's
                        // processing of the id is ended, and a stored message becomes delivered,
                        // read and status 2.
                        if (existing == null || !existing.isIncoming()) {

                            ZangiWrapper.messageProcessEnd(zangiMessage.getMsgId());

                            if (existing != null) {
                                existing.setUnread(false);
                                existing.setDelivered(true);
                                existing.setStatus(2);
                                storage().updateMessage(existing);
                                broadcastMessageUpdate(existing);
                            }
                        }
                        break;
                    case RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE:
                        // The delivery receipt goes out first for every text event, including fake
                        // messages and duplicates. It carries only the id and the sender.
                        ZangiMessage temp = new ZangiMessage();
                        temp.setMsgId(zangiMessage.getMsgId());
                        temp.setFrom(from);
                        sendDeliveryConfirmation(temp);

                        if (zangiMessage.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                            temp.setMsgType("FAKE");
                        }

                        // Fake messages are confirmed above but are not stored, shown or notified.
                        if (!zangiMessage.getMsgType().equals(ZangiMessage.MessageType.FAKE)) {
                            String fromName = PhoneUtils.removeDomain(zangiMessage.getFrom());
                            boolean messageExists = false;
                            // An id that is already stored is a repeat delivery. It has been
                            // confirmed again, and nothing else is done for it.
                            if (storage().findMessageById(zangiMessage.getMsgId()) != null) {
                                messageExists = true;
                            }
                            if (!messageExists) {
                                zangiMessage.setIncoming(true);

                                boolean isNotification;
                                // Notification starts on when any of these holds: the screen is
                                // off, a call is active, chatOpen is set or signaling is busy.
                                // Otherwise it is on only when the message belongs to a chat other
                                // than the current jid.
                                if (ZangiApplication.isDeviceScreenOn() && !AppComponents.getInstance().isInCall() && !chatOpen
                                        && !SignalingEngine.isBusy()) {
                                    isNotification = false;
                                } else {
                                    isNotification = true;
                                }
                                if (!isNotification) isNotification = !zangiMessage.getChat().equals(getCurrentJid());

                                if (zangiMessage.isFileMessage()) {
                                    // File messages keep sender-without-domain/msgId in extra.
                                    // This is the same form senders use for the remote path, for
                                    // example 111/msgId12345.
                                    zangiMessage.setExtra(fromName + "/" + zangiMessage.getMsgId());
                                }

                                AppLogger.info(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + isNotification);
                                zangiMessage.setUnread(isNotification);

                                if (zangiMessage.getBaseType().equals(ZangiMessage.MessageBaseType.GROUP_CHAT)) {
                                    String messageFrom = zangiMessage.getFrom();
                                    String groupJid = zangiMessage.getChat();
                                    boolean fromMe = zangiMessage.getFrom().contains(getUsername());
                                    Conversation conv = chatStorage.getConversationByJid(groupJid);
                                    if (fromMe) {
                                        // Our own leave for a group that is no longer
                                        // stored is dropped before it is saved.
                                        if (zangiMessage.getMsgType() == ZangiMessage.MessageType.GROUP_LEAVE) {
                                            if (conv == null) {
                                                return;
                                            }
                                        }
                                    }
                                }

                                // Translation runs before saving, so the stored and broadcast text
                                // is the translated one.
                                autoTranslate(zangiMessage);

                                // Saves the message and returns its conversation. The result is
                                // null only when the message has no id, and then the settings
                                // lookup below receives null.
                                final Conversation zc = storeMessageConversation(zangiMessage);
                                if (zc == null) {
                                    AppLogger.error(TAG, "ERROR zc=null beacause msgId is null in some message !!!!!!!!!!!!!" + Thread.currentThread().getStackTrace()[0].getLineNumber());
                                }
                                ConversationSettings cs = AppComponents.getInstance().getConversationSettingsStorage().getConversationSettings(zc);

                                // A chat with auto-translate on never notifies, whatever was
                                // decided above.
                                if (cs != null && cs.isAutoTranslateOn()) isNotification = false;

                                // Group join, leave, rename, avatar and kick messages update the
                                // stored group here, before the notification is built.
                                final ZangiMessage received = processGroupMessage(zangiMessage);
                                MsgNotification msgNotify = new MsgNotification();
                                ZangiContact contact = null;
                                // One fixed service sender name keeps a fixed display name. Any
                                // other sender is turned into an international number, which is
                                // used for the contact lookup and as the notification number.
                                String number = (received.getFrom().equalsIgnoreCase("bipme")) ? ("BiPme") : (PhoneUtils.toInternationalFormat(received.getFrom()));
                                if (getContactBook() != null)
                                    contact = getContactBook().findContact(number);

                                if (received.getBaseType() == ZangiMessage.MessageBaseType.GROUP_CHAT) {
                                    Conversation chat = storage().getConversationByJid(received.getChat());
                                    msgNotify.setGroup(true);
                                    if (chat != null) {
                                        msgNotify.setName(chat.getDisplayName());
                                        msgNotify.setJid(chat.getConversationJid());
                                        msgNotify.setNumber(chat.getDisplayNumber());
                                    } else {
                                        msgNotify.setName("");
                                        msgNotify.setJid("");
                                        msgNotify.setNumber("");
                                    }
                                } else {
                                    msgNotify.setGroup(false);
                                    msgNotify.setJid(received.getFrom());
                                    // A number that does not parse as a long is shown as it is.
                                    // Otherwise a matching contact's name is preferred. For
                                    // example, a numeric sender with no contact shows the number
                                    // itself.
                                    if (NumberUtils.parseLongOrDefault(number, -1L) == -1L) {
                                        msgNotify.setName(number);
                                    } else {
                                        msgNotify.setName((contact == null) ? (number) : (contact.getName()));
                                    }
                                    msgNotify.setNumber(number);
                                }
                                msgNotify.setNumber(number);
                                msgNotify.setMessage(received.getMsg());

                                // Media messages show a localized placeholder instead of their
                                // body; the thumbnail types are the ones that createThumbnailPair
                                // assigns.
                                if (received.getMsgType() == ZangiMessage.MessageType.LOCATION) {
                                    msgNotify.setMessage(appContext.getString(AppResources.StringIds.send_location_message));
                                } else if (received.getMsgType() == ZangiMessage.MessageType.IMAGE) {
                                    msgNotify.setMessage(appContext.getString(AppResources.StringIds.send_image_message));
                                } else if (received.getMsgType() == ZangiMessage.MessageType.THUMB_IMAGE) {
                                    msgNotify.setMessage(appContext.getString(AppResources.StringIds.send_image_message));
                                } else if (received.getMsgType() == ZangiMessage.MessageType.VIDEO) {
                                    msgNotify.setMessage(appContext.getString(AppResources.StringIds.send_video_message));
                                } else if (received.getMsgType() == ZangiMessage.MessageType.THUMB_VIDEO) {
                                    msgNotify.setMessage(appContext.getString(AppResources.StringIds.send_video_message));
                                } else if (received.getMsgType() == ZangiMessage.MessageType.VOICE) {
                                    msgNotify.setMessage(appContext.getString(AppResources.StringIds.send_audio_message));
                                } else if (received.getMsgType() == ZangiMessage.MessageType.STICKER) {
                                    msgNotify.setMessage(appContext.getString(AppResources.StringIds.send_sticker));
                                } else {
                                    msgNotify.setMessage(received.getMsg());
                                }

                                // Location messages are added and broadcast on the main executor.
                                // Every other kind is broadcast on the event thread.
                                if (received.getMsgType() == ZangiMessage.MessageType.LOCATION) {
                                    Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            storage().addMessage(received);
                                            broadcastReceivedMessage(received);
                                        }
                                    };
                                    ZangiApplication.getMainExecutorService().execute(r);
                                } else if (received.isThumbnailMessage()) {
                                    // A thumbnail whose full message is already stored arrived
                                    // late. The copy saved above is deleted, and nothing is shown
                                    // or notified for it.
                                    if (storage().findMessageById(received.getRel()) != null) {
                                        String id = received.getMsgId();
                                        storage().deleteMessage(id);
                                        return;
                                    }
                                    // The preview travels as base64 in msgInfo. It is decoded into
                                    // a local thumbnail before the UI is told about the message.
                                    received.createThumbnailFromBase64(received.getMsgInfo());
                                    broadcastReceivedMessage(received);
                                } else if (received.isFileMessage()) {
                                    // Copy of the received file message with status -3, the same
                                    // value downloadFile sets while a download runs.
                                    ZangiMessage msg = new ZangiMessage();
                                    msg.setFrom(received.getFrom());
                                    msg.setTo(received.getTo());
                                    msg.setMsgId(received.getMsgId());
                                    msg.setRel(received.getRel());
                                    msg.setChat(received.getChat());
                                    msg.setIncoming(received.isIncoming());
                                    msg.setTime(received.getTime());
                                    msg.setMsg(received.getMsg());
                                    msg.setMsgTypeByInt(received.getMsgTypeOrdinal());
                                    msg.setMsgInfo(received.getMsgInfo());
                                    msg.setFileSize(received.getFileSize());
                                    msg.setStatus(-3);
                                    msg.setUnread(received.isUnread());
                                    msg.setExtra(received.getExtra());

                                    Boolean isThumbnail = false;
                                    // A thumbnail stored earlier under rel is replaced by this
                                    // full message. It is deleted and the UI is told to swap the
                                    // ids. fileNotification stays false, so the full message
                                    // raises no second notification.
                                    ZangiMessage existingThumb = findExistingThumbnail(msg);
                                    if (existingThumb != null) {
                                        isThumbnail = true;
                                        storage().deleteMessage(existingThumb.getMsgId());
                                    } else {
                                        fileNotification = isNotification;
                                    }
                                    // Only a full image or video with no earlier thumbnail decodes
                                    // its own preview from msgInfo. Thumbnail types and other
                                    // files keep what they have.
                                    switch (msg.getMsgType()) {
                                        case THUMB_IMAGE:
                                        case THUMB_VIDEO:
                                            break;
                                        case IMAGE:
                                        case VIDEO:
                                            if (!isThumbnail) {
                                                msg.createThumbnailFromBase64(received.getMsgInfo());
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    storage().updateMessage(msg);

                                    if (!isThumbnail) {
                                        broadcastReceivedMessage(msg);
                                    } else {
                                        replaceMessage(existingThumb, msg);
                                    }

                                    AppLogger.info(TAG, "!!!!!Network type" + AppComponents.getInstance().getNetworkInfo().getType());
                                    // Videos are not downloaded automatically on mobile data or
                                    // when larger than 20000000 bytes (about 20 MB). They are
                                    // marked failed (-4) instead.
                                    if (msg.getMsgType().equals(ZangiMessage.MessageType.VIDEO) && (AppComponents.getInstance().getNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE || msg.getFileSize() > 20000000L)) {
                                        // Marks the message -4 so the UI can offer a manual
                                        // download later.
                                        markFileLoadFailed(msg);
                                        AppLogger.error(TAG, "!!!!!Fail to download file");
                                    } else {
                                        downloadFile(msg);
                                    }
                                    // File messages notify only when no thumbnail preceded them,
                                    // because the thumbnail was already shown.
                                    isNotification = fileNotification;
                                } else {
                                    broadcastReceivedMessage(received);
                                }

                                // The notification carries the MsgNotification and the message id.
                                // A second broadcast refreshes the unread badge.
                                if (isNotification && !messageExists) {
                                    Intent intent = new Intent("com.zalrebex.bipmeapp.XMPP_NOTIFICATION_UNREAD_MSG");
                                    intent.putExtra(AppConstants.unreadMsgExtra, msgNotify);
                                    intent.putExtra("com.zalrebex.bipmeapp.QUICK_SMS_VALUE_SERIALIZABLE", received.getMsgId());
                                    sendAppBroadcast(intent);
                                    sendAppBroadcast(new Intent("com.zalrebex.bipmeapp.ScreenTabSms.badge"));

                                }
                            }
                        }
                        break;

                    case RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED:
                        if (existing != null) {
                            // An acknowledgement that is not blocked, for a recipient whose
                            // isZangi flag is false, sends that acknowledgement to the UI.
                            if (!zangiMessage.isBlock()) {
                                if (!zangiMessage.isZangi()) {
                                    Intent i = new Intent("com.zalrebex.bipmeapp.NOT_ZANGI_USER");
                                    i.putExtra("com.zalrebex.bipmeapp.SERIALIZABLE_OBJECT", zangiMessage);
                                    sendAppBroadcast(i);
                                }
                            }

                            // Status only moves up, so a message already at 1 or 2 is left alone.
                            // File messages drop msgInfo, which sendFileMessage fills with the
                            // local thumbnail path.
                            if (existing.getMsgStatus() < 1) {
                                existing.setStatus(1);
                                existing.setDelivered(true);
                                if (existing.isFileMessage()) {
                                    existing.setMsgInfo("");
                                }
                                storage().updateMessage(existing);
                                broadcastMessageUpdate(existing);
                            }
                        }
                        break;
                    case RTMP_CHAT_EVENT_TYPE_TXT_MSG_DELIVERED:
                        if (existing != null) {
                            // Delivered sets status 2 on a stored message. The wrapper's
                            // processing of the id is ended whether or not the message is stored.
                            existing.setStatus(2);
                            existing.setUnread(false);
                            existing.setDelivered(true);
                            if (existing.isFileMessage()) {
                                existing.setMsgInfo("");
                            }
                            storage().updateMessage(existing);
                            broadcastMessageUpdate(existing);
                        }
                        ZangiWrapper.messageProcessEnd(zangiMessage.getMsgId());
                        break;
                    case RTMP_CHAT_EVENT_TYPE_TXT_MSG_CHECK_STATUS:
                        if (existing != null) {
                            // A status of 1 means the server holds the message. A status of 0
                            // means it does not, so the message is resent.
                            int status = zangiMessage.getMsgStatus();
                            AppLogger.info(TAG, "!!!!!Status from server " + status);
                            if (status == 1) {
                                if (existing.getMsgStatus() < status) {
                                    existing.setStatus(1);
                                    existing.setDelivered(true);
                                    if (existing.isFileMessage()) {
                                        existing.setMsgInfo("");
                                    }
                                    storage().updateMessage(existing);
                                    broadcastMessageUpdate(existing);
                                }
                            } else if (status == 0 && existing.isFileMessage() && existing.getMsgStatus() < -1) {
                                return;
                            } else if (status == 0) {
                                if (existing.isFileMessage()) {
                                    // Resending restores the remote path in the same sender/msgId
                                    // form the upload used.
                                    existing.setFileRemotePath(existing.getFrom() + "/" + existing.getMsgId());
                                }

                                // While offline nothing is sent. The resender asks again in its
                                // next connected round.
                                if (getConnection().isConnected()) {
                                    sendMessageBytes(existing);
                                }
                                AppLogger.info(TAG, "!!!!!Send again " + existing.toJson());
                            }
                        }
                        break;

                }
            }
        }
    }

    /**
     * Sends on a new thread for each call. The conversation is found by the message's conversation
     * id. The group or single base type and the recipient without its domain are taken from that
     * conversation, replacing what the message held. Any failure, a missing conversation included,
     * is only logged, and a later status check triggers the resend.
     */
    private void sendMessageBytes(final ZangiMessage msg) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Long convId = msg.getConvId();
                    Conversation conversation = chatStorage.getConversationById(convId);
                    if (conversation == null) {
                        throw new Exception("NO SUCH CONVERSATION id=" + convId);
                    }
                    if (conversation.isGroup())
                        msg.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
                    else
                        msg.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
                    msg.setTo(PhoneUtils.removeDomain(conversation.getConversationJid()));
                    ZangiWrapper.sendMessage(msg.toJson().getBytes(Charset.forName("UTF-8")));
                    AppLogger.info(TAG, "!!!!!Send again " + msg.toJson());
                } catch (Exception e) {
                    AppLogger.error(TAG, "CANT SENT MESSAGE"  + e.getMessage() + "  " + e.toString());
                }
            }
        }, "sendMessageBytes Thread");
        t.start();
    }

    /**
     * Applies a peer's seen receipt for one of our messages, unless seen receipts are turned off
     * (the default is on). Only the first receipt for a stored message marks it seen and
     * broadcasts. Repeats and unknown ids are ignored.
     */
    private void notifySeen(InstantMessage im) {
        if (storage().getBooleanSetting("SHOW_SEEN", true)) {
            ZangiMessage message = storage().findMessageById(im.getMsgId());
            if (message != null && !message.isSeen()) {
                storage().markSeen(message.getFrom(), message.getMsgId());
                Intent i = new Intent("com.zalrebex.bipmeapp.INST_SEEN");
                i.putExtra("com.zalrebex.bipmeapp.c_jid", message.getChat());
                i.putExtra("msgId", message.getMsgId());
                sendAppBroadcast(i);
            }
        }
    }

    /**
     * Records that our own seen receipt was acknowledged. A sender without a domain gets a fixed
     * chat domain appended before markSeenDelivered. Missing sender or id values leave storage
     * unchanged.
     */
    private void markSeenLocally(InstantMessage im) {
        if (!storage().getBooleanSetting("SHOW_SEEN", true)) return;
        ZangiMessage message = storage().findMessageById(im.getMsgId());
        if (message == null) return;
        
        String from = im.getFrom();
        String msgId = im.getMsgId();
        if (from == null || msgId == null) return;
        
        if (!from.contains("@")) {
            from = from + "@msg.chat.example";
        }
        
        storage().markSeenDelivered(from, msgId);
    }

    /**
     * Without storage permission the message is marked failed (-4) at once. Otherwise status -3 is
     * saved before the transfer starts, and that is the state resumeFileTransfers restarts after a
     * crash or restart.
     */
    @Override
    public void downloadFile(ZangiMessage message) {
        if (!ZangiApplication.haveStoragePermission(AppComponents.getInstance().getActivity(), true)) {
            markFileLoadFailed(message);
        } else {
            AppLogger.info(TAG, "Start downloading " + message.getMsgId());
            message.setStatus(-3);
            storage().updateMessage(message);
            startDownloadTransfer(message);
        }
    }
    /**
     * Announces a new message to the UI with the full message, its chat, the sender without domain
     * and its time.
     */
    private void broadcastReceivedMessage(ZangiMessage m) {
        Intent intent = new Intent("com.zalrebex.bipmeapp.XMPP_MESSAGES_RECEIVED");
        intent.putExtra("message", m);
        intent.putExtra("com.zalrebex.bipmeapp.c_jid", m.getChat());
        intent.putExtra("username", PhoneUtils.removeDomain(m.getFrom()));
        intent.putExtra("time", m.getTime());
        sendAppBroadcast(intent);
    }

    /**
     * Announces a changed message by chat and id only. The message object is not attached.
     */
    private void broadcastMessageUpdate(ZangiMessage m) {
        Intent intent = new Intent("com.zalrebex.bipmeapp.XMPP_MESSAGES_UPDATE");
        intent.putExtra("com.zalrebex.bipmeapp.c_jid", m.getChat());
        intent.putExtra("msgId", m.getMsgId());

        sendAppBroadcast(intent);
    }

    /**
     * Tells the UI that msgId1 is replaced by msgId2 in the chat jid.
     */
    private void broadcastMessageReplace(String msgId1, String msgId2, String jid) {
        Intent intent = new Intent("com.zalrebex.bipmeapp.XMPP_MESSAGES_REPLACE");
        intent.putExtra("com.zalrebex.bipmeapp.c_jid", jid);
        intent.putExtra("msgId1", msgId1);
        intent.putExtra("msgId2", msgId2);
        sendAppBroadcast(intent);
    }

    /**
     * The UI swap is keyed by the old message's chat.
     */
    private void replaceMessage(ZangiMessage oldMessage, ZangiMessage newMessage) {
        broadcastMessageReplace(oldMessage.getMsgId(), newMessage.getMsgId(), oldMessage.getChat());
    }

    /**
     * Asks receivers to drop cached data for a message, after a download produced a new thumbnail.
     */
    private void broadcastCacheRemove(String messageId) {
        AppLogger.debug(TAG, "CACHE_onReceive msgId = " + messageId);
        Intent i = new Intent("com.zalrebex.bipmeapp.REMOVE_FROM_CACHE_RECEIVER");
        i.putExtra("msgId", messageId);
        sendAppBroadcast(i);
    }

    /**
     * Announces an outgoing message by chat and id.
     */
    private void broadcastMessageSend(ZangiMessage m) {
        Intent intent = new Intent("com.zalrebex.bipmeapp.XMPP_MESSAGES_SEND");
        intent.putExtra("com.zalrebex.bipmeapp.c_jid", m.getChat());
        intent.putExtra("msgId", m.getMsgId());
        sendAppBroadcast(intent);
    }

    /**
     * Status -4 is the value that every file error path in this class ends in. It is saved and
     * broadcast on the given object, so callers holding it see the new status too.
     */
    public void markFileLoadFailed(ZangiMessage message) {
        AppLogger.error(TAG, "File loading fail " + message.getMsgId());
        message.setStatus(-4);
        storage().updateMessage(message);
        broadcastMessageUpdate(message);
    }

    @Override
    public ZangiMessage createChatMessage(String msgInfo, boolean isGroup, String msg) {
        return currentConversation != null && currentConversation.getConversationJid() != null
                ? createLocationMessage(currentConversation.getConversationJid(), msgInfo, isGroup, msg) : null;
    }

    @Override
    public ZangiMessage createLocationMessage(String to, String msgInfo, boolean isGroup, String msg) {
        final ZangiMessage message = new ZangiMessage();
        message.setTo(to);
        message.setChat(to);
        message.setFrom(getUsername());
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setMsg(msg);
        message.setMsgInfo(msgInfo);
        message.setMsgTypeByInt(ZangiMessage.MessageType.LOCATION.ordinal());
        long now = System.currentTimeMillis();
        message.setTime(now);
        message.setMsgId("msgId" + String.valueOf(now));

        insertMessage(message);
        sendMessage(message);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (getConnection().isConnected())
                    storage().addMessage(message);
                broadcastMessageSend(message);
            }
        };
        ZangiApplication.getMainExecutorService().execute(r);

        return message;
    }

    @Override
    public void sendTypingState(final boolean tp) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A stop signal with no earlier start is dropped. For example, opening and leaving
                // a chat without typing sends nothing.
                if (!tp && !typingSent) return;
                if (!getConnection().isConnected()) {
                    AppLogger.info(TAG, "!!!!!send typing Thread engine is NOT CONNECTED skipping");
                } else {
                    AppLogger.info(TAG, "Send typing to " + getCurrentJid() + tp);
                    if (getCurrentJid() != null && storage().getBooleanSetting("SHOW_TYPING", true)) {
                        // Recorded before sending, so a later stop is sent only after this start.
                        typingSent = tp;
                        String requestStatusJson = null;
                        try {
                            // If serializing fails, the wrapper is still called, with null.
                            requestStatusJson = mapper.writeValueAsString(new InstMessageRequestStatus(getCurrentJid()));
                        } catch (Exception e) {
                            AppLogger.error(TAG, e.getMessage(), e);
                        }
                        ZangiWrapper.sendTyping(requestStatusJson, tp);
                    }
                }
            }
        };
        ZangiApplication.getMainExecutorService().execute(r);
    }

    @Override
    public void requestCurrentUserStatus() {
        if (getCurrentJid() == null
                || getCurrentJid().length() == 0
                || getCurrentConversation().isGroup())
            return;

        if (!getConnection().isConnected()) return;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                String jid = getCurrentJid();
                if (jid == null || jid.length() == 0) return;
                try {
                    ZangiWrapper.requestUserStatus(mapper.writeValueAsString(new InstMessageRequestStatus(jid)));
                } catch (Exception e) {
                    AppLogger.error(TAG, e.getMessage(), e);
                }
            }
        };
        ZangiApplication.getMainExecutorService().execute(r);
    }

    @Override
    public void requestUserStatus(final String jid) {
        if (!TextUtils.isEmpty(jid) && getConnection().isConnected()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        String requestStatusJson = mapper.writeValueAsString(new InstMessageRequestStatus(jid));
                        ZangiWrapper.requestUserStatus(requestStatusJson);
                    } catch (Exception e) {
                        AppLogger.error(TAG, e.getMessage(), e);
                    }
                }
            };
            ZangiApplication.getMainExecutorService().execute(r);
        }
    }

    @Override
    public void sendOwnOnlineStatus() {
        if (getConnection().isConnected()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    String json = null;
                    try {
                        boolean status = storage().getBooleanSetting("SHOW_ONLINE_STATUS", getSettings().getBooleanSetting("SHOW_ONLINE_STATUS", true));
                        json = mapper.writeValueAsString(new OnlineStatus(status));
                    } catch (Exception e) {
                        AppLogger.error(TAG, e.getMessage(), e);
                    }
                    ZangiWrapper.sendUserStatus(json);
                }
            };
            ZangiApplication.getMainExecutorService().execute(r);
        }
    }

    @Override
    public void sendSeenForChat(final String jid, final boolean seenChat, final boolean seenLast) {
        if (storage().getBooleanSetting("SHOW_SEEN", true)) {
            if (seenChat && (chatOpen || ZangiApplication.isAppInBackground())) return;

            if (jid == null) return;

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    List<ZangiMessage> messages = storage().getMessagesByChat(jid);
                    if (seenLast) {
                        if (messages.size() > 0) {
                            ZangiMessage m = messages.get(messages.size() - 1);
                            sendMessageSeen(m.getFrom(), m.getMsgId());
                        }
                    } else {
                        for (ZangiMessage m : messages) {
                            sendMessageSeen(m.getFrom(), m.getMsgId());
                        }
                    }
                }
            };
            ZangiApplication.getMainExecutorService().execute(r);
        }
    }

    /**
     * Returns true only when connected, serialized and the wrapper returned a positive value. The
     * resender is started after any attempt that reached the wrapper, so a receipt the wrapper
     * refused is retried.
     */
    public boolean sendMessageSeen(String from, String msgId) {
        if (!getConnection().isConnected()) {
            AppLogger.info(TAG, "!!!!!send message seen skipping engine NOT CONNECTED");
            return false;
        }
        MessageSeen seen = new MessageSeen();
        seen.setFrom(from);
        seen.setMsgId(msgId);
        String json;
        try {
            json = mapper.writeValueAsString(seen);
        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage(), e);
            return false;
        }
        AppLogger.info(TAG, "!!!!!send message seen to=" + from);
        int ret = ZangiWrapper.sendMessageSeen(json);
        startSeenResender(from, msgId);
        return ret > 0;
    }

    /**
     * Retries one seen receipt until storage reports it acknowledged. A call made while
     * seenResending is set returns at once. Delays are 1, 3, 5 and then 10 seconds, or 60 seconds
     * at the last step in the background, and wakeResenders can end a wait early.
     */
    public void startSeenResender(final String jid, final String msgId) {
        // A group message is found in its group's chat; jid is its sender, to whom the receipt
        // goes.
        ZangiMessage seenMessage = storage().findMessageById(msgId);
        final String chat = seenMessage != null ? seenMessage.getChat() : jid;
        List msgs = storage().getMessagesByChat(chat);
        // A chat with no stored messages has nothing to confirm.
        if (msgs.isEmpty() || seenResending)
            return;
        seenResending = true;
        final ArrayList<Integer> delays = new ArrayList<Integer>();
        delays.add(1000);
        delays.add(3000);
        delays.add(5000);
        delays.add(10000);
        seenResender = new Thread("Seen Resender Thread") {
            @Override
            public void run() {
                setPriority(Thread.MIN_PRIORITY);
                AppLogger.info(TAG, "!!!!!Seen resending " + seenResending);
                int index = 0;

                while (seenResending && running) {
                    try {
                        // Waiting on the thread's own monitor lets wakeResenders notify it early.
                        synchronized (this) {
                            if (ZangiApplication.isAppInBackground() && index == 3) wait(backgroundWaitMs);
                            else wait(delays.get(index));
                        }

                        // index stops at 3, so later rounds reuse the last delay: 1000, 3000, 5000
                        // and then 10000 ms each round.
                        if (seenResending && index < 3) {
                            index++;
                        }

                        // Offline rounds only wait again. The chat's messages are read afresh in
                        // each connected round.
                        if (!getConnection().isConnected()) {
                            AppLogger.info(TAG, "!!!!!resending SEENS engine NOT CONNECTED skipping");
                            continue;
                        }
                        List<ZangiMessage> messages = storage().getMessagesByChat(chat);

                        ZangiMessage m = null;
                        for (ZangiMessage message : messages) {
                            if (message.getMsgId().equals(msgId)) {
                                m = message;
                            }
                        }
                        // Stops when the message is gone or its receipt was acknowledged.
                        if (m == null) {
                            seenResending = false;
                            continue;
                        }
                        if (m.isSeenDelivered()) {
                            seenResending = false;
                            continue;
                        }
                        MessageSeen seen = new MessageSeen();
                        seen.setFrom(jid);
                        seen.setMsgId(m.getMsgId());
                        String json;
                        try {
                            json = mapper.writeValueAsString(seen);
                        } catch (Exception e) {
                            AppLogger.error(TAG, e.getMessage(), e);
                            // A receipt that cannot be serialized is given up rather than retried.
                            break;
                        }
                        AppLogger.info(TAG, "!!!!!Seen resending time" + delays.get(index));
                        ZangiWrapper.sendMessageSeen(json);
                    } catch (Exception e) {
                        AppLogger.error(TAG, e.getMessage(), e);
                    }
                }
                // Also after a stop or a failed serialization, so a later receipt starts a resender.
                seenResending = false;
            }
        };
        seenResender.start();
    }

    /**
     * Polls the server for the status of every undelivered outgoing message until none is left.
     * Each round waits, then calls checkMessageStatus for each message 50 ms apart. The answers
     * come back as CHECK_STATUS events, which raise statuses or resend. Nothing starts when
     * nothing is undelivered or a resender is already flagged.
     */
    public void startMessageResender() {
        final String jid = getUsername();
        List list = storage().getUndeliveredMessages(jid);
        AppLogger.info(TAG, "!!!!!Is resending check count " + list.size());

        if (list.isEmpty() || messageResending) return;
        messageResending = true;
        final ArrayList<Integer> delays = new ArrayList<Integer>();
        delays.add(1000);
        delays.add(3000);
        delays.add(5000);
        delays.add(10000);
        messageResender = new Thread("Message Resender Thread") {
            @Override
            public void run() {
                setPriority(Thread.MIN_PRIORITY);
                AppLogger.info(TAG, "!!!!!Is resending " + messageResending);
                int index = 0;
                while (messageResending && running) {
                    try {
                        AppLogger.info(TAG, "!!!!!resending time" + delays.get(index));
                        synchronized (this) {
                            // Delays run 1000, 3000, 5000 and then 10000 ms, or backgroundWaitMs
                            // once index is 3 and the app is in the background.
                            if (ZangiApplication.isAppInBackground() && index == 3) wait(backgroundWaitMs);
                            else wait(delays.get(index));
                        }

                        if (messageResending && index < 3) {
                            index++;
                        }

                        if (!getConnection().isConnected()) {
                            AppLogger.info(TAG, "!!!!!resending Thread engine is NOT CONNECTED skipping");
                            continue;
                        }
                        List<ZangiMessage> messages = storage().getUndeliveredMessages(jid);
                        for (ZangiMessage m : messages) {
                            synchronized (this) {
                                // The 50 ms gap spaces the status requests instead of sending them
                                // all at once.
                                wait(50);
                            }
                            AppLogger.info(TAG, "!!!!!Check status for message " + m.toJson());
                            ZangiWrapper.checkMessageStatus(m.getMsgId());
                        }
                        // The loop ends after the first connected round that finds nothing
                        // undelivered. Errors keep the flag and retry next round.
                        messageResending = !messages.isEmpty();
                        if (!messageResending) AppLogger.info(TAG, "!!!!!resending no undelivered items");
                    } catch (Exception e) {
                        AppLogger.error(TAG, e.getMessage(), e);
                    }
                }
                // Cleared so that wakeResenders starts a fresh resender next time.
                messageResender = null;
            }
        };
        messageResender.start();
    }

    /**
     * Restarts file transfers left from an earlier run, on a thread that first waits 2 seconds.
     * Status -5, which the log labels as compression, is marked failed. Only -3 (download) and -2
     * (upload) go further. Failed or canceled transfers are marked failed, and completed thumbnail
     * uploads are finished. An unknown transfer starts again from the beginning, and any other
     * state is resumed with a new listener.
     */
    private void resumeFileTransfers() {
        Thread t = new Thread("message files Rework Thread") {
            @Override
            public void run() {
                setPriority(Thread.MIN_PRIORITY);
                synchronized (this) {
                    try {
                        wait(2000);
                    } catch (InterruptedException e) {
                        AppLogger.error(TAG, getName() + "InterruptedException " + e.toString());
                    }
                }
                List<ZangiMessage> undelivered = storage().getUndeliveredFileMessages();
                AppLogger.debug(TAG, " _TAG_AWS_TAG_  _startReworkMessageFiles_ undeliveredFiles.size() = " + undelivered.size());

                for (ZangiMessage message : undelivered) {
                    if (!message.isFileMessage()) continue;
                    if (message.getMsgStatus() == -5) {
                        markFileLoadFailed(message);
                        AppLogger.debug(TAG, " _TAG_AWS_TAG_  _startReworkMessageFiles_ getMsgStatus =  STATUS_COMPRESS ");
                        continue;
                    } else if (message.getMsgStatus() != -3
                            && message.getMsgStatus() != -2) {
                        continue;
                    }
                    // The state is looked up by the transfer id stored when the transfer started.
                    TransferState state = fileTransfers.getTransferState(message.getFileTransferId());
                    AppLogger.debug(TAG, " _TAG_AWS_TAG_  _startReworkMessageFiles_ transferState =  " + state.name());

                    switch (state) {
                        case FAILED:
                        case PENDING_CANCEL:
                        case CANCELED:
                            markFileLoadFailed(message);
                            break;
                        case COMPLETED:
                            // A completed upload of a full file is left as it is here.
                            switch (message.getMsgType()) {
                                case THUMB_VIDEO:
                                case THUMB_IMAGE:
                                    finishThumbnailUpload(message);
                                    break;
                            }
                            break;
                        case UNKNOWN:
                            if (message.getMsgStatus() == -3) {
                                downloadFile(message);
                            } else if (message.getMsgStatus() == -2) {
                                uploadMessageFile(message);
                            }
                            break;
                        default:
                            resumeTransfer(message);
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Saves an incoming message addressed to us. A missing or non-positive time becomes the
     * current time: 0 is replaced, 12345 is kept. The result is null when the message has no id.
     */
    private Conversation storeMessageConversation(ZangiMessage zangiMessage) {
        Conversation zc = null;
        if (zangiMessage.getMsgId() != null) {
            zangiMessage.setTo(getUsername());
            if (zangiMessage.getTime() == null || zangiMessage.getTime() <= 0) {
                zangiMessage.setTime(System.currentTimeMillis());
            }
            zc = storage().saveMessage(zangiMessage);
        }
        return zc;
    }

    @Override
    public void insertMessage(ZangiMessage message) {
        if (message.getTo() == null || message.getTo().length() == 0) {
            return;
        }
        try {
            message.setUnread(true);
            storage().saveMessage(message);
        } catch (NullPointerException npe) {
            AppLogger.error(TAG, npe.getMessage(), npe);
        }
    }

    /**
     * Builds an outgoing document message without storing or sending it. The path goes to
     * filePath, desc to msg and contact to msgInfo.
     */
    public static ZangiMessage createDocumentMessage(String msg, String desc, String currentJid, boolean su, String contact) {
        ZangiMessage message = new ZangiMessage();
        long now = System.currentTimeMillis();
        message.setTo(currentJid);
        message.setChat(currentJid);
        message.setIncoming(false);
        message.setGroup(su);
        message.setFilePath(msg);
        message.setTime(now);
        message.setMsg(desc);
        message.setMsgInfo(contact);
        message.setMsgId("msgId" + String.valueOf(now));
        message.setMsgTypeByInt(ZangiMessage.MessageType.FILE.ordinal());

        return message;
    }
    /**
     * Builds an outgoing image without storing or sending it. createVideoMessage does the same
     * for a video.
     */
    public static ZangiMessage createImageMessage(String to, String path, String description, boolean su) {
        ZangiMessage message = new ZangiMessage();
        long now = System.currentTimeMillis();
        message.setTo(to);
        message.setChat(to);
        message.setIncoming(false);
        message.setGroup(su);
        message.setFilePath(path);
        message.setTime(now);
        message.setMsgId("msgId" + String.valueOf(now));
        message.setMsgTypeByInt(ZangiMessage.MessageType.IMAGE.ordinal());
        message.setFileDescription(description);
        return message;
    }

    public static ZangiMessage createVideoMessage(String to, String path, String description, boolean su) {
        ZangiMessage message = new ZangiMessage();
        long now = System.currentTimeMillis();
        message.setTo(to);
        message.setChat(to);
        message.setIncoming(false);
        message.setGroup(su);
        message.setFilePath(path);
        message.setTime(now);
        message.setMsgId("msgId" + String.valueOf(now));
        message.setMsgTypeByInt(ZangiMessage.MessageType.VIDEO.ordinal());
        message.setFileDescription(description);
        return message;
    }

    @Override
    public int sendMessage(ZangiMessage msg) {
        if (msg.getTo() == null || msg.getTo().length() == 0) {
            AppLogger.error(TAG, "Jid not specified!!!!!" + msg.toJson());
            return -1;
        }
        AppLogger.info(TAG, "!!!!!Sending message " + msg.toJson());
        if (getConnection().isConnected()) {
            sendMessageBytes(msg);
        }
        startMessageResender();
        return -1;
    }

    @Override
    public ZangiMessage createTextMessage(String to, String text, boolean group) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(to);
        message.setChat(to);
        message.setFrom(getUsername());
        message.setMsg(text);
        message.setIncoming(false);
        message.setGroup(group);
        message.setMsgTypeByInt(ZangiMessage.MessageType.TEXT.ordinal());

        long now = System.currentTimeMillis();
        message.setTime(now);
        message.setMsgId("msgId" + String.valueOf(now));
        insertMessage(message);
        sendMessage(message);
        broadcastMessageSend(message);
        return message;
    }

    @Override
    public ZangiMessage createStickerMessage(String text, String msgInfo, boolean group) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(text);
        message.setChat(text);
        message.setFrom(getUsername());
        message.setMsgInfo(msgInfo);
        message.setIncoming(false);
        message.setGroup(group);
        message.setMsgTypeByInt(ZangiMessage.MessageType.STICKER.ordinal());

        long now = System.currentTimeMillis();
        message.setTime(now);
        message.setMsgId("msgId" + String.valueOf(now));
        insertMessage(message);
        sendMessage(message);
        broadcastMessageSend(message);
        return message;
    }

    @Override
    public void sendFileMessage(final ZangiMessage message) {
        message.setFrom(getUsername());
        try {
            String filePath = message.getFilePath();
            // Images get a copy named msgId plus file name, and thumbnails; videos get
            // thumbnails only. The file size is taken from the temporary file.
            if (message.getMsgType() == ZangiMessage.MessageType.IMAGE) {
                String newFileName = message.getMsgId() + message.getFileName();
                boolean success = DeviceUtils.copyFile(appContext, filePath, newFileName);
                message.createThumbnails(appContext);
            }
            if (message.getMsgType() == ZangiMessage.MessageType.VIDEO) {
                message.createThumbnails(appContext);
            }
            File file = new File(message.getTmpFilePath());
            long length = file.length();
            message.setFileSize(length);
            message.setExtra(filePath);
            // For example, sender 111 and id msgId12345 give the remote path 111/msgId12345.
            String remoteFileName = message.getFrom() + "/" + message.getMsgId();
            message.setFileRemotePath(remoteFileName);
            String thumbPath = DeviceUtils.getMessageFilePath(message);
            if (thumbPath == null) {
                throw new FileNotFoundException("Couldnt find message file to make thumb");
            }
            message.setMsgInfo(thumbPath);
            message.setMsg(message.getFileDescription());
            message.setStatus(-2);
            switch (message.getMsgType()) {
                case IMAGE:
                case VIDEO:
                    createThumbnailPair(message);
                    break;
                default:
                    if (storage().findMessageById(message.getMsgId()) == null) {
                        long now = System.currentTimeMillis();
                        message.setTime(now);
                        insertMessage(message);
                    } else {
                        storage().updateMessage(message);
                    }
                    broadcastMessageSend(message);
                    uploadMessageFile(message);
            }
        } catch (Exception e) {
            markFileLoadFailed(message);
            AppLogger.error(TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    /**
     * Sends an image or video as a thumbnail record first. The pair is linked both ways through
     * rel and shares one timestamp. The thumbnail copies the main message's local path, remote
     * path and size, and is saved, sent and uploaded. The main message is not saved here. When
     * that upload completes, finishThumbnailUpload turns the record into the full message under
     * the main id.
     */
    private void createThumbnailPair(ZangiMessage message) {
        if (message == null) return;

        ZangiMessage thumb = new ZangiMessage();
        thumb.setIncoming(false);
        long now = System.currentTimeMillis();
        thumb.setTime(now);
        message.setTime(now);
        thumb.setMsgId("msgId" + String.valueOf(now));
        message.setRel(thumb.getMsgId());
        thumb.setFrom(message.getFrom());
        thumb.setTo(message.getTo());
        thumb.setChat(message.getChat());
        thumb.setMsgInfo(message.getMsgInfo());
        thumb.setMsg(message.getMsg());
        // Only a video thumbnail is announced here. An image thumbnail is announced by the upload
        // listener when its transfer starts.
        boolean video = false;
        switch (message.getMsgType()) {
            case IMAGE:
                thumb.setMsgTypeByInt(ZangiMessage.MessageType.THUMB_IMAGE.ordinal());
                break;
            case VIDEO:
                thumb.setMsgTypeByInt(ZangiMessage.MessageType.THUMB_VIDEO.ordinal());
                video = true;
                break;
        }
        thumb.setRel(message.getMsgId());
        thumb.setMsgInfo(message.getMsgInfo());
        thumb.setFilePath(message.getFilePath());
        thumb.setExtra(message.getFilePath());
        thumb.setFileRemotePath(message.getFileRemotePath());
        thumb.setFileSize(message.getFileSize());
        thumb.setGroup(message.isGroup());
        thumb.setBaseType(message.getBaseType());
        insertMessage(thumb);
        sendMessage(thumb);
        uploadMessageFile(thumb);
        if (video)
            broadcastMessageSend(thumb);
    }

    /**
     * Returns the stored message named by rel only when it is a thumbnail. It returns null
     * otherwise, including for a null message.
     */
    private ZangiMessage findExistingThumbnail(ZangiMessage m) {
        if (m != null) {
            ZangiMessage temp = storage().findMessageById(m.getRel());
            if (temp != null && temp.isThumbnailMessage()) {
                return temp;
            }
        }
        return null;
    }

    @Override
    public void sendAudioFile(ZangiMessage message) {
        message.setFrom(getUsername());
        try {
            String filePath = message.getFilePath();
            // For audio, a leftover file named msgId plus file name is removed first.
            if (message.getMsgType() == ZangiMessage.MessageType.VOICE) {
                String newFileName = message.getMsgId() + message.getFileName();
                DeviceUtils.removeFile(newFileName, true);
            }
            File file = new File(filePath);
            long length = file.length();
            message.setFileSize(length);
            message.setExtra(filePath);
            String remoteFileName = message.getFrom() + "/" + message.getMsgId();
            message.setFileRemotePath(remoteFileName);
            if (storage().findMessageById(message.getMsgId()) == null) {
                long now = System.currentTimeMillis();
                message.setTime(now);
                insertMessage(message);
            } else {
                storage().updateMessage(message);
            }
            broadcastMessageSend(message);
            uploadMessageFile(message);
            message.setStatus(-2);
        } catch (Exception e) {
            markFileLoadFailed(message);
            AppLogger.error(TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    @Override
    public void sendFile(ZangiMessage message) {
        message.setFrom(getUsername());
        try {
            String filePath = message.getFilePath();
            File file = new File(message.getFilePath());
            long length = file.length();
            message.setFileSize(length);
            message.setExtra(filePath);
            String remoteFileName = message.getFrom() + "/" + message.getMsgId();
            message.setFileRemotePath(remoteFileName);
            if (storage().findMessageById(message.getMsgId()) == null) {
                long now = System.currentTimeMillis();
                message.setTime(now);
                insertMessage(message);
            } else {
                storage().updateMessage(message);
            }
            broadcastMessageSend(message);
            message.setStatus(-2);
            uploadMessageFile(message);
        } catch (Exception e) {
            markFileLoadFailed(message);
            AppLogger.error(TAG, "!!!!!Fail to send file" + e.getMessage());
        }
    }

    @Override
    public void uploadMessageFile(ZangiMessage message) {
        AppLogger.info(TAG, "Start uploading " + message.getMsgId());
        message.setStatus(-2);
        storage().updateMessage(message);
        fileTransfers.upload(message, new UploadListener(message));
    }

    /**
     * Runs when a thumbnail record's upload is done. The temporary file is removed and the stored
     * record becomes the full message. rel gets the thumbnail id, msgId the main id, the type
     * becomes IMAGE or VIDEO and the status -1. It is saved and sent, the UI swaps the ids, and
     * the thumbnail row is deleted. For example, thumbnail msgId200 with rel msgId100 goes out as
     * msgId100 with rel msgId200.
     */
    public void finishThumbnailUpload(ZangiMessage message) {
        final String tmpFilePath = message.getTmpFilePath();
        File file = new File(tmpFilePath);
        if (file.exists()) {
            file.delete();
        }
        final String relId = message.getRel();
        final String msgId = message.getMsgId();
        ZangiMessage m = storage().findMessageById(msgId);

        if (m.isGroup()) {
            m.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
        } else {
            m.setBaseType(ZangiMessage.MessageBaseType.SINGLE_CHAT);
        }

        m.setRel(m.getMsgId());
        m.setMsgId(relId);
        m.setDelivered(false);
        m.setStatus(-1);
        m.setMsgTypeByInt((m.getMsgType().equals(ZangiMessage.MessageType.THUMB_IMAGE) ? (ZangiMessage.MessageType.IMAGE.ordinal()) : (ZangiMessage.MessageType.VIDEO.ordinal())));
        insertMessage(m);
        sendMessage(m);
        broadcastMessageReplace(msgId, relId, m.getChat());
        storage().deleteMessage(msgId);
    }

    /**
     * Confirms receipt of an incoming message to the server. Errors are logged and not rethrown.
     */
    public void sendDeliveryConfirmation(ZangiMessage message) {
        try {
            AppLogger.info(TAG, "!!!!!DeliveredReply" + message.toConfirmJson());
            ZangiWrapper.sendDeliveryMessage(message.toConfirmJson());
        } catch (Exception e) {
            AppLogger.error(TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean start2() {
        running = true;
        sendAppBroadcast(new Intent("com.zalrebex.bipmeapp.LOGIN_SUCCESS"));
        fileTransfers.isEnabled();
        startMessageResender();
        resumeFileTransfers();
        AppLogger.info(TAG, "Messaging Service started");
        return true;
    }

    @Override
    public synchronized boolean stop() {
        if (running) {
            AppLogger.info(TAG, "MessagingService stopping");
            running = false;
        }
        return true;
    }

    @Override
    public void setCurrentJid(String jid) {
        AppLogger.info(TAG, "!!!!!Set Current JID=" + jid);
        currentJid = jid;
    }

    @Override
    public void setChatOpen(boolean open) {
        chatOpen = open;
    }

    @Override
    public String getCurrentJid() {
        return currentJid;
    }

    @Override
    public void setCurrentConversation(Conversation zc) {
        currentConversation = zc;
        setResolvedJid(getCurrentJid());
        if (zc == null) {
            setCurrentJid((String) null);
        } else {
            setCurrentJid(zc.getConversationJid());
        }
    }

    @Override
    public Conversation getCurrentConversation() {
        return currentConversation;
    }

    public void setResolvedJid(String jid) {
        resolvedJid = jid;
    }

    /**
     * Our account name, read from the settings under a fixed key. It is null when unset, and then
     * sent messages carry no sender.
     */
    private String getUsername() {
        return getSettings().getStringSetting("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
    }

    @Override
    public void cancelFileTransfer(String msgId) {
        ZangiMessage message = chatStorage.findMessageById(msgId);
        if (message != null) {
            fileTransfers.cancel(message.getFileTransferId());
        }
    }

    /**
     * Resumes a transfer by id with the given callback. Any type other than upload or download
     * does nothing.
     */
    public void startTransfer(int transferId, TransferType type, boolean isImage, TransferCallback callback) {
        switch(type) {
            case UPLOAD:
                fileTransfers.resume(transferId, callback);
                break;
            case DOWNLOAD:
                fileTransfers.resume(transferId, isImage, callback);
                break;
            default:
                break;
        }
    }

    /**
     * Status -2 resumes an upload and -3 a download, each with a new listener bound to this
     * message. Any other status reaches the default branch of startTransfer, and nothing happens.
     */
    public void resumeTransfer(ZangiMessage message){
        if (message != null) {
            TransferCallback callback = null;
            TransferType transferType = TransferType.ANY;
            if (message.getMsgStatus() == -2) {
                callback = new UploadListener(message);
                transferType = TransferType.UPLOAD;
            } else if (message.getMsgStatus() == -3) {
                callback = new DownloadListener(message);
                transferType = TransferType.DOWNLOAD;
            }
            startTransfer(message.getFileTransferId(), transferType, !message.isGroup(), callback);
        } else {
            AppLogger.error(TAG, " _TAG_AWS_TAG_ _zangiMessage is NULL resume");
        }
    }

    private void startDownloadTransfer(ZangiMessage message) {
        // The listener carries this message, so completion updates the same object that is stored.
        fileTransfers.download(message, new DownloadListener(message));
    }

    @Override
    public void setTransferListener(ZangiMessage message, TransferCallback callback) {
        // Attaches an extra callback to a running transfer, looked up by the message's transfer
        // id.
        fileTransfers.registerAwsCallback(message.getFileTransferId(), callback);
    }

    /**
     * Only the three compression states are broadcast, with progress, state, message id and type.
     * Transfer states are ignored here.
     */
    public void broadcastCompressionProgress(int progress, CompressionState state, String msgId, int msgType) {
        switch (state) {
            case COMPRESSED:
            case COMPRESSING:
            case COMPRESS_FAILED:
                Intent intent = new Intent("com.zalrebex.bipmeapp.MEDIA_FILE_CONVERT");
                intent.putExtra("com.zalrebex.bipmeapp.MEDIA_FILE_PROGRESS", progress);
                intent.putExtra("com.zalrebex.bipmeapp.MEDIA_FILE_STATE", state);
                intent.putExtra("com.zalrebex.bipmeapp.MESSAGE_ID", msgId);
                intent.putExtra("com.zalrebex.bipmeapp.MESSAGE_TYPE", msgType);
                sendAppBroadcast(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Progress states. broadcastCompressionProgress forwards only COMPRESSING, COMPRESSED and
     * COMPRESS_FAILED.
     */
    public enum CompressionState {
        COMPRESSING, COMPRESSED, UPLOADING, DOWNLOADING, UPLOADED, DOWNLOADED, COMPRESS_FAILED, DOWNLOAD_FAILED, UPLOAD_FAILED;
    }

    /**
     * Callback for one outgoing file message. It steps that message's status as the transfer
     * proceeds and keeps the stored copy in line.
     */
    private class UploadListener implements TransferCallback {
        ZangiMessage message;
        UploadListener(ZangiMessage message) {
            this.message = message;
        }
        @Override
        public void onCanceled() {
            // A canceled upload is saved as -4 but not broadcast.
            message.setStatus(-4);
            storage().updateMessage(message);
        }
        @Override
        public void onError(int transferId, Object result) {
            markFileLoadFailed(message);
        }

        @Override
        public void onCompleted(int transferId, String localFileName) {
            long time = System.currentTimeMillis();
            ZangiMessage.MessageType type = message.getMsgType();
            switch (type) {
                case VIDEO:
                case IMAGE:
                    final String tmpFilePath = message.getTmpFilePath();
                    File file = new File(tmpFilePath);
                    if (file.exists()) {
                        file.delete();
                    }
                default:
                    AppLogger.info("UPDATE_MESSAGE_DUR", "START_UPDATE  =========  " + time);
                    String fileRemotePath = message.getFrom() + "/" + message.getMsgId();
                    message.setFileRemotePath(fileRemotePath);
                    message.setStatus(-1);
                    storage().updateMessage(message);
                    broadcastMessageUpdate(message);
                    sendMessage(message);
                    long duration = System.currentTimeMillis() - time;
                    AppLogger.info("UPDATE_MESSAGE_DUR", "END_UPDATE  =========  " + duration);
                    break;
                case THUMB_IMAGE:
                case THUMB_VIDEO:
                    finishThumbnailUpload(message);
                    break;
            }
        }

        @Override
        public void onProgress(int transferId, long increment) {

        }

        @Override
        public void onFailed(int transferId) {
            markFileLoadFailed(message);
        }

        @Override
        public void onStorageFull(int transferId) {
            broadcastFullMemory();
        }

        @Override
        public void onStarted(int transferId) {
            chatStorage.setTransferId(message.getMsgId(), transferId);
            message.setFileTransferId(transferId);
            switch (message.getMsgType()) {
                case THUMB_VIDEO:
                    message.setStatus(-2);
                    chatStorage.updateMessage(message);
                    broadcastMessageUpdate(message);
                    break;
                default:
                    broadcastMessageSend(message);
            }
        }
    }

    /**
     * Callback for one incoming file message, created by downloadFile or resumeTransfer.
     */
    private class DownloadListener implements TransferCallback {
        ZangiMessage message;

        DownloadListener(ZangiMessage message) {
            this.message = message;
        }
        @Override
        public void onCanceled() {
            message.setStatus(-4);
            storage().updateMessage(message);
        }

        @Override
        public void onCompleted(int transferId, String localFileName) {
            int duration;
            message.setFilePath(localFileName);
            if (message.getMsgType() == ZangiMessage.MessageType.IMAGE) {
                try {
                    // The shared lock keeps concurrent image downloads from decoding and saving
                    // thumbnails at the same time.
                    synchronized (fileSaveLock) {
                        Bitmap thumbnail = DeviceUtils.decodeBitmap(message.getFilePath(), DeviceUtils.THUMBNAIL_SIZE);
                        DeviceUtils.saveBitmap(StoragePaths.thumbnailDirectory + message.getFileName(), thumbnail);
                    }
                } catch (IOException e) {
                    AppLogger.error(TAG, "IOException = " + e.toString());
                }
                duration = 0;
                message.setFileDuration(duration);
                broadcastCacheRemove(message.getMsgId());
            }
            else if (message.getMsgType() == ZangiMessage.MessageType.VIDEO) {
                try {
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(message.getFilePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                    Bitmap resizedThumb = DeviceUtils.scaleBitmap(bitmap, DeviceUtils.THUMBNAIL_SIZE, appContext);
                    DeviceUtils.saveBitmap(message.getThumbPath(), resizedThumb);
                } catch (Exception e) {
                    AppLogger.error(TAG, e.toString());
                }
                broadcastCacheRemove(message.getMsgId());
                // The player is created only to read the duration and is released right away.
                MediaPlayer mp = MediaPlayer.create(appContext, Uri.parse(message.getFilePath()));
                duration = 0;
                if (mp != null) {
                    duration = mp.getDuration();
                    mp.release();
                }
                message.setFileDuration(duration);
                broadcastCacheRemove(message.getMsgId());
            } else {
                message.setFileDuration(0);
            }
            message.setStatus(2);
            storage().updateMessage(message);
            broadcastMessageUpdate(message);
            File file = new File(message.getFilePath());
            // The scanner connects itself when constructed and disconnects after the scan.
            MediaScanner mediaScanner = new MediaScanner(appContext, file);
            ZangiMessage.MessageType type = message.getMsgType();
            if (!message.isValidFile()) {
                AppLogger.error(TAG, "FILE NOT YET DOWNLOADED, CANT DELETE");
                message.setStatus(-4);
                storage().updateMessage(message);
                broadcastMessageUpdate(message);
                return;
            }
        }

        @Override
        public void onProgress(int transferId, long increment) {

        }

        @Override
        public void onFailed(int transferId) {
            markFileLoadFailed(message);
        }

        @Override
        public void onStorageFull(int transferId) {
            broadcastFullMemory();
        }

        @Override
        public void onError(int transferId, Object error) {
            markFileLoadFailed(message);
        }

        @Override
        public void onStarted(int transferId) {
            // Records the transfer id so the download can be resumed or canceled later.
            chatStorage.setTransferId(message.getMsgId(), transferId);
            broadcastMessageUpdate(message);
        }
    }

    private void broadcastFullMemory() {
        Intent intent = new Intent("com.zalrebex.bipmeapp.FULL_MEMORY");
        sendAppBroadcast(intent);
    }

    /**
     * Restricting the intent to our own package keeps every broadcast from this class inside the
     * app.
     */
    private void sendAppBroadcast(Intent intent) {
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }

    /**
     * A new thread starts on each call. The groupCheckLock then makes concurrent checks take
     * turns.
     */
    public void startGroupCheck() {
        if (!running)
            return;
        new GroupCheckThread().start();
    }

    /**
     * Resends every pending group request after a reconnect. Each stored group's states are walked
     * with 200 ms between them, and each state maps to its send call. States stay until a server
     * result removes them, so each check repeats a request until it is confirmed. Pending kicks
     * are sent last.
     */
    private class GroupCheckThread extends Thread {
        @Override
        public void run() {
            if (!getConnection().isConnected() || !ZangiApplication.isNetworkConnected()) {
                AppLogger.info(TAG, "GroupCheckThread NOT REGISTERED, SKIPPING");
                return;
            }
            AppLogger.debug(TAG, "GroupCheckThread check start");
            synchronized (groupCheckLock) {
                AppLogger.debug(TAG, "GroupCheckThread locked state");
                List<Conversation> conversations = chatStorage.getGroupConversations();
                if (conversations == null)
                    return;
                for (final Conversation zc : conversations) {
                    GroupChat group = zc.getGroup();
                    for (GroupChat.GroupState state : group.getStates()) {
                        synchronized (this) {
                            try {
                                wait(200);
                            } catch (InterruptedException e) {
                                AppLogger.error(TAG, e.getMessage());
                            }
                        }
                        switch (state) {
                            case INFO_NEEDED:
                                AppLogger.debug(TAG, "GroupCheckThread group INFO needed g_name=" + zc.getGroup().getTitle());
                                sendGroupInfo(zc);
                                break;
                            case GROUP_CREATED:
                                AppLogger.debug(TAG, "GroupCheckThread group CREATE needed g_name=" + zc.getGroup().getTitle());
                                sendGroupCreate(zc);
                                break;
                            case MEMBER_ADDED:
                                AppLogger.debug(TAG, "GroupCheckThread group JOIN needed g_name=" + zc.getGroup().getTitle());
                                sendInviteMembers(zc.getGroup());
                                break;
                            case MEMBER_REMOVED:
                                AppLogger.debug(TAG, "GroupCheckThread group LEAVE needed g_name=" + zc.getGroup().getTitle());
                                sendLeaveGroup(zc);
                                break;
                            case NAME_CHANGED:
                                AppLogger.debug(TAG, "GroupCheckThread group NAME_CHANGED needed g_name=" + zc.getGroup().getTitle());
                                sendGroupNameChange(zc);
                                break;
                            case AVATAR_CHANGED:
                                AppLogger.debug(TAG, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + zc.getGroup().getTitle());
                                uploadGroupAvatar(zc, false);
                                break;
                            default:
                                break;
                        }
                    }
                }
                for (GroupMember gm : chatStorage.getPendingKickMembers()) {
                    sendKickMember(gm);
                }
            }
        }
    }

    /**
     * Requests the server's group info by sending our local group JSON. Nothing is sent when it
     * cannot be serialized.
     */
    private void sendGroupInfo(final Conversation zc) {
        String GROUP_INFO = ZangiGroupChatJson.toJsonString(GroupChat.toJson(zc.getGroup()));
        if (GROUP_INFO != null ) {

            ZangiWrapper.sendChatGroupINFO(GROUP_INFO);
        }
    }

    @Override
    public void createGroup(final Conversation zc) {
        if (zc == null)
            return;
        GroupChat gc = zc.getGroup();
        if (gc == null)
            return;
        gc.addState(GroupChat.GroupState.GROUP_CREATED);
        chatStorage.saveGroupChat(gc);
        zc.setGroup(gc);
        sendGroupCreate(zc);
        AppLogger.info("GOUP_CREATE", "     MESSAGING_SERVICE_CREATE_JID ==== " + zc.getConversationJid());
        chatStorage.saveConversation(zc);
        broadcastGroupRoomChange(gc.getRoomUid(), "com.zalrebex.bipmeapp.GROUP_CHAT_CREATED");
    }

    private void sendGroupCreate(final Conversation zc) {
        ZangiWrapper.sendCreateGroup(ZangiGroupChatJson.toJsonString(GroupChat.toJson(zc.getGroup())));
    }

    @Override
    public void leaveGroup(final Conversation zc, boolean clearHistory) {
        if (zc == null)
            return;
        GroupChat gc = zc.getGroup();
        if (gc == null)
            return;

        if (clearHistory) {
            gc.addState(GroupChat.GroupState.MEMBER_REMOVED);
            GroupMember m = new GroupMember(getUsername(), GroupMember.MemberRole.GROUP_USER);
            gc.removeMember(m);
            chatStorage.updateGroupChat(gc);
            broadcastGroupChange(zc, "com.zalrebex.bipmeapp.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST");
            storage().deleteConversation(zc);
            sendLeaveGroup(zc);
        } else {
            gc.addState(GroupChat.GroupState.MEMBER_REMOVED);
            GroupMember m = new GroupMember(getUsername(), GroupMember.MemberRole.GROUP_USER);
            gc.removeMember(m);
            chatStorage.updateGroupChat(gc);
            broadcastGroupChange(zc, "com.zalrebex.bipmeapp.GROUP_CHAT_LEAVE_ROOM");
            sendLeaveGroup(zc);
        }
    }

    /**
     * The leave request carries only the room uid.
     */
    private void sendLeaveGroup(final Conversation zc) {
        ZangiGroupChatJson gcj = new ZangiGroupChatJson();
        gcj.setRoomUid(zc.getGroup().getRoomUid());
        ZangiWrapper.sendLeaveFromGroup(ZangiGroupChatJson.toJsonString(gcj));
    }

    @Override
    public void kickMember(final Conversation zc, final GroupMember gm) {
        if (zc == null || gm == null)
            return;
        gm.setRole(GroupMember.MemberRole.KICKED_USER.ordinal());
        chatStorage.saveGroupMember(gm);
        broadcastGroupChange(zc, "com.zalrebex.bipmeapp.GROUP_CHAT_KICK_USER");
        sendKickMember(gm);
    }

    /**
     * The payload names only the room uid and the kicked jid, sent with the plain user role.
     */
    private void sendKickMember(GroupMember gm) {
        GroupChat gc = new GroupChat();
        gc.setRoomUid(gm.getChatUid());
        GroupMember m = new GroupMember(gm.getChatJid(), GroupMember.MemberRole.GROUP_USER);
        gc.addMember(m);
        ZangiWrapper.sendKickMemberFromGroup(ZangiGroupChatJson.toJsonString(GroupChat.toJson(gc)));
    }

    @Override
    public void addMember(final Conversation zc, final GroupMember m) {
        if (zc == null)
            return;
        Conversation tmp = chatStorage.getConversationById(zc.getConversationId());
        GroupChat gc = tmp.getGroup();

        gc.addMember(m);
        gc.addState(GroupChat.GroupState.MEMBER_ADDED);
        chatStorage.updateGroupChat(gc);
        broadcastGroupChange(zc, "com.zalrebex.bipmeapp.GROUP_CHAT_JOIN_ROOM");

        GroupChat gcj = new GroupChat();
        gcj.setRoomUid(gc.getRoomUid());
        for (GroupMember member : gc.getMembers()) {
            gcj.addMember(member);
        }
        sendInviteMembers(gcj);
    }

    private void sendInviteMembers(final GroupChat gc) {
        ZangiWrapper.sendInviteMembersToJoinGroup(ZangiGroupChatJson.toJsonString(GroupChat.toJson(gc)));
    }

    @Override
    public void changeGroupName(final Conversation zc, String name) {
        if (zc == null)
            return;
        GroupChat gc = zc.getGroup();
        if (gc == null)
            return;

        gc.setTitle(name);
        gc.addState(GroupChat.GroupState.NAME_CHANGED);
        AppLogger.info(TAG, "Group GROUP_CHANGE grid=" + gc.getRoomUid());
        chatStorage.updateGroupChat(gc);
        broadcastGroupChange(zc, "com.zalrebex.bipmeapp.GROUP_CHAT_CHANGE_ROOM");
        sendGroupNameChange(zc);
    }

    /**
     * The rename request carries only the room uid and the new title.
     */
    private void sendGroupNameChange(final Conversation zc) {
        ZangiGroupChatJson gcj = new ZangiGroupChatJson();
        gcj.setRoomUid(zc.getGroup().getRoomUid());
        gcj.setTitle(zc.getGroup().getTitle());
        ZangiWrapper.sendChangeGroupName(ZangiGroupChatJson.toJsonString(gcj));
    }

    /**
     * Tells the server the avatar changed, with the room uid, the avatar size and the title.
     */
    private void sendGroupAvatarChange(final Conversation zc) {
        ZangiGroupChatJson gcj = new ZangiGroupChatJson();
        gcj.setRoomUid(zc.getGroup().getRoomUid());
        gcj.setAvatarSize(zc.getGroup().getAvatarSize());
        gcj.setTitle(zc.getGroup().getTitle());
        ZangiWrapper.sendChangeGroupAvatar(ZangiGroupChatJson.toJsonString(gcj));
    }

    @Override
    public void uploadGroupAvatar(final Conversation zc, final boolean imOnly) {
        GroupChat gc = zc.getGroup();
        gc.addState(GroupChat.GroupState.AVATAR_CHANGED);
        chatStorage.updateGroupChat(gc);
        AppLogger.info(TAG, "uploading group avatars");
        avatarTransfers.upload(zc, new TransferCallback() {

            @Override
            public void onCanceled() {

            }

            @Override
            public void onError(int transferId, Object result) {

            }

            @Override
            public void onCompleted(int transferId, String localFileName) {
                if (localFileName.endsWith("avatar.png") || localFileName.endsWith("avatar")) {
                    if (imOnly) {
                        zc.getGroup().setAvatarSize(100L);
                        return;
                    }
                    AppLogger.info(TAG, "uploading group avatars SUCCESSFUL grid=" + zc.getGroup().getRoomUid());
                    zc.getGroup().addState(GroupChat.GroupState.AVATAR_CHANGED);
                    chatStorage.saveGroupChat(zc.getGroup());
                    sendGroupAvatarChange(zc);
                }
            }

            @Override
            public void onProgress(int transferId, long increment) {

            }

            @Override
            public void onFailed(int transferId) {

            }

            @Override
            public void onStorageFull(int transferId) {
                broadcastFullMemory();
            }

            @Override
            public void onStarted(int transferId) {

            }
        });
    }

    public void downloadGroupAvatar(final Conversation zc) {
        // Fetches a group's avatar. When a file named avatar.png or avatar completes, the UI is
        // told the room's avatar changed. Other outcomes apart from a full storage are ignored.
        avatarTransfers.download(zc, new TransferCallback() {

            @Override
            public void onCanceled() {

            }

            @Override
            public void onError(int transferId, Object result) {

            }

            @Override
            public void onCompleted(int transferId, String localFileName) {
                if (localFileName.endsWith("avatar.png") || localFileName.endsWith("avatar")) {
                    broadcastGroupChange(zc, "com.zalrebex.bipmeapp.GROUP_CHAT_CHANGE_ROOM_AVA");
                }
            }

            @Override
            public void onProgress(int transferId, long increment) {

            }

            @Override
            public void onFailed(int transferId) {

            }

            @Override
            public void onStorageFull(int transferId) {
                broadcastFullMemory();
            }

            @Override
            public void onStarted(int transferId) {

            }
        });
    }

    /**
     * Sends the group's room uid and the conversation jid under the given action.
     */
    private void broadcastGroupChange(Conversation zc, String action) {
        Intent intent = new Intent(action);
        GroupChat gc = zc.getGroup();
        intent.putExtra("com.zalrebex.bipmeapp.GROUP_CHAT_ROOMID", gc.getRoomUid());
        intent.putExtra("com.zalrebex.bipmeapp.c_jid", zc.getConversationJid());
        sendAppBroadcast(intent);
    }

    /**
     * The room uid is sent as both room id and jid, for callers that have no conversation.
     */
    private void broadcastGroupRoomChange(String room, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("com.zalrebex.bipmeapp.GROUP_CHAT_ROOMID", room);
        intent.putExtra("com.zalrebex.bipmeapp.c_jid", room);
        sendAppBroadcast(intent);
    }

    /**
     * Applies group system messages to the local group. An empty title triggers a group info
     * request. Our own text is returned unchanged, and so is our own leave when the group
     * has at most one member. For join, leave, avatar, rename and kick, msgInfo holds
     * the affected member or the new title. Changes from other senders are applied and saved,
     * while our own only broadcast.
     */
    private ZangiMessage processGroupMessage(final ZangiMessage m) {
        if (m.getBaseType().equals(ZangiMessage.MessageBaseType.GROUP_CHAT)) {
            String messageFrom = m.getFrom();
            String groupJid = m.getChat();
            boolean fromMe = m.getFrom().contains(getUsername());
            Conversation conv = chatStorage.getConversationByJid(groupJid);
            String groupName = conv.getGroup().getTitle();
            if (groupName == null || groupName.equals("")) {
                GroupChat gc = conv.getGroup();
                AppLogger.info(TAG, "Group INFO needed gr_name=" + gc.getRoomUid());
                gc.addState(GroupChat.GroupState.INFO_NEEDED);
                chatStorage.updateGroupChat(gc);
                sendGroupInfo(conv);
            }
            if (fromMe) {
                if (m.getMsgType() == ZangiMessage.MessageType.GROUP_LEAVE) {
                    broadcastGroupRoomChange(groupJid, "com.zalrebex.bipmeapp.GROUP_CHAT_LEAVE_ROOM");
                    // Counts the stored members after our leave. One or fewer ends handling here,
                    // and the message is returned unchanged.
                    boolean result = chatStorage.getConversationByJid(groupJid).getGroup().getMembers().size() <= 1;
                    if (result) return m;
                } else if (m.getMsgType() == ZangiMessage.MessageType.TEXT) {
                    return m;
                }
            }
            String name = "";
            ZangiContact contact = AppComponents.getInstance().getContactManager().getContactByJid(m.getFrom());
            if (contact != null) {
                name = contact.getName();
            } else {
                Profile profile = AppComponents.getInstance().getProfileManager().getProfile(m.getFrom());
                if (profile != null) {
                    if (!NumberUtils.isBlank(profile.getFirstName()) && !NumberUtils.isBlank(profile.getLastName())) {
                        name = profile.getFirstName() + " " + profile.getLastName();
                    } else if (!NumberUtils.isBlank(profile.getFirstName())) {
                        name = profile.getFirstName();
                    } else {
                        name = "+" + m.getFrom();
                    }
                } else {
                    name = "+" + m.getFrom();
                }
            }
            String whoJoinName = "";
            if (m.getMsgType() == ZangiMessage.MessageType.GROUP_JOIN) {
                ZangiContact whoJoinContact = AppComponents.getInstance().getContactManager().getContactByJid(m.getMsgInfo());
                if (whoJoinContact != null) {
                    whoJoinName = whoJoinContact.getName();
                } else {
                    whoJoinName = "+" + m.getMsgInfo();
                }
            }

            // whoJoinName is a contact name or + and the joined jid. It contains our username when
            // the joined jid contains it and no contact was found; for example, +111 contains 111.
            boolean containsUser = whoJoinName.contains(getUsername());

            if (m.getMsgType() == ZangiMessage.MessageType.GROUP_LEAVE) {
                if (!fromMe) {
                    conv.getGroup().removeMember(new GroupMember(m.getMsgInfo(), GroupMember.MemberRole.GROUP_USER));
                    chatStorage.updateGroupChat(conv.getGroup());
                }
                AppLogger.info(TAG, "Group LEAVE room needed gr_name=" + conv.getGroup().getTitle());
                broadcastGroupChange(conv, "com.zalrebex.bipmeapp.GROUP_CHAT_LEAVE_ROOM");
            } else if (m.getMsgType() == ZangiMessage.MessageType.GROUP_JOIN) {
                if (!fromMe) {
                    conv.getGroup().addMember(new GroupMember(m.getMsgInfo(), GroupMember.MemberRole.GROUP_USER));
                    chatStorage.updateGroupChat(conv.getGroup());
                    broadcastGroupChange(conv, "com.zalrebex.bipmeapp.GROUP_CHAT_JOIN_ROOM");
                }
                AppLogger.info(TAG, "Group JOIN room needed gr_name=" + conv.getGroup().getTitle());
                // Someone else added us, so the full group info is requested.
                if (!fromMe && containsUser) {
                    sendGroupInfo(conv);
                }
            } else if (m.getMsgType() == ZangiMessage.MessageType.GROUP_RENAME) {
                if (!fromMe) {
                    conv.getGroup().setTitle(m.getMsgInfo());
                    chatStorage.updateGroupChat(conv.getGroup());
                }
                AppLogger.info(TAG, "Group CHANGE_ROOM grid=" + conv.getGroup().getRoomUid());
                broadcastGroupChange(conv, "com.zalrebex.bipmeapp.GROUP_CHAT_CHANGE_ROOM");
            } else if (m.getMsgType() == ZangiMessage.MessageType.GROUP_AVATAR) {
                if (!fromMe) {
                    // Another member changed the avatar, so it is downloaded. Our own change was
                    // uploaded already.
                    downloadGroupAvatar(conv);
                }
                AppLogger.info(TAG, "Group CHANGE_ROOM_AVATAR gr_name=" + conv.getGroup().getTitle());
            } else if (m.getMsgType() == ZangiMessage.MessageType.GROUP_KICK) {
                if (!fromMe) {
                    conv.getGroup().removeMember(new GroupMember(m.getMsgInfo(), GroupMember.MemberRole.GROUP_USER));
                    chatStorage.updateGroupChat(conv.getGroup());
                    broadcastGroupChange(conv, "com.zalrebex.bipmeapp.GROUP_CHAT_KICK_USER");
                }
                AppLogger.info(TAG, "Group LEAVE room needed gr_name=" + conv.getGroup().getTitle());
            }
        }
        return m;
    }

    /**
     * Handles group create and info notices from the server, and lets other instant types pass. A
     * create notice marks the stored group GROUP_CREATED and saves the conversation. An info
     * notice builds the group from the payload, keeps the local group id and marks INFO_NEEDED. If
     * that update succeeds, the change is announced and the avatar fetched.
     */
    private void handleGroupInstMessage(MessageEvent mesEvent) throws IOException {
        if (mesEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_CREATE)) {
            ZangiGroupChatJson mes = mapper.readValue(mesEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
            });
            Conversation zc = chatStorage.getConversationByJid(mes.getRoomUid());
            AppLogger.info("GOUP_CREATE", "     MESSAGING_SERVICE_GROUP_CREATE_INST_JID ==== " + zc.getConversationJid());
            GroupChat gc = zc.getGroup();
            gc.addState(GroupChat.GroupState.GROUP_CREATED);
            AppLogger.info(TAG, "Group CREATE RECEIVED needed gr_name=" + gc.getTitle());
            zc.setGroup(gc);
            if (chatStorage.saveConversation(zc)) {
            }
        } else if (mesEvent.getInstMessageType().equals(InstMessageType.ZLChatGroup_INFO)) {
            ZangiGroupChatJson mes = mapper.readValue(mesEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
            });
            Conversation zc = chatStorage.getConversationByJid(mes.getRoomUid());
            AppLogger.info("GOUP_CREATE", "     MESSAGING_SERVICE_GROUP_INFO_INST_JID ==== " + zc.getConversationJid());
            GroupChat gc = new GroupChat(mes);
            gc.addState(GroupChat.GroupState.INFO_NEEDED);
            gc.setGroupId(zc.getGroupId());
            AppLogger.info(TAG, "Group INFO RECEIVED needed gr_name=" + gc.getTitle());
            if (chatStorage.updateGroupChat(gc)) {
                broadcastGroupRoomChange(gc.getRoomUid(), "com.zalrebex.bipmeapp.GROUP_CHAT_UPDATED");
                downloadGroupAvatar(zc);
            }
        }
    }

    /**
     * Server results for our own group requests. Each one clears the stored group's pending state
     * of the confirmed request, and a kick result deletes every member with the kicked role.
     */
    private void handleGroupEventType(MessageEvent messageEvent) throws IOException {
        switch (messageEvent.getInstMessageType()) {
            case ZLChatGroup_CREATE:
                ZangiGroupChatJson createResult = mapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                Conversation createChat = chatStorage.getConversationByJid(createResult.getRoomUid());
                GroupChat createGroup = createChat.getGroup();
                if (createGroup != null) {
                    createGroup.removeState(GroupChat.GroupState.GROUP_CREATED);
                    chatStorage.saveGroupChat(createGroup);
                }
                break;
            // Invite and join results both clear MEMBER_ADDED.
            case ZLChatGroup_INVITE:
                ZangiGroupChatJson inviteResult = mapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                Conversation inviteChat = chatStorage.getConversationByJid(inviteResult.getRoomUid());
                GroupChat inviteGroup = inviteChat.getGroup();
                if (inviteGroup != null) {
                    inviteGroup.removeState(GroupChat.GroupState.MEMBER_ADDED);
                    chatStorage.saveGroupChat(inviteGroup);
                }
                break;
            case ZLChatGroup_JOIN:
                ZangiGroupChatJson joinResult = mapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                Conversation joinChat = chatStorage.getConversationByJid(joinResult.getRoomUid());
                GroupChat joinGroup = joinChat.getGroup();
                if (joinGroup != null) {
                    joinGroup.removeState(GroupChat.GroupState.MEMBER_ADDED);
                    chatStorage.saveGroupChat(joinGroup);
                }
                break;
            case ZLChatGroup_LEAVE:
                ZangiGroupChatJson leaveResult = mapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                Conversation leaveChat = chatStorage.getConversationByJid(leaveResult.getRoomUid());
                GroupChat leaveGroup = leaveChat.getGroup();
                if (leaveGroup != null) {
                    leaveGroup.removeState(GroupChat.GroupState.MEMBER_REMOVED);
                    chatStorage.saveGroupChat(leaveGroup);
                }
                break;
            case ZLChatGroup_CHANGE_GROUP_AVATAR:
                ZangiGroupChatJson avatarResult = mapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                Conversation avatarChat = chatStorage.getConversationByJid(avatarResult.getRoomUid());
                GroupChat avatarGroup = avatarChat.getGroup();
                if (avatarGroup != null) {
                    avatarGroup.removeState(GroupChat.GroupState.AVATAR_CHANGED);
                    chatStorage.saveGroupChat(avatarGroup);
                }
                break;
            case ZLChatGroup_CHANGENAME:
                ZangiGroupChatJson renameResult = mapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                Conversation renameChat = chatStorage.getConversationByJid(renameResult.getRoomUid());
                GroupChat renameGroup = renameChat.getGroup();
                if (renameGroup != null) {
                    renameGroup.removeState(GroupChat.GroupState.NAME_CHANGED);
                    chatStorage.saveGroupChat(renameGroup);
                }
                break;
            case ZLChatGroup_KICK:
                ZangiGroupChatJson kickResult = mapper.readValue(messageEvent.getMessage(), new TypeReference<ZangiGroupChatJson>() {
                });
                Conversation kickChat = chatStorage.getConversationByJid(kickResult.getRoomUid());
                GroupChat kickGroup = kickChat.getGroup();
                // Only members still marked KICKED_USER are deleted, so a kick result removes
                // every kick recorded so far.
                for (GroupMember gm : kickGroup.getMembers()) {
                    if (gm.getRole() == GroupMember.MemberRole.KICKED_USER.ordinal()) {
                        chatStorage.deleteGroupMember(gm);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies only to text messages in chats with auto-translate on. The first translation of
     * the first result replaces the text; an empty result or any error keeps the original.
     */
    private void autoTranslate(ZangiMessage zangiMessage) {
        if (zangiMessage.getMsgType() == ZangiMessage.MessageType.TEXT) {
            boolean is_auto_translate_on = storage().isAutoTranslateOn(zangiMessage.getChat());
            AppLogger.debug(" __AUTO_TRANSLATE_LOG_TAG__ ", "is_auto_translate_on = " + is_auto_translate_on);
            if (is_auto_translate_on) {
                try {
                    AppLogger.debug(" __AUTO_TRANSLATE_LOG_TAG__ ", "original text = " + zangiMessage.getMsg());
                    if (!TextUtils.isEmpty(zangiMessage.getMsg())) {
                        // An empty result list or translation list throws here, and the Throwable
                        // handler then keeps the original text.
                        TranslationResponse response = ZangiServiceClient.getInstance().translate(zangiMessage.getMsg()).getResult().getItems().get(0);
                        String text = response.getTranslations().get(0).getText();
                        AppLogger.debug(" __AUTO_TRANSLATE_LOG_TAG__ ", "translated text = " + text);
                        if (!TextUtils.isEmpty(text)) {
                            zangiMessage.setMsg(text);
                        } else {
                            AppLogger.debug(" __AUTO_TRANSLATE_LOG_TAG__ ", "translated text is empty");
                        }
                    } else {
                        AppLogger.debug(" __AUTO_TRANSLATE_LOG_TAG__ ", "original text is empty");
                    }
                } catch (Throwable e) {
                    AppLogger.error(" __AUTO_TRANSLATE_LOG_TAG__ ", "translation error : " + e.toString());
                }
            }
        }
    }

    /**
     * Relays each wrapper event to onMessageEvent. The constructor of the service registers it.
     */
    static class MessageEventForwarder implements MessageEventListener {
        private final MessagingService service;

        private MessageEventForwarder(MessagingService service) {
            this.service = service;
        }

        @Override
        public void onMessageEvent(MessageEvent event) {
            service.onMessageEvent(event);
        }
    }

    /**
     * Scans one file into the media store: it connects on construction, scans once connected and
     * disconnects when the scan completes.
     */
    class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection scanConnection;
        private File target;

        public MediaScanner(Context context, File aTarget) {
            target = aTarget;
            scanConnection = new MediaScannerConnection(context, this);
            scanConnection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            scanConnection.scanFile(target.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            scanConnection.disconnect();
        }
    }
}
