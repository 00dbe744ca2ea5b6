/*
 * Shows the main layout and, on every resume, routes the action code in its launching intent much
 * as NavigationManagerActivity does. It is the screen that class starts when no home, calling or
 * conversation screen is alive. handleAction handles only SMS (4), contact share (3) and missed
 * call (7); any other code, including 0, changes nothing. When a chat or missed call opens the
 * home screen, navigateTo gets three arguments. Contact sharing passes a fourth false argument, as
 * the trampoline does.
 */
package com.zalrebex.bipmeapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zalrebex.bipmeapp.navigation.NavigationType;
import com.zalrebex.bipmeapp.screens.CallingFragmentActivity;
import com.zalrebex.bipmeapp.screens.ConversationActivity;
import com.zalrebex.bipmeapp.screens.HomeActivity;
import com.zalrebex.bipmeapp.screens.phone.CallScreen;
import com.zalrebex.bipmeapp.screens.sms.ChatFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;

public class NavigationManagerSplashActivity extends Activity {

	private static final String TAG = NavigationManagerSplashActivity.class.getCanonicalName();
	public static final int ACTION_SHOW_SMS = 4;
	public static final int ACTION_SHOW_MISSED_CALL = 7;
	public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
	private static final long delayTime = 1000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLogger.info(TAG, "!!!!!onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
	}

	private void handleAction(Intent intent) {
		Bundle extras = intent.getExtras(); 
		// A missing action key is skipped here rather than treated as code 0.
		if (extras != null && extras.get(AppConstants.zangiAction) != null) {
			AppLogger.info(TAG, "Action=" + extras.getInt(AppConstants.zangiAction));
			MsgNotification notification;
			switch (extras.getInt(AppConstants.zangiAction)) {
			case ACTION_SHOW_SMS:
                notification = extras.getParcelable(AppConstants.unreadMsgExtra);
                String cJid = "";
                if (notification != null) {
                	cJid = notification.getConversationJid();
                }
                // The reset flag is read from this activity's own intent. When it is set, the
                // engine's notification flag is cleared before any screen is chosen.
                if (this.getIntent().getBooleanExtra(AppConstants.resetChatExtra, false)) {
    				ZangiEngine.getInstance().clearNotificationFlag();
    			}

                // Unlike in the trampoline, the conversation screen is refilled in place only when
                // no calling screen exists. During an active call the request falls through to the
                // video-call or home branches.
                if (ConversationActivity.sInstance != null && !ZangiEngine.getInstance().isBackgrounded() && CallingFragmentActivity.sInstance == null) {
	                ConversationActivity.sInstance.initChatDataFromIntent(intent);
	                AppLogger.info(TAG, "!!!!!Start from calling chat");
                }
                else if (CallingFragmentActivity.sInstance != null && CallScreen.isVideoCall) {
                	AppLogger.info(TAG, "!!!!!Start for video");
                	sendBroadcast(new Intent(AppConstants.showChatInVideoCallAction).putExtra("com.zalrebex.bipmeapp.c_jid", cJid).putExtra("show", true));
                }
                else if (HomeActivity.sInstance != null) {
                    Bundle navigationExtras = this.getIntent().getExtras();
    			    ZangiEngine.getInstance().getNavigationManager().navigateTo(ChatFragment.class, navigationExtras);
    			    AppLogger.info(TAG, "!!!!!Start home");
				}
                else {
                	Bundle navigationExtras = this.getIntent().getExtras();
                    // With no live screen to update, the home screen is opened on tab 0 and told
                    // through the navigation type to show the chat. Tab 0 is written to both the
                    // shared arguments and the intent.
                    navigationExtras.putSerializable("com.zalrebex.bipmeapp.NAVIGATION_TYPE", NavigationType.SHOW_CHAT);
    			    AppLogger.info(TAG, "!!!!!Start direct");
                    
					MainZangiActivity.getArguments().putInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", 0);
					Intent homeIntent = new Intent(AppConstants.currentTabAction);
					navigationExtras.putInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", 0);
					homeIntent.putExtras(navigationExtras);
					ZangiEngine.getInstance().getNavigationManager().navigateTo(HomeActivity.class, homeIntent, null);
                }
				break;
			case ACTION_SHOW_CONTSHARE_SCREEN:
	            // An existing calling screen turns the contact-share request into a logged no-op.
	            // Otherwise the home screen opens on tab 2 and contacts are refreshed.
	            if (CallingFragmentActivity.sInstance != null) {
	                AppLogger.info(TAG, "has calling activity");
	            }
	            else {
	                Bundle navigationExtras = this.getIntent().getExtras();
	                navigationExtras.putSerializable("com.zalrebex.bipmeapp.NAVIGATION_TYPE", NavigationType.SHOW_CONTACT);
	                
					MainZangiActivity.getArguments().putInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", 2);
					Intent homeIntent = new Intent(AppConstants.currentTabAction);
					navigationExtras.putInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", 2);
					homeIntent.putExtras(navigationExtras);
					ZangiEngine.getInstance().getNavigationManager().navigateTo(HomeActivity.class, homeIntent, null, false);
					ZangiEngine.getInstance().refreshContacts();
	            }
				break;
			// Missed calls open tab 1 (recent) and then ask the recent screen to refresh its badge.
			case ACTION_SHOW_MISSED_CALL:
		        if (CallingFragmentActivity.sInstance != null) {
		            AppLogger.info(TAG, "has calling activity");
		        }
		        else {
					showHomeScreen(1);
					ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.bipmeapp.ScreenRecent.badge"));
		        }
				break;	
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppLogger.info(TAG, "!!!!!onNewIntent");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLogger.info(TAG, "!!!!!onResume");
		// Because dispatch happens in onResume and not in onCreate, the action runs again each
		// time this screen returns to the foreground with the same intent.
		handleAction(getIntent());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLogger.info(TAG, "!!!!!onDestroy");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Writes the tab, for example 1 for missed calls, to the shared arguments and to the intent,
	 * and copies the action code across. It expects the launching intent to carry extras, which
	 * handleAction has confirmed before calling it.
	 */
	private void showHomeScreen(int tabPosition) {
		MainZangiActivity.getArguments().putInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", tabPosition);
		Intent homeIntent = new Intent(AppConstants.currentTabAction);
		homeIntent.putExtra("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", tabPosition);
		homeIntent.putExtra(AppConstants.zangiAction, getIntent().getExtras().getInt(AppConstants.zangiAction));
		ZangiEngine.getInstance().getNavigationManager().navigateTo(HomeActivity.class, homeIntent, null);
	}

}
