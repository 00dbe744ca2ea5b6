package com.zalrebex.zangi.core;

/** Kinds of instant messages: receipts, presence, typing and group operations. */
public enum InstMessageType {
	ZLMessage_SEEN,
	ZLUser_ONLINESTATUS,
	ZLMessage_COMPOSING,
	ZLMessage_PAUSED,
	ZLChatGroup_CREATE,
	ZLChatGroup_INFO,
	ZLChatGroup_INVITE,
	ZLChatGroup_JOIN,
	ZLChatGroup_LEAVE,
	ZLChatGroup_CHANGE_GROUP_AVATAR,
	ZLChatGroup_CHANGENAME,
	ZLChatGroup_KICK
}
