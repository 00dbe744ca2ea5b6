package com.zalrebex.bipmeapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalrebex.bipmeapp.adapter.ConversationAdapter;

/** The list of a chat's messages, newest at the bottom. */
public class MessageListFragment extends Fragment {

	private ListView listView;
	private ConversationAdapter adapter;
	private long highlightedMessage = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getContext());
		listView.setDivider(null);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		listView.setStackFromBottom(true);
		if (adapter != null) {
			listView.setAdapter(adapter);
		}
		return listView;
	}

	public ViewGroup getListView() {
		return listView;
	}

	public void setAdapter(ConversationAdapter adapter) {
		this.adapter = adapter;
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	/** The message (row id) shown marked, as a search hit. */
	public void setHighlightedMessage(long messageId) {
		highlightedMessage = messageId;
		if (adapter != null) {
			adapter.setHighlightedMessage(messageId);
		}
	}

	public long getHighlightedMessage() {
		return highlightedMessage;
	}

	/** Scrolls to the message (row id); -1 or an unknown one scrolls to the newest. */
	public void scrollToMessage(long messageId) {
		if (listView == null || adapter == null) {
			return;
		}
		int position = adapter.positionOf(messageId);
		listView.setSelection(position >= 0 ? position : adapter.getCount() - 1);
	}
}
