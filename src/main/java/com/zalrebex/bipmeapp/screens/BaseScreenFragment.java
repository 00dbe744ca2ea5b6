package com.zalrebex.bipmeapp.screens;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.navigation.NavigationManager;
import com.zalrebex.bipmeapp.utils.DialogUtils;
import com.zalrebex.bipmeapp.screens.sms.ChatFragment;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.services.BlockedContactService;
import com.zalrebex.zangi.core.services.ChatStorage;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.MessagingEngine;
import com.zalrebex.zangi.core.services.NotificationService;
import com.zalrebex.zangi.core.services.PlayerService;
import com.zalrebex.zangi.core.services.ProfileService;
import com.zalrebex.zangi.core.services.RecentService;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.PhoneUtils;

/**
 * Base of the app's screen fragments: the services under the names the screens use, messages and
 * dialogs, the keyboard, calls, and back handling that a screen may override.
 */
public abstract class BaseScreenFragment extends Fragment {

	/** The screens, used as their tags. */
	public enum ScreenType {
		CONVERSATION_T, TAB_CONTACTS, TAB_RECENT_T, ABOUT_CREDIT, MORE_T, THUMBNAIL_GALLERRY_FRAGMENT
	}

	private static volatile boolean active = true;

	private ScreenType screenType;
	private String screenTag;
	private boolean destroyed;

	/** Whether the screens react (false while a call takes over). */
	public static void setActive(boolean isActive) {
		active = isActive;
	}

	public static boolean isActive() {
		return active;
	}

	public void setScreenType(ScreenType type) {
		screenType = type;
	}

	public void setScreenTag(String tag) {
		screenTag = tag;
	}

	/** Whether back has something to close inside this screen. */
	public boolean canGoBack() {
		return false;
	}

	/** Closes what is open inside this screen; true when back was used. */
	public boolean goBack() {
		return false;
	}

	public boolean handleBackPressed() {
		return goBack();
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public boolean isScreenDestroyed() {
		return destroyed || getActivity() == null;
	}

	// Services

	public static NavigationManager getNavigator() {
		return AppComponents.getInstance().getEngine().getNavigationManager();
	}

	public static NavigationManager getScreenManager() {
		return getNavigator();
	}

	public static com.zalrebex.zangi.core.services.StickerService getStickerService() {
		return AppComponents.getInstance().getStickerService();
	}

	public static ConfigurationService getConfigService() {
		return AppComponents.getInstance().getConfigurationService();
	}

	public static ConfigurationService getPreferenceService() {
		return getConfigService();
	}

	public ConfigurationService getConfigurationService() {
		return getConfigService();
	}

	public ConfigurationService getSettingsService() {
		return getConfigService();
	}

	public ConfigurationService getPreferenceStorage() {
		return getConfigService();
	}

	public ConfigurationService getPreferences() {
		return getConfigService();
	}

	public ChatStorage getStorageService() {
		return AppComponents.getInstance().getChatStorage();
	}

	public MessagingEngine getMessagingService() {
		return AppComponents.getInstance().getEngine().getMessagingService();
	}

	public MessagingEngine getConversationService() {
		return getMessagingService();
	}

	public ProfileService getProfileService() {
		return AppComponents.getInstance().getProfileService();
	}

	public ContactService getContactService() {
		return AppComponents.getInstance().getContactService();
	}

	public BlockedContactService getBlockedContactService() {
		return AppComponents.getInstance().getBlockedContactService();
	}

	public RecentService getRecentService() {
		return AppComponents.getInstance().getRecentService();
	}

	public NotificationService getNotificationService() {
		return AppComponents.getInstance().getNotificationService();
	}

	public NotificationService getUnreadStore() {
		return getNotificationService();
	}

	public PlayerService getPlayerService() {
		return AppComponents.getInstance().getPlayerService();
	}

	public SignalManager getSignalingService() {
		return AppComponents.getInstance().getSignalManager();
	}

	public com.zalrebex.bipmeapp.ZangiEngine getConnectionState() {
		return AppComponents.getInstance().getEngine();
	}

	/** The own profile. */
	public Profile getUserProfile() {
		return getProfileService().getMyProfile();
	}

	public boolean isNetworkConnected() {
		return ZangiApplication.isNetworkConnected();
	}

	/** The own country calling code, as stored at registration. */
	public String getCountryCode() {
		return PhoneUtils.getZipCode();
	}

	/** The own user name (number) in the chats. */
	public String getOwnJid() {
		return getConfigService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
	}

	// Messages and dialogs

	public static void showToast(Context context, int textRes) {
		Toast.makeText(context, textRes, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	public void showMessage(int textRes) {
		showToast(getActivity(), textRes);
	}

	public void showInfoMessage(int textRes) {
		showToast(getActivity(), textRes);
	}

	public void showInfoMessage(String text) {
		showToast(text);
	}

	public void showDialog(int messageRes, int titleRes) {
		new AlertDialog.Builder(getActivity()).setTitle(titleRes).setMessage(messageRes).setPositiveButton(android.R.string.ok, null).show();
	}

	public void showErrorDialog(int titleRes, int messageRes) {
		showDialog(messageRes, titleRes);
	}

	/** Asks whether to unblock the number; the answer goes to the callback. */
	public void showBlockedDialog(final String number, final ChatFragment.ResultCallback callback) {
		new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.unblock_contact, number))
				.setPositiveButton(R.string.unblock, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getBlockedContactService().unblock(number);
						callback.onResult(true);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResult(false);
					}
				}).show();
	}

	public void hideProgressDialog() {
		com.zalrebex.bipmeapp.utils.ProgressDialogs.dismiss();
	}

	/** Shows the progress in place of the content. */
	public void showProgress(RelativeLayout progressLayout, View content, ProgressBar progressBar) {
		progressLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		content.setVisibility(View.GONE);
	}

	public void setViewVisible(View view, boolean visible) {
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Checks the number before a chat opens: false (and the content back) when it is not one. */
	public boolean startNumberCheck(String number, RelativeLayout progressLayout, View content) {
		boolean valid = PhoneUtils.toDigitsWithoutPlus(number, getCountryCode()) != null;
		progressLayout.setVisibility(View.GONE);
		content.setVisibility(View.VISIBLE);
		if (!valid) {
			showMessage(R.string.invalid_number);
		}
		return valid;
	}

	public void showKeyboard(View view) {
		view.requestFocus();
		((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
	}

	public void hideKeyboard(View view) {
		((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Leaves the screen. */
	public void closeScreen() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.finish();
		}
	}

	// Calls

	/** No call may start while another is active. */
	public boolean canStartCall(boolean video) {
		if (SignalManager.hasActiveCall()) {
			showMessage(R.string.is_on_anoter_call);
			return false;
		}
		return true;
	}

	/** Calls the number and shows the calling screen. */
	public void callNumber(String number) {
		startOutgoingCall(number, number, false);
	}

	/** A button that calls the number, when no other call is going on. */
	protected Button callButton(final String number) {
		Button call = new Button(getContext());
		call.setText(R.string.call);
		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (canStartCall(false)) {
					callNumber(number);
				}
			}
		});
		return call;
	}

	/** A button that opens the chat with the number. */
	protected Button chatButton(final String number) {
		Button chat = new Button(getContext());
		chat.setText(R.string.indicator_messages);
		chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				android.os.Bundle args = new android.os.Bundle();
				args.putString("com.zalrebex.bipmeapp.c_jid", number.replace("+", "") + "@msg.chat.example");
				getNavigator().show(ChatFragment.class, args);
			}
		});
		return chat;
	}

	/** Places the call and shows the calling screen; null when it can't be placed. */
	public Object startOutgoingCall(String number, String formatted, boolean video) {
		Object call = formatted == null ? null : getSignalingService().makeCall(formatted);
		if (call != null) {
			getNavigator().showCallingScreen();
		}
		return call;
	}

	/** Takes a photo with the camera, to send to the open chat. */
	public void takePhoto() {
		startActivity(new Intent(getActivity(), com.zalrebex.bipmeapp.screens.sms.TakePhotoActivity.class));
	}

	/** Records a video with the camera, to send to the open chat. */
	public void recordVideo() {
		startActivity(new Intent(getActivity(), com.zalrebex.bipmeapp.screens.sms.TakePhotoActivity.class)
				.putExtra(com.zalrebex.bipmeapp.screens.sms.TakePhotoActivity.VIDEO, true));
	}

	/** Sends the device's last known location to the open chat. */
	public void shareLocation() {
		android.location.LocationManager locations = (android.location.LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		android.location.Location location = null;
		try {
			for (String provider : locations.getProviders(true)) {
				android.location.Location last = locations.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
		} catch (SecurityException e) {
			location = null;
		}
		com.zalrebex.zangi.core.model.sms.Conversation chat = getMessagingService().getCurrentConversation();
		if (location == null || chat == null) {
			showMessage(R.string.location_unknown);
			return;
		}
		getMessagingService().createLocationMessage(chat.getConversationJid(), location.getLatitude() + "*" + location.getLongitude(), chat.isGroup(), "");
	}

	/** Asks the service whether the number uses the app, and keeps the answer. */
	public void checkZangiNumber(final String number) {
		ZangiApplication.getMainExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				com.zalrebex.zangi.core.model.http.ServiceResult<Boolean> result =
						com.zalrebex.zangi.core.messaging.ZangiServiceClient.getInstance().isUserRegistered(number, false);
				if (result != null && result.isOk() && result.getBody() != null) {
					getStorageService().saveZangiNumber(number, result.getBody());
				}
			}
		});
	}

	/** Invites the number to the app by SMS, through the phone's messaging app. */
	public void inviteContact(String number) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, android.net.Uri.fromParts("smsto", number, null));
		intent.putExtra("sms_body", getString(R.string.invite_text));
		startActivity(Intent.createChooser(intent, getString(R.string.invite_friends)));
	}

	/** Shares the invitation and the app's link through the apps the user picks. */
	protected void showInviteDialog() {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text) + " " + getString(R.string.application_link));
		startActivity(Intent.createChooser(intent, getString(R.string.invite_friends)));
	}

	/** Lets the user pick the text size, kept as its scale in the settings. */
	protected void showFontScaleDialog() {
		final String[] scales = getResources().getStringArray(R.array.font_scale_values);
		int checked = java.util.Arrays.asList(scales).indexOf(getConfigService().getString(AppConstants.fontScaleKey, "1.0"));
		DialogUtils.createAlertDialogBuilder(getActivity()).setTitle(R.string.font_size)
				.setSingleChoiceItems(R.array.font_scale_names, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getConfigService().putString(AppConstants.fontScaleKey, scales[which], true);
						dialog.dismiss();
					}
				}).show();
	}

	/** Lets the user pick the app's language ("default" follows the phone), for the next start of the home screen. */
	protected void showLanguageDialog() {
		final String[] codes = getResources().getStringArray(R.array.language_cod);
		final String[] items = new String[codes.length + 1];
		items[0] = "default";
		System.arraycopy(codes, 0, items, 1, codes.length);
		int checked = java.util.Arrays.asList(items).indexOf(getStorageService().getString(AppConstants.languageCodeKey, "default"));
		DialogUtils.createAlertDialogBuilder(getActivity()).setTitle(R.string.language)
				.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getStorageService().putString(AppConstants.languageCodeKey, items[which]);
						getConfigService().putBoolean(AppConstants.isLanguageChangeKey, true, true);
						dialog.dismiss();
					}
				}).show();
	}
}
