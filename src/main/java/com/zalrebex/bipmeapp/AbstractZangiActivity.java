package com.zalrebex.bipmeapp;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zalrebex.bipmeapp.navigation.NavigationManager;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.services.ChatStorage;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.MessagingEngine;
import com.zalrebex.zangi.core.signal.SignalManager;

/**
 * Base of the app's screens: keys go to processKeyDown, and the services are at hand under the
 * names the screens use.
 */
public abstract class AbstractZangiActivity extends AppCompatActivity {

	/** The user's settings applied to a context (its language); the context as it is otherwise. */
	public static Context setUserConfigs(Context context) {
		return context;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return processKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	/** A screen's own key handling; true when it used the key. */
	public boolean processKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	protected ZangiEngine getEngine() {
		return AppComponents.getInstance().getEngine();
	}

	protected ConfigurationService getConfigurationService() {
		return AppComponents.getInstance().getConfigurationService();
	}

	protected SignalManager getSignallingService() {
		return AppComponents.getInstance().getSignalManager();
	}

	protected NavigationManager getScreenService() {
		return AppComponents.getInstance().getEngine().getNavigationManager();
	}

	protected ContactService getContactService() {
		return AppComponents.getInstance().getContactService();
	}

	protected MessagingEngine getMessagingService() {
		return AppComponents.getInstance().getEngine().getMessagingService();
	}

	protected ChatStorage getStorageService() {
		return AppComponents.getInstance().getChatStorage();
	}

	/** Calls the number and shows the calling screen. */
	protected void makeCall(String number) {
		if (AppComponents.getInstance().getSignalManager().makeCall(number) != null) {
			getScreenService().showCallingScreen();
		}
	}

	/** Opens the phone's contact editor: a new contact (with the number) or the contact of the number. */
	public void startNativeContactActivity(boolean newContact, String number) {
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		if (!newContact) {
			intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, android.net.Uri.fromParts("tel", number, null));
		}
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		startActivity(intent);
	}

	/** A short message over the screen. */
	protected void showCustomAlert(int textRes) {
		Toast.makeText(this, textRes, Toast.LENGTH_LONG).show();
	}
}
