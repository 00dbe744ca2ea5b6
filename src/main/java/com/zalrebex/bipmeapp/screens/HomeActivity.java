/*
 * Hosts the main home screen: four tabs (messages, recent, contacts, web view) in a pager, a side
 * drawer, a floating button whose icon and action follow the current tab, and count badges on the
 * first two tabs. onCreate builds the views and tabs and then routes the launching intent.
 * onResume registers broadcast receivers that refresh badges, place calls and react to login and
 * registration events, and onPause unregisters them. The current tab is kept in
 * MainZangiActivity's shared arguments bundle, which checkCalling, the tab listener, onPause and
 * setMissedBadge all read or write. onStart sets up in-app billing and onStop disposes it; a
 * successful registration event triggers an inventory query whose owned purchases are validated
 * with the server and then consumed.
 */
package com.zalrebex.bipmeapp.screens;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;

import com.zalrebex.bipmeapp.AbstractZangiActivity;
import com.zalrebex.bipmeapp.AppContainer;
import com.zalrebex.bipmeapp.MainZangiActivity;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.ZangiMainApplication;
import com.zalrebex.bipmeapp.adapter.HomePagerAdapter;
import com.zalrebex.bipmeapp.navigation.NavigationType;
import com.zalrebex.bipmeapp.billing.utils.BillingHelper;
import com.zalrebex.bipmeapp.billing.utils.BillingInventory;
import com.zalrebex.bipmeapp.billing.utils.BillingPurchase;
import com.zalrebex.bipmeapp.billing.utils.BillingResult;
import com.zalrebex.bipmeapp.billing.utils.SkuDetails;
import com.zalrebex.bipmeapp.extended.BadgeView;
import com.zalrebex.bipmeapp.extended.ScrollingFABBehavior;
import com.zalrebex.bipmeapp.utils.DisplayUtils;
import com.zalrebex.bipmeapp.utils.SessionHelper;
import com.zalrebex.bipmeapp.screens.contacts.ContactScreen;
import com.zalrebex.bipmeapp.screens.contacts.ContactsFragment;
import com.zalrebex.bipmeapp.screens.recent.DialerFragment;
import com.zalrebex.bipmeapp.screens.webview.WebViewFragment;
import com.zalrebex.bipmeapp.screens.phone.ScreenDialerActivity;
import com.zalrebex.bipmeapp.screens.sms.ChatFragment;
import com.zalrebex.bipmeapp.screens.sms.HistoryFragment;
import com.zalrebex.bipmeapp.screens.sms.TakePhotoActivity;
import com.zalrebex.bipmeapp.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.ProfileService;
import com.zalrebex.zangi.core.messaging.ZangiServiceClient;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.ConfigDefaults;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AbstractZangiActivity {
	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy; the drawer
	 * toggle uses it to reach the input method service.
	 */
	public static HomeActivity sInstance = null;
	private static final String TAG = HomeActivity.class.getCanonicalName();
	/**
	 * Static, and replaced with the layout's tab view each time setupTabsWithBadge runs.
	 */
	public static TabLayout tabLayout;
	private Toolbar toolbar;
	private ViewPager viewPager;
	private CoordinatorLayout rootLayout;
	private AppBarLayout appbarLayout;
	private DrawerLayout drawer;
	private BadgeView recentBadge;
	private BadgeView smsBadge;

	/**
	 * These four receivers are created together in initBroadcastRecvs and registered and
	 * unregistered as a group in onResume and onPause.
	 */
	private BroadcastReceiver mMissedCallReceiver;
	private BroadcastReceiver mMakeCallReciver;
	private BroadcastReceiver mSMSReceiver;
	/**
	 * Managed on its own: null means not registered, so initSignallingReceiver and
	 * deinitSignallingReceiver can each be called repeatedly without double registration or
	 * unregistration.
	 */
	private BroadcastReceiver mSignallingBroadcastReceiver;
	private BroadcastReceiver loginSuccess;

	/**
	 * Created in initIab on each start and dropped in destroyIab on each stop; it stays null while
	 * billing is disabled.
	 */
	private BillingHelper iabHelper;
	private FloatingActionButton mFABButton;
	private HomePagerAdapter mTabsAdapter;
	private AppBarLayout.Behavior behavior;

	/**
	 * Back first closes an open drawer; otherwise the current page's fragment may navigate back
	 * within itself. Pages 0 to 2 consume the key only when canGoBack and goBack both return true,
	 * page 3 consumes it whenever its fragment exists, whatever goBack does, and anything not
	 * consumed goes to the superclass. The casts depend on the tab order built in
	 * setupTabsWithBadge.
	 */
	@Override
	public boolean processKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawer.isDrawerOpen(Gravity.START)) {
				drawer.closeDrawer(Gravity.START);
				return true;
			} else {
				switch (viewPager.getCurrentItem()) {
				case 0:
					HistoryFragment fragment = (HistoryFragment) mTabsAdapter.getFragment(0);
					if (fragment != null && fragment.canGoBack()) {
						if (fragment.goBack())
							return true;
					}
					break;
				case 1:
					DialerFragment dialerFragment = (DialerFragment) mTabsAdapter.getFragment(1);
					if (dialerFragment != null && dialerFragment.canGoBack()) {
						if (dialerFragment.goBack())
							return true;
					}
					break;
				case 2:
					ContactsFragment contactFragment = (ContactsFragment) mTabsAdapter.getFragment(2);
					if (contactFragment != null && contactFragment.canGoBack()) {
						if (contactFragment.goBack())
							return true;
					}
					break;
				case 3:
					WebViewFragment webViewFragment = (WebViewFragment) mTabsAdapter.getFragment(3);
					if (webViewFragment != null) {
						webViewFragment.goBack();
						return true;
					}
					break;
				}
			}
		}
		return super.processKeyDown(keyCode, event);
	}

	/**
	 * A pending language-change flag is reset before the superclass performs its own creation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (AppContainer.getInstance().getConfigurationService().getBoolean(AppConstants.isLanguageChangeKey, false)) {
			AppContainer.getInstance().getConfigurationService().putBoolean(AppConstants.isLanguageChangeKey, false, true);
		}
		super.onCreate(savedInstanceState);
		sInstance = this;

		// The engine is started and its services initialized only once; onNewIntent repeats the
		// same check.
		if (!getEngine().isStarted()) {
			getEngine().start();
			getEngine().initServices();
		}

		// Stores a quarter of the stored screen width under another key: a stored width of 1080
		// gives 270, and an unset width stores 0.
		getConfigurationService().putInt("STICKER_ROW_WIDHT.com.beint.zangi.core.c.b", getConfigurationService().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0) / 4);
		if (getConfigurationService().getBoolean(AppConstants.showStatusIconKey, true)) {
			getConfigurationService().putBoolean(AppConstants.showStatusIconKey, false, true);
		}

		getConfigurationService().putBoolean(AppConstants.numpadOpenKey, false, true);
		// The screen is measured only while the stored size is still the default 0, so this runs
		// once per stored configuration.
		if (getConfigurationService().getInt(ConfigDefaults.SCREEN_SIZE, 0) == 0) {
			getConfigurationService().putInt(ConfigDefaults.SCREEN_SIZE, DisplayUtils.measureScreen(HomeActivity.this), true);
		}

		// Only this branch binds appbarLayout and rootLayout; on older versions they stay null and
		// collapseToolbar and expandToolbar do nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setContentView(R.layout.home_activity_lollipop);
			appbarLayout = findViewById(R.id.layout_top);
			rootLayout = findViewById(R.id.coordinator);
		} else {
			setContentView(R.layout.home_activity);
		}

		toolbar = findViewById(R.id.toolbar);
		mFABButton = findViewById(R.id.fabButton);
		mFABButton.setOnClickListener(fabClickListener);
		setSupportActionBar(toolbar);

		getSupportActionBar().setShowHideAnimationEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// The starting title is tab 0's; later titles are set by onTabSelected.
		setBarTitleByTab(0);

		drawer = findViewById(R.id.drawer_layout);
		// Ties the drawer to the toolbar's home button; opening the drawer hides the soft keyboard
		// and broadcasts a balance request.
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(HomeActivity.this, drawer, toolbar, R.string.open, R.string.close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				InputMethodManager imm = (InputMethodManager) sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (drawerView != null)
					imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);

				sendBroadcast(new Intent("com.zalrebex.bipmeapp.GET_BALANCE_REQUEST"));
			}

			@Override
			public void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
			}
		};

		// syncState after attaching the listener aligns the toolbar indicator with the drawer's
		// current open or closed state.
		drawer.setDrawerListener(drawerToggle);
		drawerToggle.syncState();

		// checkCalling must run before setupTabsWithBadge, because it may write
		// CURRENT_TAB_POSITION into the shared arguments that setupTabsWithBadge reads to pick the
		// starting page.
		checkCalling(getIntent());
		setupTabsWithBadge();
		notifyUnreadMessages();
		showFreeMinutes();

		// showFreeMinutes has just left IS_FROM_FIRST_LOGIN false, so at this point the branch is
		// entered only while "continue" is false.
		if (!getConfigurationService().getBoolean("continue", false) || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
			// Coming from login opens the contacts page (index 2) and, if Play services are
			// unavailable, shows their error dialog with request code 69.
			if (MainZangiActivity.getArguments().getBoolean("com.zalrebex.bipmeapp.fromLogin", false)) {
				viewPager.setCurrentItem(2);
				int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(HomeActivity.this);
				if (status != ConnectionResult.SUCCESS) {
					Dialog dlg = GooglePlayServicesUtil.getErrorDialog(status, HomeActivity.this, 69);
					dlg.show();
				}
			}

			// "continue" is set here only if signalling is already registered; the loginSuccess
			// receiver can set it later. "isRegistred" is set whatever the outcome.
			if (getSignallingService().isRegistered()) {
				getConfigurationService().putBoolean("continue", true, true);
			}
			getConfigurationService().putBoolean("isRegistred", true, true);
		}

		// Routing runs last, so the home screen is fully built before a chat or contact screen may
		// open over it.
		SwitchScreenIfNeeded(getIntent().getExtras());
	}

	/**
	 * Reads a NavigationType extra. SHOW_CHAT opens ConversationActivity with all extras
	 * forwarded, SHOW_CONTACT shows ContactScreen through the screen service, and a missing or
	 * null extra or any other type does nothing.
	 */
	private void SwitchScreenIfNeeded(Bundle arguments) {
		if (arguments != null && arguments.containsKey("com.zalrebex.bipmeapp.NAVIGATION_TYPE")) {
			NavigationType navigationType = (NavigationType) arguments.get("com.zalrebex.bipmeapp.NAVIGATION_TYPE");
			if (navigationType != null) {
				switch (navigationType) {
				case SHOW_CHAT:
					Intent intent = new Intent(HomeActivity.this, ConversationActivity.class);
					// An existing conversation is finished first so the new one starts from the
					// forwarded extras; the photo and gallery screens are closed only in this
					// case.
					if (ConversationActivity.sInstance != null) {
						ConversationActivity.sInstance.finish();
						if (TakePhotoActivity.sInstance != null) {
							TakePhotoActivity.sInstance.finish();
						}
						ZangiFileGalleryActivity.finishInstance();
					}
					intent.putExtras(arguments);
					// SINGLE_TOP reuses a conversation activity already on top instead of stacking
					// another one.
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					break;
				case SHOW_CONTACT:
					getScreenService().show(ContactScreen.class, arguments);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Tabs are added in the order messages, recent, contacts, web view; processKeyDown, the
	 * floating button, the title and the badges all rely on these indexes. The adapter gets the
	 * tab count, 4, as its page count.
	 */
	private void setupTabsWithBadge() {
		tabLayout = findViewById(R.id.tab_layout);
		tabLayout.addTab(tabLayout.newTab()
				.setCustomView(R.layout.tab_indicator_messages)
				.setIcon(R.drawable.tab_messages));
		tabLayout.addTab(tabLayout.newTab()
				.setCustomView(R.layout.tab_indicator_recent)
				.setIcon(R.drawable.tab_recent));
		tabLayout.addTab(tabLayout.newTab()
				.setCustomView(R.layout.tab_indicator_contacts)
				.setIcon(R.drawable.tab_contacts));
		tabLayout.addTab(tabLayout.newTab()
				.setCustomView(R.layout.tab_indicator_web_view)
				.setIcon(R.drawable.tab_web_view));

		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		viewPager = findViewById(R.id.pager);
		mTabsAdapter = new HomePagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
		viewPager.setAdapter(mTabsAdapter);

		// A limit of 4 keeps all four pages created on Honeycomb and later; older versions keep
		// one neighbour on each side.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			viewPager.setOffscreenPageLimit(4);
		} else {
			viewPager.setOffscreenPageLimit(1);
		}

		// Swipes update the selected tab; the reverse direction is handled by onTabSelected
		// calling setCurrentItem.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		// The starting page comes from the shared arguments and defaults to 0.
		int tabPosition = MainZangiActivity.getArguments().getInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", 0);
		viewPager.setCurrentItem(tabPosition);

		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			// Each selection expands the toolbar, shows the floating button, updates the title and
			// button icon, moves the pager and saves the position in the shared arguments.
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				expandToolbar();
				ScrollingFABBehavior.showButton(mFABButton, -1);
				int position = tab.getPosition();
				setBarTitleByTab(position);
				setFABButtonByTab(position);
				viewPager.setCurrentItem(tab.getPosition());
				MainZangiActivity.getArguments().putInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", position);

				// Opening the recent tab resets the missed-call count to 0, then refreshes the app
				// icon badge and the tab badge from it.
				if (position == 1) {
					getConfigurationService().putInt(AppConstants.MISSED_CALL_COUNT, 0);
					ZangiMainApplication.setAppIconBadge(HomeActivity.this);
					setMissedBadge();
				}

				if (position == 2) {
					getContactService().refreshContacts();
				}

				// numpadOpenKey is true on every tab except messages (index 0).
				if (position != 0) {
					getConfigurationService().putBoolean(AppConstants.numpadOpenKey, true, true);
				} else {
					getConfigurationService().putBoolean(AppConstants.numpadOpenKey, false, true);
				}
			}

			// Leaving the recent tab clears the missed-call count as well, but only when it is
			// above 0, which skips the badge refresh otherwise.
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				int currentTab = tab.getPosition();
				if (currentTab == 1) {
					if (getConfigurationService().getInt(AppConstants.MISSED_CALL_COUNT, 0) > 0) {
						getConfigurationService().putInt(AppConstants.MISSED_CALL_COUNT, 0);
						ZangiMainApplication.setAppIconBadge(HomeActivity.this);
						setMissedBadge();
					}
				}
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {}
		});

		// Badges are attached to tab indexes 1 and 0 once the tabs exist; setMessagesBadge and
		// setMissedBadge do nothing while these are null.
		recentBadge = new BadgeView(this, tabLayout, 1);
		smsBadge = new BadgeView(this, tabLayout, 0);
	}

	/**
	 * Billing setup starts on every start; its result arrives asynchronously and sets iabStarted.
	 */
	@Override
	protected void onStart() {
		initIab();
		super.onStart();
	}

	/**
	 * Dispose errors are printed rather than rethrown, so super.onStop is still reached.
	 */
	@Override
	protected void onStop() {
		try {
			destroyIab();
		} catch (BillingHelper.BillingException e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sInstance = null;
	}

	/**
	 * The helper is disposed only if setup succeeded, but it is dropped whenever billing is
	 * enabled, so the next onStart builds a fresh one.
	 */
	private void destroyIab() throws BillingHelper.BillingException {
		if (AppConstants.inAppBillingEnabled) {
			if (iabHelper != null && iabStarted) {
				iabHelper.dispose();
				iabStarted = false;
			}
			iabHelper = null;
		}
	}

	/**
	 * Repeats onCreate's engine check and routing without rebuilding tabs; a tab position written
	 * by checkCalling takes effect when setMissedBadge next moves the pager from the shared
	 * arguments.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppLogger.info(TAG, "!!!!!onNewIntent=" + intent);
		if (!getEngine().isStarted()) {
			getEngine().start();
			getEngine().initServices();
		}
		checkCalling(intent);
		SwitchScreenIfNeeded(intent.getExtras());
	}

	/**
	 * On REGISTRATION_OK it loads contacts, fetches the user's own profile or requests it, loads
	 * the avatar when the profile's state allows, and queries billing. Other event types and other
	 * actions are ignored.
	 */
	private void initSignallingReceiver() {
		if (mSignallingBroadcastReceiver == null) {
			mSignallingBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if ("com.zalrebex.bipmeapp.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
						ZangiRegistrationEventArgs e = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
						if (e == null) {
							AppLogger.error(TAG, "Invalid event args");
							return;
						}
						ProfileService profileService = null;
						Profile profile = null;
						AppLogger.info(TAG, "Home Signal Receive " + e.getEventType() + "!!!!!!!!!!");
						switch (e.getEventType()) {
							case REGISTRATION_OK:
								getContactService().loadContacts();
								// The profile is keyed by the stored display identity, which falls
								// back to an empty string.
								String user = AppContainer.getInstance().getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
								profileService = AppContainer.getInstance().getProfileService();
								profile = profileService.getProfile(user);
								// Since && binds tighter than ||, the avatar loads when the state
								// is 1, or when no request is pending and the state is 5 or 2.
								if (profile == null) {
									profileService.loadProfile(user);
								} else if (profile.getState() == 1 || !profileService.isRequestPending(user, true)
										&& (profile.getState() == 5 || profile.getState() == 2)) {
									profileService.loadProfileImage(profile, user, "avatar");
								}
								// queryIab does nothing unless billing setup has already
								// succeeded; its errors are logged so they do not escape the
								// receiver.
								try {
									queryIab();
								} catch (Exception e2) {
									AppLogger.error(TAG, e2.getMessage());
								}
								break;

							default:
								break;
						}
					}
				}
			};
			registerReceiver(mSignallingBroadcastReceiver, new IntentFilter("com.zalrebex.bipmeapp.ACTION_REGISTRATION_CHANGED"));
		}
	}

	/**
	 * Nulling the field lets the next initSignallingReceiver register afresh.
	 */
	private void deinitSignallingReceiver() {
		if (mSignallingBroadcastReceiver != null) {
			unregisterReceiver(mSignallingBroadcastReceiver);
			mSignallingBroadcastReceiver = null;
		}
	}

	/**
	 * New receiver objects are built on each resume; the previous ones were unregistered in
	 * onPause.
	 */
	private void initBroadcastRecvs() {
		mMissedCallReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				setMissedBadge();
			}
		};

		mSMSReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				setMessagesBadge();
			}
		};

		mMakeCallReciver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Deactivates the base screen fragment, places the call to the "number" extra and
				// stores that number under a configuration key.
				BaseScreenFragment.setActive(false);
				makeCall(intent.getStringExtra("number"));
				getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", intent.getStringExtra("number"), true);
			}
		};

		// During first-run state after a login, marks "continue" and clears the first-login flag;
		// then it shows the Play services error dialog or, if they are available, registers the
		// session.
		loginSuccess = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!getConfigurationService().getBoolean("continue", false) || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
					if (MainZangiActivity.getArguments().getBoolean("com.zalrebex.bipmeapp.fromLogin", false)) {
						getConfigurationService().putBoolean("continue", true, true);
						getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
					}
				}

				int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(HomeActivity.this);
				if (status != ConnectionResult.SUCCESS) {
					Dialog dlg = GooglePlayServicesUtil.getErrorDialog(status, HomeActivity.this, 69);
					dlg.show();

				} else {
					SessionHelper.register(ZangiApplication.getContext());
				}
			}
		};
	}

	/**
	 * Must follow initBroadcastRecvs, and unRegisterBroadcastRecvs must follow this, because
	 * Android throws IllegalArgumentException when unregistering a receiver that is not
	 * registered.
	 */
	private void registerBroadcastRecvs() {
		registerReceiver(mSMSReceiver, new IntentFilter("com.zalrebex.bipmeapp.ScreenTabSms.badge"));
		registerReceiver(mMissedCallReceiver, new IntentFilter("com.zalrebex.bipmeapp.ScreenRecent.badge"));
		// Places calls, so only senders holding the app's signature permission may reach it.
		registerReceiver(mMakeCallReciver, new IntentFilter("makeCall"), getPackageName() + ".permission.MAKE_CALL", null);
		registerReceiver(loginSuccess, new IntentFilter("com.zalrebex.bipmeapp.LOGIN_SUCCESS"));
	}

	private void unRegisterBroadcastRecvs() {
		unregisterReceiver(mSMSReceiver);
		unregisterReceiver(mMissedCallReceiver);
		unregisterReceiver(mMakeCallReciver);
		unregisterReceiver(loginSuccess);
	}

	/**
	 * Its only effect is clearing IS_FROM_FIRST_LOGIN during first-run state; when it returns, the
	 * flag is always false.
	 */
	public void showFreeMinutes() {
		if (!getConfigurationService().getBoolean("continue", false) || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
			getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
		}
	}

	/**
	 * Sends the same action that mSMSReceiver listens for.
	 */
	private void notifyUnreadMessages() {
		sendBroadcast(new Intent("com.zalrebex.bipmeapp.ScreenTabSms.badge"));
	}

	/**
	 * With a calling screen alive, any zangiAction extra finishes this activity and shows the
	 * calling screen. Otherwise action 7, logged as a missed notification, selects recent (1) and
	 * broadcasts a badge refresh, and action 3 selects contacts (2); a missing extra reads as -1
	 * and changes nothing.
	 */
	private void checkCalling(Intent intent) {
		if (intent != null && intent.getExtras() != null) {
			if (CallingFragmentActivity.sInstance != null && intent.getIntExtra(AppConstants.zangiAction, -1) != -1) {
				finish();
				getScreenService().showCallingScreen();
			} else {
				if (7 == intent.getIntExtra(AppConstants.zangiAction, -1)) {
					AppLogger.info(TAG, "!!!!!Missed notification");
					MainZangiActivity.getArguments().putInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", 1);
					ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.bipmeapp.ScreenRecent.badge"));

				} else if (3 == intent.getIntExtra(AppConstants.zangiAction, -1)) {
					MainZangiActivity.getArguments().putInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", 2);
				}
			}
		}
	}

	/**
	 * Saves the visible page so later creation or badge updates restore it, and unregisters all
	 * receivers.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		deinitSignallingReceiver();
		MainZangiActivity.getArguments().putInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", viewPager.getCurrentItem());
		unRegisterBroadcastRecvs();
	}

	/**
	 * Badges are refreshed directly before the receivers are registered, so counts that changed
	 * while paused still show. While FROM_CALL_ACTIVITY is true, the dialer opens on every resume,
	 * because the flag is not cleared here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initSignallingReceiver();
		setMessagesBadge();
		setMissedBadge();
		ZangiMainApplication.setAppIconBadge(HomeActivity.this);
		initBroadcastRecvs();
		registerBroadcastRecvs();
		AppLogger.info("TAG", "Screen Home Resume!!!!!");
		getMessagingService().setCurrentConversation((Conversation) null);

		boolean from = getConfigurationService().getBoolean("FROM_CALL_ACTIVITY", false);
		if (from) {
			Intent intent = new Intent(HomeActivity.this, ScreenDialerActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Reads the unread count from storage. A positive count pops the badge, scaling from 0 to 1.2
	 * over 300 ms and then back to 1.0 over 150 ms around its centre; 0 hides it.
	 */
	private void setMessagesBadge() {
		if (smsBadge != null) {
			int count = getStorageService().getUnreadMessagesCount();
			if (count > 0) {
				smsBadge.setText(Integer.toString(count));
				ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.2f, 0.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				ScaleAnimation scaleAnimDown = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation.setFillAfter(false);
				scaleAnimation.setDuration(300);
				scaleAnimDown.setDuration(150);
				smsBadge.show(scaleAnimation, scaleAnimDown);

			} else {
				smsBadge.hide();
			}
		}
	}

	/**
	 * A positive count moves the pager to the saved position (default 1) unless it is already on
	 * recent, then shows the count; for example, 3 misses with nothing saved shows "3" on recent.
	 * A count of 0 hides the badge, moves to the saved position (default 0) and tells the engine
	 * missed calls are cleared.
	 */
	private void setMissedBadge() {
		if (recentBadge != null) {
			int count = getConfigurationService().getInt(AppConstants.MISSED_CALL_COUNT, 0);
			if (viewPager != null) {
				if (count > 0) {
					if (viewPager.getCurrentItem() != 1) {
						viewPager.setCurrentItem(MainZangiActivity.getArguments().getInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", 1));
					}
					recentBadge.setText(Integer.toString(count));
					ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.2f, 0.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					ScaleAnimation scaleAnimDown = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnimation.setFillAfter(false);
					scaleAnimation.setDuration(300);
					scaleAnimDown.setDuration(150);
					recentBadge.show(scaleAnimation, scaleAnimDown);
				}

				if (count == 0) {
					recentBadge.hide();
					viewPager.setCurrentItem(MainZangiActivity.getArguments().getInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", 0));
					getEngine().onMissedCallsCleared();
				}
			}
		}
	}

	/**
	 * Tab 3 hides the button and sets image resource 0; unknown tabs fall back to the messages
	 * icon.
	 */
	public void setFABButtonByTab(int tab) {
		int resId = R.drawable.new_message_btn;
		switch (tab) {
		case 0:
			resId = R.drawable.new_message_btn;
			mFABButton.setVisibility(View.VISIBLE);
			break;
		case 1:
			resId = R.drawable.numpad_btn;
			mFABButton.setVisibility(View.VISIBLE);
			break;
		case 2:
			resId = R.drawable.add_contact_btn;
			mFABButton.setVisibility(View.VISIBLE);
			break;
		case 3:
			resId = 0;
			mFABButton.setVisibility(View.GONE);
			break;
		default:
			resId = R.drawable.new_message_btn;
			mFABButton.setVisibility(View.VISIBLE);
			break;
		}
		mFABButton.setImageResource(resId);
	}

	/**
	 * Does nothing when there is no action bar; unknown tabs get the generic title.
	 */
	public void setBarTitleByTab(int tab) {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			switch (tab) {
			case 0:
				ab.setTitle(R.string.indicator_messages);
				break;
			case 1:
				ab.setTitle(R.string.indicator_recent);
				break;
			case 2:
				ab.setTitle(R.string.indicator_contacts);
				break;
			case 3:
				ab.setTitle(R.string.indicator_webview);
				break;
			default:
				ab.setTitle(R.string.titel_zangi);
				break;
			}
		}
	}

	/**
	 * Passes the app bar behavior a vertical fling of 10000 marked as consumed to collapse the
	 * bar; it runs only when the Lollipop layout bound appbarLayout.
	 */
	public void collapseToolbar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (appbarLayout != null) {
				CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams();
				behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();

				if (behavior != null) {
					behavior.onNestedFling(rootLayout, appbarLayout, null, 0, 10000, true);
				}
			}
		}
	}

	/**
	 * Mirrors collapseToolbar with a fling of -10000 marked as not consumed, bringing the bar
	 * back.
	 */
	public void expandToolbar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (appbarLayout != null) {
				CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams();
				behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
				if (behavior != null) {
					behavior.onNestedFling(rootLayout, appbarLayout, null, 0, -10000, false);
				}
			}
		}
	}

	/**
	 * Messages opens a new chat with no current conversation, recent opens the dialer, contacts
	 * starts the native add-contact screen, and the web view tab does nothing, since its button is
	 * hidden.
	 */
	View.OnClickListener fabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (viewPager.getCurrentItem()) {
			case 0:
				AppContainer.getInstance().getMessagingService().setCurrentConversation((Conversation) null);
				getScreenService().show(ChatFragment.class, new Bundle());
				break;

			case 1:
				Intent intent = new Intent(HomeActivity.this, ScreenDialerActivity.class);
				startActivity(intent);
				break;

			case 2:
				startNativeContactActivity(true, "");
				break;

			case 3:
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Set by the setup callback; queryIab and destroyIab act only when it is true.
	 */
	private Boolean iabStarted = false;
	/**
	 * Product ids filled by initIab; skudLst gathers their details from successful queries, and
	 * validatePurchase reads prices from it.
	 */
	List skus = new ArrayList();
	List<SkuDetails> skudLst = new ArrayList<>();

	/**
	 * Both lists are cleared first because onStart runs on every return, which keeps ids from
	 * being added twice.
	 */
	private void initIab() {
		if (AppConstants.inAppBillingEnabled) {
			skus.clear();
			skudLst.clear();
			skus.add("zangi.inapp.consumable_0");
			skus.add("zangi.inapp.consumable_1");
			skus.add("zangi.inapp.consumable_2");
			skus.add("zangi.inapp.consumable_3");
			String base64EncodedPublicKey = AppConstants.rsaPublicKey;
			iabHelper = new BillingHelper(this, base64EncodedPublicKey);
			iabHelper.startSetup(new BillingHelper.BillingSetupListener() {

				@Override
				public void onSetupFinished(BillingResult result) {
					if (!result.isSuccess()) {
						AppLogger.error(TAG, "Problem setting up In-app Billing: " + result);
						iabStarted = false;
					} else {
						iabStarted = true;
					}
				}
			});
		}
	}

	/**
	 * Queries the inventory with details for the listed ids. For each id, any details are stored
	 * before that id's owned purchase is validated, so validatePurchase can find its price.
	 */
	private void queryIab() throws BillingHelper.BillingException {
		if (iabHelper != null && iabStarted) {
			if (this != null) {
				AppLogger.info(TAG, "Iab setup successful");
				iabHelper.queryInventoryAsync(true, skus, null, new BillingHelper.InventoryListener() {

					@Override
					public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
						if (result.isFailure()) {
							AppLogger.error(TAG, "Query inventory error: " + result);
						} else {
							for (int i = 0; i < skus.size(); i++) {
								SkuDetails skud = inventory.getSkuDetails((String) skus.get(i));
								if (skud != null) {
									skudLst.add(skud);
								}

								// An owned purchase that was never consumed
								if (inventory.hasPurchase((String) skus.get(i))) {
									BillingPurchase pr = inventory.getPurchase((String) skus.get(i));
									try {
										validatePurchase(pr, false);
									} catch (BillingHelper.BillingException e) {
										e.printStackTrace();
									}
									
									AppLogger.info(TAG, "has not consumed prods");
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Takes the price and currency from the first matching stored details (null if none), then
	 * sends the package, product, token, amount and currency to the server. An accepted purchase
	 * shows an alert, requests a balance refresh and is consumed. A rejected purchase or a failed
	 * call leaves it unconsumed, so the next inventory query finds it again.
	 */
	private void validatePurchase(BillingPurchase r, boolean t) throws BillingHelper.BillingException {
		ServiceResult<Boolean> result = null;
		if (r != null) {
			int i;
			SkuDetails skusd = null;
			for (i = 0; i < skudLst.size(); i++) {
				if (r.getSku().equals(skudLst.get(i).getSku())) {
					skusd = skudLst.get(i);
					break;
				}
			}
			String amount = null;
			String currency = null;
			if(skusd !=null){
				amount = String.valueOf(skusd.getPriceAmount());
				currency = skusd.getCurrency();
			}
			
			String packageName = getPackageName();
			String productId = r.getSku();
			String token = r.getToken();
			
			try {
				result = ZangiServiceClient.getInstance().androidPurchase(packageName, productId, token,amount,currency);
			} catch (Exception e) {
				AppLogger.error(TAG, "Error" + e.getMessage());
			}

			if (result != null) {
				if (result.isOk()) {
					showCustomAlert(R.string.iab_purchase_earlier_purchase);
					sendBroadcast(new Intent("com.zalrebex.bipmeapp.GET_BALANCE_REQUEST"));
					iabHelper.consumeAsync(r, new BillingHelper.PurchaseListener() {
						@Override
						public void onConsumeFinished(BillingPurchase r, BillingResult result) {
						}
					});
					AppLogger.info(TAG, "purchase validated successfully");

				} else {
					AppLogger.info(TAG, "!!!! purchase NOT validated successfully");
				}
			} else {
				AppLogger.info(TAG, "no connection");
			}
		}
	}
}
