package com.zalrebex.bipmeapp.screens.settings.more.settings;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.zangi.core.util.AppConstants;

/** The chat screen's settings: the chat list beside the chat, and notes of other chats' messages. */
public class ChatSettingsFragment extends SwitchSettingsFragment {

	public ChatSettingsFragment() {
		super(R.string.chat_settings, new String[] {AppConstants.CHAT_LIST_ON_LEFT, AppConstants.NOTIFY_OTHER_CHAT_MESSAGES},
				new int[] {R.string.chat_list_on_left, R.string.notify_other_chat_messages}, new boolean[] {false, false});
	}
}
