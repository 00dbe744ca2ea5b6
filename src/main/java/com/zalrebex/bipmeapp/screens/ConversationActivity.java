package com.zalrebex.bipmeapp.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zalrebex.bipmeapp.AbstractZangiActivity;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.sms.ChatFragment;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.util.AppConstants;

/**
 * The chat screen: hosts ChatFragment under a toolbar that shows the chat's title and status. It
 * opens the chat its intent names (extra c_jid, or the unread-message notification), else a new
 * chat.
 */
public class ConversationActivity extends AbstractZangiActivity {

	public static ConversationActivity sInstance;

	/** The chat fragment as its host uses it. */
	public interface ConversationFragmentListener {
	}

	/** The host as the chat fragment uses it. */
	public interface ConversationEventListener {
		View getHeaderView();

		void onStatusChanged(ChatFragment.ChatStatusEvent event, long lastActivity);

		void onStatusChanged(ChatFragment.ChatStatusEvent event, String text);

		void setTitle(String title);
	}

	private ChatFragment chatFragment;
	private Toolbar toolbar;

	/** What the chat fragment tells this screen: its title and its status line. */
	private final ConversationEventListener events = new ConversationEventListener() {
		@Override
		public View getHeaderView() {
			return toolbar;
		}

		@Override
		public void setTitle(String title) {
			getSupportActionBar().setTitle(title);
		}

		@Override
		public void onStatusChanged(ChatFragment.ChatStatusEvent event, long lastActivity) {
			getSupportActionBar().setSubtitle(event == ChatFragment.ChatStatusEvent.ONLINE ? getString(R.string.online) : null);
		}

		@Override
		public void onStatusChanged(ChatFragment.ChatStatusEvent event, String text) {
			getSupportActionBar().setSubtitle(text);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		setContentView(R.layout.conversation_activity);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (chatFragment == null) {
			chatFragment = new ChatFragment();
			chatFragment.setConversationListener(events);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, chatFragment).commitNow();
		} else {
			chatFragment.setConversationListener(events);
		}
	}

	/** The chat opens once its fragment has its views, after onStart. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		initChatDataFromIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		initChatDataFromIntent(intent);
	}

	/** Opens the chat that the intent names. */
	public void initChatDataFromIntent(Intent intent) {
		String jid = intent.getStringExtra("com.zalrebex.bipmeapp.c_jid");
		MsgNotification notification = intent.getParcelableExtra(AppConstants.unreadMsgExtra);
		if (jid == null && notification != null) {
			jid = notification.getConversationJid();
		}
		if (jid == null || jid.length() == 0) {
			return;
		}
		Conversation conversation = AppComponents.getInstance().getChatStorage().getConversation(jid);
		chatFragment.initChatDataWithChat(conversation == null ? jid.split("@")[0] : conversation.getNumber(), null, conversation);
	}

	public ChatFragment getChatFragment() {
		return chatFragment;
	}

	@Override
	public boolean onSupportNavigateUp() {
		if (!chatFragment.handleBackPressed()) {
			finish();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		if (!chatFragment.handleBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}
}
