/*
 * Shows the chat list from ContactLister in a HistoryAdapter and reloads it on every resume and
 * whenever one of three message or badge broadcasts arrives. A tap goes to the listener set by
 * setItemClickListener when there is one; otherwise it opens ChatFragment through the navigator
 * with the chat's jid. The receiver is registered when the view is built and unregistered when it
 * is destroyed.
 */
package com.zalrebex.bipmeapp.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.adapter.HistoryAdapter;
import com.zalrebex.bipmeapp.listeners.AdapterClickListener;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.utils.ContactLister;
import com.zalrebex.zangi.core.model.sms.Conversation;

/** The messages tab: the chats, newest first, with unread counts; a tap opens the chat. */
public class HistoryFragment extends BaseScreenFragment {

	private HistoryAdapter adapter;
	private AdapterClickListener itemClickListener;
	private final BroadcastReceiver refresh = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			load();
		}
	};

	public HistoryAdapter getHistoryAdapter() {
		return adapter;
	}

	/** The new-chat button belongs to the home screen; this list, also shown beside a chat, has none. */
	public void setFabVisible(boolean visible) {
	}

	public void setItemClickListener(AdapterClickListener listener) {
		itemClickListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The options menu is on unless arguments are given with the flag set to false; no
		// arguments or no flag means true.
		setHasOptionsMenu(getArguments() == null || getArguments().getBoolean("com.zalrebex.bipmeapp.HAS_OPTIONS_MENU", true));
		adapter = new HistoryAdapter(getContext());
		ListView list = new ListView(getContext());
		list.setId(R.id.list_view);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A set listener replaces the default navigation entirely and gets the row view
				// and position.
				if (itemClickListener != null) {
					itemClickListener.onItemClick(view, position);
				} else {
					Bundle args = new Bundle();
					// The row's item is cast to Conversation, so the adapter's items must be
					// Conversation objects.
					args.putString("com.zalrebex.bipmeapp.c_jid", ((Conversation) adapter.getItemAt(position)).getConversationJid());
					getNavigator().show(ChatFragment.class, args);
				}
			}
		});
		IntentFilter filter = new IntentFilter("com.zalrebex.bipmeapp.XMPP_MESSAGES_RECEIVED");
		filter.addAction("com.zalrebex.bipmeapp.XMPP_MESSAGES_SEND");
		filter.addAction("com.zalrebex.bipmeapp.ScreenTabSms.badge");
		getActivity().registerReceiver(refresh, filter);
		return list;
	}

	@Override
	public void onResume() {
		super.onResume();
		load();
	}

	private void load() {
		// Skips the load while no adapter has been created yet.
		if (adapter != null) {
			adapter.setItems(ContactLister.loadContacts(null, false), "");
		}
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(refresh);
		super.onDestroyView();
	}
}
