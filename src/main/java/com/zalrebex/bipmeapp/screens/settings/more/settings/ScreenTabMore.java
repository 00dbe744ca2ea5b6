/*
 * Builds the settings tab that lists the account, the balance, the feature switches and links to
 * other settings screens, and keeps it in step with storage and broadcasts. onCreateView wires
 * each row to a click handler, hides rows according to AppConstants flags and registers the
 * profile picture receiver, which onDestroyView unregisters. onResume reloads the profile, the
 * switch states, the identity and the server text, starts a balance fetch and registers the
 * balance and registration receivers, which onPause unregisters. The balance is fetched on a
 * background thread and posted back through mainHandler. The low bandwidth and bypass VoIP
 * settings persist through the storage service and are kept mutually exclusive by
 * applyLowBandwidth and applyBypassVoip.
 */
package com.zalrebex.bipmeapp.screens.settings.more.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.bipmeapp.AppContainer;
import com.zalrebex.bipmeapp.BuyCreditActivity;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.WhyZangiFragmentActivity;
import com.zalrebex.bipmeapp.ZangiMainApplication;
import com.zalrebex.bipmeapp.screens.BaseFragmentActivity;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.screens.thumbnails.AvatarImageLoader;
import com.zalrebex.bipmeapp.screens.thumbnails.MediaCache;
import com.zalrebex.bipmeapp.screens.settings.callforwarding.CallForwardingFragment;
import com.zalrebex.bipmeapp.screens.stikers.StickersTabActivity;
import com.zalrebex.bipmeapp.utils.DisplayUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.NameFormatter;
import com.zalrebex.zangi.core.messaging.StoragePaths;
import com.zalrebex.zangi.core.messaging.ZangiServiceClient;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.Reachability;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.util.Calendar;
import java.util.Locale;

public class ScreenTabMore extends BaseScreenFragment {
    /**
     * Last balance fetched successfully, shared by all instances because it is static. It stays -1
     * until a response carrying a balance arrives. It is only formatted in the same run that set
     * it, so -1 is never displayed.
     */
    private static double lastBalance = -1;
    /**
     * URI of the avatar currently shown. Its string form is the cache key evicted when a new
     * picture broadcast arrives.
     */
    Uri profilePictureUri;
    private final String TAG = ScreenTabMore.class.getCanonicalName();
    /**
     * Bound to the main looper, so runnables posted from the balance thread touch views on the UI
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ImageView accountIcon;
    private ImageView arrowIconBal;
    private TextView serverText;
    private TextView accountText;
    private TextView balanceCount;
    private BroadcastReceiver balanceReceiver;
    private ProgressBar balanceLoader;
    private BroadcastReceiver registrationReceiver;
    private BroadcastReceiver profilePictureReceiver;
    private AvatarImageLoader avatarLoader = null;
    private TextView accountIdText;
    private SwitchCompat lowBandwidthSwitch;
    private RelativeLayout lowBandwidthContainer;
    private SwitchCompat bypassVoipSwitch;
    private RelativeLayout bypassVoipContainer;
    private RelativeLayout notificationContainer;

    /**
     * The switch listeners and the row click handlers both go through the same apply methods, so
     * persistence and the exclusivity rule live in one place.
     */
    private CompoundButton.OnCheckedChangeListener lowBandwidthListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            applyLowBandwidth(isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener voipBlockingListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            applyBypassVoip(isChecked);
        }

    };

    /**
     * Opens the sticker store only when online and with storage permission granted. The guide flag
     * is cleared whenever it is set, even if permission is then refused.
     */
    private View.OnClickListener stickersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AppContainer.getInstance().getNetworkManager().isOnline()) {
                if (AppContainer.getInstance().getPreferenceService().getBoolean(AppConstants.STICKERS_GUIDE_SHOW, false)){
                    AppContainer.getInstance().getPreferenceService().putBoolean(AppConstants.STICKERS_GUIDE_SHOW, false, true);
                }
                if (ZangiApplication.haveStoragePermission(getActivity(), true)) {
                    Intent intent = new Intent(getActivity(), StickersTabActivity.class);
                    getActivity().startActivity(intent);
                }
            }else{
                showInfoMessage(R.string.not_connected);
            }
        }
    };

    private View.OnClickListener chatSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseScreenFragment.getScreenManager().openScreen(ChatSettingsFragment.class);
        }
    };

    private View.OnClickListener privacyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseScreenFragment.getScreenManager().openScreen(PrivacySettingsFragment.class);
        }
    };

    View.OnClickListener notificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                BaseScreenFragment.getScreenManager().openScreen(NotificationSettingsFragment.class);
        }
    };

    /**
     * Visibility flags read by onCreateView and updateSwitches. When a switch row is hidden,
     * updateSwitches also forces its setting off.
     */
    private final boolean showWhyZangi = AppConstants.SHOW_WHY_ZANGI;
    private boolean lowBandwidthVisible = AppConstants.LOW_BANDWIDTH_MODE_ENABLED;
    private boolean bypassVoipVisible = false;
    /**
     * Final, so whether the referral row is shown is fixed for the class.
     */
    private final boolean referralVisible = false;

    /**
     * In-memory copies of the two switch settings. They are read from storage in the constructor
     * and again in each onResume, and written through the setters.
     */
    private boolean bypassVoipEnabled;
    private boolean lowBandwidthEnabled;

    public ScreenTabMore() {
        super();
        setScreenTag(TAG);
        setScreenType(ScreenType.MORE_T);
        // loadProfile in onCreateView relies on this value, since onResume rereads it only later.
        identityName = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");

        lowBandwidthVisible = AppConstants.LOW_BANDWIDTH_MODE_ENABLED;
        bypassVoipVisible = false;

        bypassVoipEnabled = getStorageService().getBoolean(AppConstants.turnOnVoipBlockingKey, false);
        lowBandwidthEnabled = getStorageService().getBoolean(AppConstants.turnOnLowBandwidthModeKey, false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.screen_tab_more, container, false);

        avatarLoader = new AvatarImageLoader(getActivity(), R.drawable.chat_default_avatar);
        accountIcon = rootView.findViewById(R.id.account_icon_id);
        accountText = rootView.findViewById(R.id.account);
        lowBandwidthContainer = rootView.findViewById(R.id.low_bandwidch_container);
        lowBandwidthSwitch = rootView.findViewById(R.id.low_bandwidch_switch);
        bypassVoipContainer = rootView.findViewById(R.id.bypass_voip_blocking_container);
        bypassVoipSwitch = rootView.findViewById(R.id.bypass_voip_blocking_switch);

        // Runs before the switch listeners are attached below, so its setChecked calls cannot
        // trigger applyLowBandwidth or applyBypassVoip.
        updateSwitches();
        // Tapping the row toggles from the stored state rather than from the switch, and
        // applyLowBandwidth then moves the switch to match.
        lowBandwidthContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyLowBandwidth(!isLowBandwidthEnabled());
            }
        });
        bypassVoipContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyBypassVoip(!isBypassVoipEnabled());
            }
        });

        lowBandwidthSwitch.setOnCheckedChangeListener(lowBandwidthListener);
        bypassVoipSwitch.setOnCheckedChangeListener(voipBlockingListener);

        RelativeLayout referralCodeContainer = rootView.findViewById(R.id.referral_code_container);
        if (referralVisible) {
            referralCodeContainer.setVisibility(View.VISIBLE);
            referralCodeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseScreenFragment.getScreenManager().openScreen(ReferralCodeFragment.class);
                }
            });
        }
        else {
            referralCodeContainer.setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.chat_settings_container).setOnClickListener(chatSettingsClickListener);
        rootView.findViewById(R.id.privacy_container).setOnClickListener(privacyClickListener);
        notificationContainer = rootView.findViewById(R.id.notification_container);
        notificationContainer.setOnClickListener(notificationClickListener);

        RelativeLayout serverLayout = rootView.findViewById(R.id.server_layout);
        RelativeLayout sendLogLayout = rootView.findViewById(R.id.send_log_layout);
        View appFunctionalitySwitch = rootView.findViewById(R.id.app_functionality_switch);

        View dividerLineAppFunc = rootView.findViewById(R.id.divider_line_app_func);
        View fontScaleSize = rootView.findViewById(R.id.font_scale_size);
        View changeLanguage = rootView.findViewById(R.id.change_language);

        balanceCount = rootView.findViewById(R.id.balance_count);
        balanceLoader = rootView.findViewById(R.id.balance_loader);
        arrowIconBal = rootView.findViewById(R.id.arrow_icon_bal);
        TextView addCreditButton = rootView.findViewById(R.id.add_credit_button);

        // With balance display on, the row shows the amount, the spinner and the add credit button
        // and hides the arrow. With it off, only the arrow shows, and loadBalance and hideBalance
        // do nothing.
        if (AppConstants.SHOW_BALANCE) {
            balanceCount.setVisibility(View.VISIBLE);
            balanceLoader.setVisibility(View.VISIBLE);
            addCreditButton.setVisibility(View.VISIBLE);
            arrowIconBal.setVisibility(View.GONE);
        } else {
            balanceCount.setVisibility(View.GONE);
            balanceLoader.setVisibility(View.GONE);
            addCreditButton.setVisibility(View.GONE);
            arrowIconBal.setVisibility(View.VISIBLE);
        }


        TextView whyAppTextView = rootView.findViewById(R.id.why_app_text_view);
        appFunctionalitySwitch.setVisibility(View.GONE);
        dividerLineAppFunc.setVisibility(View.GONE);
        serverLayout.setVisibility(View.GONE);
        sendLogLayout.setVisibility(View.GONE);

        // The same flag picks both the row title here and, in the click handler below, whether a
        // tap opens an in-app activity or the application_link address in a browser.
        if (showWhyZangi) {
            whyAppTextView.setText(R.string.why_zangi_title);
        } else {
            whyAppTextView.setText(R.string.about_zangi);
        }
        serverText = rootView.findViewById(R.id.server_text_view);
        final RelativeLayout myAccount = rootView.findViewById(R.id.my_accaunt);

        accountIdText = rootView.findViewById(R.id.account_id);
        View stickersStore = rootView.findViewById(R.id.stickers_store);

        if (AppConstants.STICKERS_ENABLED) {
            stickersStore.setVisibility(View.VISIBLE);
            stickersStore.setOnClickListener(stickersClickListener);
        } else {
            stickersStore.setVisibility(View.GONE);
        }
        RelativeLayout aboutZangiField = rootView.findViewById(R.id.about_zangi_fild);
        aboutZangiField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showWhyZangi) {
                    Intent intent = new Intent(getActivity(), WhyZangiFragmentActivity.class);
                    startActivity(intent);
                } else {
                    Uri uri = Uri.parse(getActivity().getString(R.string.application_link));
                    Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(browser);
                }
            }
        });
        View callForwarding = rootView.findViewById(R.id.call_forwarding);
        if (AppConstants.CALL_FORWARDING_ENABLED) {
            callForwarding.setVisibility(View.VISIBLE);
            callForwarding.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the call forwarding screen hosted in a new BaseFragmentActivity
                    // started from this activity, rather than in the current screen stack.
                    BaseScreenFragment.getScreenManager().openScreenInActivity(CallForwardingFragment.class, new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class), getActivity(), true);
                }
            });
        } else {
            callForwarding.setVisibility(View.GONE);
        }
        RelativeLayout inviteToZangi = rootView.findViewById(R.id.invite_to_zangi);
        RelativeLayout balanceLayout = rootView.findViewById(R.id.balance_layout);

        if (AppConstants.BALANCE_LAYOUT_ENABLED) {
            balanceLayout.setVisibility(View.VISIBLE);
        } else {
            balanceLayout.setVisibility(View.GONE);
        }

        balanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), BuyCreditActivity.class);
                getActivity().startActivity(intent);
            }
        });

        addCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppConstants.CREDIT_PURCHASE_ENABLED) {
                    Intent intent = new Intent(getContext(), BuyCreditActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent(getContext(), BuyCreditActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        });
        // Shows the configured media host, or the default when no value is stored. onResume
        // repeats this, so a changed value appears when the tab returns.
        serverText.setText(getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b","media.example"));
        serverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseScreenFragment.getScreenManager().openScreen(ServerSettingsFragment.class);
            }
        });
        sendLogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a share intent. Its subject carries the current time and the device model
                // string, and its stream extra points at the log file through a file URI.
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/html");
                sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "log-recipient@mail.example" });
                sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ZANGI LOG_"+ Calendar.getInstance().getTime()+ " " + ZangiApplication.getModelSDKString());
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,  Html.fromHtml("zangi log"));
                sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + AppLogger.getLogFilePath()));
                startActivity(sendIntent);
            }
        });
        inviteToZangi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteDialog();
            }
        });

        myAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseScreenFragment.getScreenManager().openScreen(MyAccountFragment.class);
            }
        });

        fontScaleSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontScaleDialog();
            }
        });

        if (AppConstants.CHANGE_LANGUAGE_ENABLED){
            changeLanguage.setVisibility(View.VISIBLE);
            changeLanguage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLanguageDialog();
                }
            });
        } else {
            changeLanguage.setVisibility(View.GONE);
        }

        // Any broadcast with the balance request action restarts the fetch. It is registered in
        // onResume and unregistered in onPause, so it only fires while the tab is resumed.
        balanceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                loadBalance(balanceCount, balanceLoader);
            }
        };

        // Called before the picture receiver below is registered, using the identity read in the
        // constructor.
        loadProfile();
        profilePictureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                String profilePictureUser = intent.getStringExtra("com.zalrebex.bipmeapp.PROFILE_PICTURE_USER_NUMBER");
                // Reacts only to pictures for this account: the broadcast number must equal the
                // identity converted to digits without a plus, using the country code. A missing
                // extra fails the null check first.
                if (profilePictureUser != null && profilePictureUser.equals(PhoneUtils.toDigitsWithoutPlus(ScreenTabMore.this.identityName, getCountryCode()))) {
                    if (intent.hasExtra("com.zalrebex.bipmeapp.PROFILE_PICTURE_URI")) {
                        String path = intent.getStringExtra("com.zalrebex.bipmeapp.PROFILE_PICTURE_URI");
                        // drop the previous avatar from the cache before loading the new one
                        MediaCache.getInstance().remove(String.valueOf(profilePictureUri));
                        // The new URI is kept so the next update can evict this one from the
                        // cache.
                        profilePictureUri = Uri.parse(path);
                        avatarLoader.loadImage(profilePictureUri, accountIcon, R.drawable.default_contact_avatar);
                    }
                }
            }
        };

        // Registered once per view and unregistered in onDestroyView, so it stays active across
        // pause and resume.
        getActivity().registerReceiver(profilePictureReceiver, new IntentFilter("com.zalrebex.bipmeapp.PROFILE_PICTURE_INTENT"));
        RelativeLayout faqField = rootView.findViewById(R.id.faq_fild);
        faqField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFaq();
            }
        });
        faqField.setVisibility(View.GONE);
        return rootView;
    }

    private void openFaq() {
        // If application_link is L, the opened URI is L followed by /faq.
        Uri uri = Uri.parse(getString(R.string.application_link)+"/faq");
        Intent browser = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(browser);
    }

    /**
     * Syncs each switch row with its visibility flag. A visible row shows the stored state. A
     * hidden row is collapsed, and its setting is turned off in storage if it was on, so a hidden
     * feature never stays enabled. When called from onResume the listeners are attached, so a
     * changed checked state runs the matching apply method.
     */
    private void updateSwitches() {
        if (bypassVoipVisible) {
            bypassVoipSwitch.setChecked(isBypassVoipEnabled());
            bypassVoipContainer.setVisibility(View.VISIBLE);
        } else {
            if (isBypassVoipEnabled()) {
                setBypassVoipEnabled(false);
            }
            bypassVoipContainer.setVisibility(View.GONE);
        }
        if (lowBandwidthVisible) {
            lowBandwidthContainer.setVisibility(View.VISIBLE);
            lowBandwidthSwitch.setChecked(isLowBandwidthEnabled());
        } else {
            if (isLowBandwidthEnabled()) {
                setLowBandwidthEnabled(false);
            }
            lowBandwidthContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the display name and the avatar. A stored avatar is loaded from the profile directory
     * path. A missing one is requested for download only when the profile state is 1, 5 or 2. A
     * profile without an image, or no profile at all, gets the default icon.
     */
    private void loadProfile() {
        Profile profile = getProfileService().getMyProfile();
        if(profile != null) {
            accountIdText.setText(NameFormatter.getDisplayName(profile, getString(R.string.your_name)));
            // For identity N the path is PROFILE_DIR followed by N/avatar.png. identityName holds
            // whatever the constructor or the latest onResume stored.
            String profilePath = StoragePaths.PROFILE_DIR + identityName + "/" + "avatar" + ".png";
            if(profile.getImg() != null && !profile.getImg().isEmpty()) {
                if (getProfileService().hasAvatar(identityName, true)) {
                    profilePictureUri = Uri.parse(profilePath);
                    avatarLoader.loadImage(profilePictureUri, accountIcon, R.drawable.default_contact_avatar);
                } else {
                    if (profile.getState() == 1 ||
                            profile.getState() == 5 ||
                            profile.getState() == 2) {
                        // The icon is left unchanged while the download is requested.
                        getProfileService().downloadAvatar(profile, identityName, "avatar");
                    }
                }
            }else {
                accountIcon.setImageResource(R.drawable.default_contact_avatar);
            }
        } else{
            accountIcon.setImageResource(R.drawable.default_contact_avatar);
        }
    }
    private String identityName;

    private void registerRegistrationReceiver() {
        // The null check keeps a single registration at a time. onPause unregisters the receiver
        // and clears the field, so each onResume creates and registers a fresh one.
        if(registrationReceiver == null) {
            registrationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.zalrebex.bipmeapp.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
                        ZangiRegistrationEventArgs registrationEventArgs = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
                        // Without event args the type cannot be read, so the event is logged and
                        // dropped.
                        if (registrationEventArgs == null) {
                            AppLogger.error(TAG, "Invalid event args");
                            return;
                        }
                        AppLogger.info(TAG, "Home Signal Receive " + registrationEventArgs.getEventType() + "!!!!!!!!!!");
                        // A successful registration refetches the balance. Each other listed state
                        // blanks the amount and shows the spinner, because loadBalance requires a
                        // registered signaling service. Event types not listed leave the display
                        // as it is.
                        switch (registrationEventArgs.getEventType()) {
                            case REGISTRATION_OK:
                                loadBalance(balanceCount, balanceLoader);
                                break;
                            case REGISTRATION_INPROGRESS:
                            case UNREGISTRATION_NOK:
                            case UNREGISTRATION_INPROGRESS:
                            case REGISTRATION_NOK:
                            case UNREGISTRATION_OK:
                            case CONNECTION_NOK:
                                hideBalance(balanceCount, balanceLoader);
                                break;
                        }
                    }
                }
            };
            getActivity().registerReceiver(registrationReceiver, new IntentFilter("com.zalrebex.bipmeapp.ACTION_REGISTRATION_CHANGED"));
        }
    }

    @Override
    public void onPause() {
        AppLogger.info(TAG, "!!! onPause");
        super.onPause();
        // Unregisters what onResume registered. Clearing registrationReceiver lets
        // registerRegistrationReceiver build a new one on the next resume.
        getActivity().unregisterReceiver(balanceReceiver);
        getActivity().unregisterReceiver(registrationReceiver);
        registrationReceiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadProfile();

        // Both settings are reread from storage, so values changed while the tab was paused are
        // shown once updateSwitches applies them.
        bypassVoipEnabled = getStorageService().getBoolean(AppConstants.turnOnVoipBlockingKey, false);
        lowBandwidthEnabled = getStorageService().getBoolean(AppConstants.turnOnLowBandwidthModeKey, false);
        updateSwitches();
        loadBalance(balanceCount, balanceLoader);
        // The identity is reread after loadProfile, so loadProfile in this call still uses the
        // earlier value. The account text is a plus sign followed by DisplayUtils.formatNumber of
        // the identity.
        identityName = getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        String formattedIdentity = "+" + DisplayUtils.formatNumber(identityName);
        accountText.setText(formattedIdentity);
        serverText.setText(getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b","media.example"));
        // Receivers are registered last, after the initial fetch above has started.
        getActivity().registerReceiver(balanceReceiver, new IntentFilter("com.zalrebex.bipmeapp.GET_BALANCE_REQUEST"));
        registerRegistrationReceiver();
    }

    /**
     * Does nothing unless balance display is on. A fetch also needs a network connection and a
     * registered signaling service. Otherwise it only blanks the amount and leaves the spinner as
     * it is.
     */
    private void loadBalance(final TextView balanceText, final View balanceProgress) {
        if (AppConstants.SHOW_BALANCE) {
            if (isNetworkConnected() && getSignalingService().isRegistered()) {
                Thread getBalanceThread = new Thread("get balance thread") {
                    @Override
                    public void run() {
                        super.run();
                        AppLogger.info(TAG, "Balance request!!!!!!!!!!");

                        // Before the request, the UI thread blanks the amount and makes the
                        // spinner visible.
                        if(mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    balanceText.setText("");
                                    if (balanceProgress.getVisibility() != View.VISIBLE) {
                                        balanceProgress.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }

                        ServiceResult<ZangiUserBalance> accountBalance = null;
                        try {
                            // A blocking request, so it runs on this thread rather than on the UI
                            // thread. Any exception is logged and treated as no result.
                            accountBalance = ZangiServiceClient.getInstance().getUserBalance(true);
                        } catch (Exception e) {
                            AppLogger.error(TAG, "Error" + e.getMessage());
                        }
                        // Each failure (no result, a result that is not ok, or a missing body or
                        // balance) leaves accountBalance null, so the display keeps the spinner
                        // and blank text. On success the currency code is stored only if none is
                        // stored yet.
                        if (accountBalance != null) {
                            if (accountBalance.isOk()) {
                                if (accountBalance.getBody() != null && accountBalance.getBody().getBalance() != null) {
                                    lastBalance = accountBalance.getBody().getBalance().doubleValue();
                                    if (getStorageService().getStringValue(AppConstants.currencyCodeValueKey, "").length() < 1) {
                                        getStorageService().putString(AppConstants.currencyCodeValueKey, accountBalance.getBody().getCurrencyCode());
                                    }
                                } else {
                                    accountBalance = null;
                                }
                            } else {
                                accountBalance = null;
                            }
                        }
                        // Two decimals plus the response's currency code, in the default locale. A
                        // balance of 12.5 with code USD gives 12.50 USD, or 12,50 USD in a locale
                        // that uses a decimal comma.
                        final String accountBalanceText = accountBalance != null ? String.format(Locale.getDefault(), "%.2f %s", lastBalance, accountBalance.getBody().getCurrencyCode()) : null;
                        if(mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppLogger.debug(TAG, "BALANCE = " + accountBalanceText);
                                    // Only a successful result replaces the text and hides the
                                    // spinner. INVISIBLE keeps the spinner's layout space.
                                    if (accountBalanceText != null) {
                                        balanceText.setText(accountBalanceText);
                                        balanceProgress.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    }
                };
                getBalanceThread.start();
            }
            else {
                balanceText.setText("");
            }
        }
    }

    /**
     * Blanks the amount and shows the spinner, as during a fetch. Does nothing when balance
     * display is off or either view is missing.
     */
    private void hideBalance(TextView balanceCount, View balanceLoader) {
        if (!AppConstants.SHOW_BALANCE || balanceCount == null || balanceLoader == null) {
            return;
        }
        balanceCount.setText("");
        if (balanceLoader.getVisibility() != View.VISIBLE) {
            balanceLoader.setVisibility(View.VISIBLE);
        }
    }

    public boolean isBypassVoipEnabled() {
        return bypassVoipEnabled;
    }

    /**
     * Writes the value as a string under the storage key and updates the copy the getter returns.
     * It changes no UI, so callers update the switch themselves.
     */
    public void setBypassVoipEnabled(boolean bypassVoipEnabled) {
        getStorageService().putString(AppConstants.turnOnVoipBlockingKey, String.valueOf(bypassVoipEnabled));
        this.bypassVoipEnabled = bypassVoipEnabled;
    }

    public boolean isLowBandwidthEnabled() {
        return lowBandwidthEnabled;
    }

    public void setLowBandwidthEnabled(boolean lowBandwidthEnabled) {
        getStorageService().putString(AppConstants.turnOnLowBandwidthModeKey, String.valueOf(lowBandwidthEnabled));
        this.lowBandwidthEnabled = lowBandwidthEnabled;
    }

    /**
     * Detaches the listener around setChecked so moving the switch does not call this method
     * again. It then persists the value, passes the current reachability status to the wrapper's
     * onNetChange, and turns bypass VoIP off if both would be on. The nested call passes false,
     * which skips its own exclusivity check, so the two methods recurse no further.
     */
    private void applyLowBandwidth(boolean checked) {
        lowBandwidthSwitch.setOnCheckedChangeListener(null);
        lowBandwidthSwitch.setChecked(checked);
        lowBandwidthSwitch.setOnCheckedChangeListener(lowBandwidthListener);

        setLowBandwidthEnabled(checked);
        ZangiWrapper.onNetChange(Reachability.getInstance().getReachabilityStatus());
        if (checked && isBypassVoipEnabled()) {
            applyBypassVoip(false);
        }
    }

    /**
     * Mirrors applyLowBandwidth without the reachability notification. Enabling bypass while low
     * bandwidth is on calls applyLowBandwidth(false), which does send that notification.
     */
    private void applyBypassVoip(boolean checked) {
        bypassVoipSwitch.setOnCheckedChangeListener(null);
        bypassVoipSwitch.setChecked(checked);
        bypassVoipSwitch.setOnCheckedChangeListener(voipBlockingListener);

        setBypassVoipEnabled(checked);
        if (checked && isLowBandwidthEnabled()) {
            applyLowBandwidth(false);
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each view's picture receiver is removed
        // together with the view.
        getActivity().unregisterReceiver(profilePictureReceiver);
    }
}
