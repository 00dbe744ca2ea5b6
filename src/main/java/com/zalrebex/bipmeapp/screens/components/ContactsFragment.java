/*
 * Builds a screen of a number field over a list of the phone's contacts, and reports the choice
 * through one ClickCallback: the typed text when the field's done action fires, or the tapped
 * contact's getExtId value. The host sets the callback, and without one all input is ignored.
 * setConversationListener only sets the host's title to the select-contact string.
 */
package com.zalrebex.bipmeapp.screens.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.listeners.ClickCallback;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.screens.ConversationActivity;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.List;

/** Picks a new chat's recipient: a contact (its id) or a typed number. */
public class ContactsFragment extends BaseScreenFragment {

	/** What is picked. */
	public enum Mode {
		SINGLE_CHAT
	}

	private ClickCallback clickCallback;

	public void setClickCallback(ClickCallback callback) {
		clickCallback = callback;
	}

	public void setConversationListener(ConversationActivity.ConversationEventListener listener) {
		// A null listener is ignored; otherwise the title is set at once, not when the view is
		// built.
		if (listener != null) {
			listener.setTitle(com.zalrebex.zangi.ZangiApplication.getContext().getString(R.string.select_contact));
		}
	}

	public void setMode(Mode mode, Object data) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout screen = new LinearLayout(getContext());
		screen.setOrientation(LinearLayout.VERTICAL);
		final EditText number = new EditText(getContext());
		number.setId(R.id.recipient_number);
		number.setHint(R.string.enter_contact_number);
		number.setImeOptions(EditorInfo.IME_ACTION_DONE);
		number.setSingleLine();
		number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, android.view.KeyEvent event) {
				// Empty text sends nothing, yet true is returned either way, so the done action is
				// always consumed.
				if (clickCallback != null && number.length() > 0) {
					clickCallback.onClicked(number.getText().toString());
				}
				return true;
			}
		});
		ListView list = new ListView(getContext());
		list.setId(R.id.list_view);
		// Read once here, so the list does not follow later changes to the contacts. Rows are
		// added in this list's order, so a tapped position indexes the same contact.
		final List<ZangiContact> contacts = getContactService().getContacts();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
		for (ZangiContact contact : contacts) {
			adapter.add(contact.getName());
		}
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (clickCallback != null) {
					clickCallback.onClicked(contacts.get(position).getExtId());
				}
			}
		});
		screen.addView(number);
		screen.addView(list);
		return screen;
	}
}
