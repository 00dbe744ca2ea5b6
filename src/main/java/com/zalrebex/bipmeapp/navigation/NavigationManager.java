package com.zalrebex.bipmeapp.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.bipmeapp.screens.BaseFragmentActivity;
import com.zalrebex.bipmeapp.screens.CallingFragmentActivity;
import com.zalrebex.bipmeapp.screens.ConversationActivity;
import com.zalrebex.bipmeapp.screens.sms.ChatFragment;
import com.zalrebex.bipmeapp.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryDestination;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.ZangiApplication;

/**
 * The app's one navigator (screen service, screen manager, navigation manager, navigator): an
 * Activity class is started; a screen Fragment is shown in its host activity (the chat in the
 * conversation screen, any other in BaseFragmentActivity).
 */
public class NavigationManager {

	/** The extra naming the Fragment class that BaseFragmentActivity shows. */
	public static final String FRAGMENT_CLASS = "com.zalrebex.bipmeapp.FRAGMENT_CLASS";

	/** Shows a screen with its arguments. */
	public void show(Class<?> screen, Bundle args) {
		Intent intent = new Intent();
		if (args != null) {
			intent.putExtras(args);
		}
		if (Activity.class.isAssignableFrom(screen)) {
			navigateTo(screen, intent, null, false);
		} else if (screen == ChatFragment.class) {
			navigateTo(ConversationActivity.class, intent, null, false);
		} else {
			navigateTo(BaseFragmentActivity.class, intent.putExtra(FRAGMENT_CLASS, screen.getName()), null, false);
		}
	}

	public void navigateTo(Class<?> screen, Bundle args) {
		show(screen, args);
	}

	public void navigateTo(Class<?> activity, Intent intent, Activity from) {
		navigateTo(activity, intent, from, false);
	}

	/** Starts the activity with the intent, from the given activity (which finishes when asked) or the app. */
	public void navigateTo(Class<?> activity, Intent intent, Activity from, boolean finishFrom) {
		Context context = from != null ? from : ZangiApplication.getContext();
		intent.setClass(context, activity);
		if (from == null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		if (from != null && finishFrom) {
			from.finish();
		}
	}

	public void openScreen(Class<?> screen) {
		show(screen, null);
	}

	public void openScreen(Class<?> screen, Intent intent, Activity from, boolean finishFrom) {
		if (Activity.class.isAssignableFrom(screen)) {
			navigateTo(screen, intent, from, finishFrom);
		} else {
			openScreenInActivity(screen, intent.setClass(ZangiApplication.getContext(), BaseFragmentActivity.class), from, finishFrom);
		}
	}

	/** Shows the fragment in the activity that the host intent names. */
	public void openScreenInActivity(Class<?> screen, Intent host, Activity from, boolean finishFrom) {
		host.putExtra(FRAGMENT_CLASS, screen.getName());
		navigateTo(host.getComponent() != null ? classOf(host) : BaseFragmentActivity.class, host, from, finishFrom);
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return BaseFragmentActivity.class;
		}
	}

	public void showCallingScreen() {
		navigateTo(CallingFragmentActivity.class, new Intent(), null, false);
	}

	/**
	 * Opens the gallery for the given purpose, with the extras it sends to (number, group); without
	 * them it sends to the open chat.
	 */
	public void openGallery(Activity from, GalleryDestination destination, Bundle extras) {
		Intent intent = new Intent().putExtra("DESTINATION_ENUM_KEY", destination);
		com.zalrebex.zangi.core.model.sms.Conversation chat = AppComponents.getInstance().getConversationManager().getCurrentConversation();
		if (extras == null && chat != null) {
			intent.putExtra("DESTINATION_NUMBER_KEY", chat.getConversationJid()).putExtra("IS_FOR_GROUP", chat.isGroup());
		}
		if (extras != null) {
			intent.putExtras(extras);
		}
		navigateTo(ZangiFileGalleryActivity.class, intent, from, false);
	}

	public void openScreen(Activity from, GalleryDestination destination, Bundle extras) {
		openGallery(from, destination, extras);
	}
}
