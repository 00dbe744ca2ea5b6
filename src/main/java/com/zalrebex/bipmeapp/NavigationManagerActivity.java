/*
 * Routes an action code carried in its launching intent to the right screen and then closes
 * itself. When no home, calling or conversation screen instance is alive, it passes the intent's
 * extras to NavigationManagerSplashActivity in a fresh task. Otherwise handleAction updates a live
 * screen, sends it a broadcast, or opens HomeActivity through the engine's navigation manager.
 * Home tabs are written both to the shared bundle from MainZangiActivity.getArguments() and to the
 * outgoing intent.
 */
package com.zalrebex.bipmeapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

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

public class NavigationManagerActivity extends Activity {

	private static final String TAG = NavigationManagerActivity.class.getCanonicalName();
	/**
	 * Action codes are read from the int extra under AppConstants.zangiAction. Codes 0 to 2 do
	 * nothing here, and a code with no case, such as 5, is ignored.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_RESTORE_LAST_STATE = 1;
	public static final int ACTION_SHOW_AVSCREEN = 2;
	public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
	public static final int ACTION_SHOW_SMS = 4;
	public static final int ACTION_SHOW_MISSED_CALL = 7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLogger.info(TAG, "!!!!!onCreate");
		super.onCreate(savedInstanceState);
		
		if (HomeActivity.sInstance == null && CallingFragmentActivity.sInstance == null && ConversationActivity.sInstance == null) {
			Handler handler = new Handler(); 
			// The start is posted to this thread's queue, so it runs after onCreate returns. The
			// flags clear any existing task so the splash screen becomes its root. If there are no
			// extras, the splash screen simply starts without any.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Bundle extras = getIntent().getExtras();
					Intent homeIntent = new Intent(ZangiApplication.getContext(), NavigationManagerSplashActivity.class);
					homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					if (extras != null) {
						homeIntent.putExtras(extras);
					}
					startActivity(homeIntent);
				}
			});
		}
		else {
			handleAction(getIntent());
		}
	}

	private void handleAction(Intent intent) {
		Bundle extras = intent.getExtras(); 
		// Testing get() first tells a missing key apart from action 0, because getInt returns 0 in
		// both cases.
		if (extras != null && extras.get(AppConstants.zangiAction) != null) {
			AppLogger.info(TAG, "Action=" + extras.getInt(AppConstants.zangiAction));
			MsgNotification notification;
			switch (extras.getInt(AppConstants.zangiAction)) {
			case ACTION_NONE:
				 break;
			case ACTION_RESTORE_LAST_STATE:
			case ACTION_SHOW_AVSCREEN:
				break;
			case ACTION_SHOW_SMS:
                notification = extras.getParcelable(AppConstants.unreadMsgExtra);
                // This stays empty when the notification extra is absent, and that empty value is
                // what a video-call broadcast then carries.
                String cJid = "";
                if (notification != null) {
                	cJid = notification.getConversationJid();
                }
                if (this.getIntent().getBooleanExtra(AppConstants.resetChatExtra, false)) {
    				ZangiEngine.getInstance().clearNotificationFlag();
    			}

                // The branches are tried in order. A conversation screen that is current and in
                // the foreground is refilled in place. Failing that, an active video call is told
                // by broadcast to show the chat. Failing that, a live home screen navigates to the
                // chat fragment. Only when none of these applies is home opened fresh.
                if (ConversationActivity.sInstance != null && !ZangiEngine.getInstance().isBackgrounded()
                		&& ZangiEngine.getInstance().getCurrentActivity() instanceof ConversationActivity) {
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
                    // The navigation type asks the home screen to show the chat. Tab 0 goes into
                    // both the shared bundle and the intent, so both sources give the same tab.
                    navigationExtras.putSerializable("com.zalrebex.bipmeapp.NAVIGATION_TYPE", NavigationType.SHOW_CHAT);
    			    AppLogger.info(TAG, "!!!!!Start direct");
                    
					MainZangiActivity.getArguments().putInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", 0);
					Intent homeIntent = new Intent(AppConstants.currentTabAction);
					navigationExtras.putInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", 0);
					homeIntent.putExtras(navigationExtras);
					ZangiEngine.getInstance().getNavigationManager().navigateTo(HomeActivity.class, homeIntent, null, false);
                }
				break;			
			case ACTION_SHOW_CONTSHARE_SCREEN:
	            // While a calling screen exists, contact sharing here and missed calls below are
	            // only logged, which leaves the call in front.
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
					// Contacts are refreshed after the home screen has been asked to open on tab
					// 2.
					ZangiEngine.getInstance().refreshContacts();
	            }
				break;
			case ACTION_SHOW_MISSED_CALL:
		        if (CallingFragmentActivity.sInstance != null) {
		            AppLogger.info(TAG, "has calling activity");
		        }
		        else {
					showHomeScreen(1);
					// After the recent tab (1) is shown, this broadcast asks the recent screen to
					// update its badge.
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
	}
	
	/**
	 * This runs after every resume, so the activity closes as soon as it has dispatched, even on
	 * the splash route where it has only posted the start. API 21 and later use
	 * finishAfterTransition; older versions use plain finish.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		if(Build.VERSION.SDK_INT > 20) {
			finishAfterTransition();
		} else {
			finish();
		}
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
	 * Opens HomeActivity on the given tab, for example 1 for missed calls, and copies the action
	 * code into the intent. It reads the launching intent's extras without a null check. Its only
	 * caller is handleAction, which runs it after those extras were found non-null.
	 */
	private void showHomeScreen(int tabPosition) {

		MainZangiActivity.getArguments().putInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", tabPosition);
		
		Intent homeIntent = new Intent(AppConstants.currentTabAction);
		homeIntent.putExtra("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", tabPosition);
		homeIntent.putExtra(AppConstants.zangiAction, getIntent().getExtras().getInt(AppConstants.zangiAction));
		ZangiEngine.getInstance().getNavigationManager().navigateTo(HomeActivity.class, homeIntent, null, false);
	}
	

}
