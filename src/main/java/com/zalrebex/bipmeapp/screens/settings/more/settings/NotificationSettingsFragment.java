/*
 * Builds the notification settings screen, where each row either toggles a stored notification
 * flag or picks a sound type, and keeps the on-screen control in step with the stored value.
 * onCreateView inflates the layout, loads each switch from getSettingsService(), and wires two
 * paths per toggle: a change listener on the switch and a click listener on its surrounding row.
 * Both paths write the key through PreferenceUtils.putString as the string "true" or "false". The
 * three sound-type rows open a two-item chooser through showSoundTypeDialog, which routes by
 * preference key to a dialog for that category; the dialog writes the key, the cached boolean
 * field and the label text. A confirmed reset restores every setting on the screen, the
 * join-notification choice is also sent to a server on a background executor, and on two vendor
 * device checks an autostart prompt can appear on screen creation until the user opts out.
 */
package com.zalrebex.bipmeapp.screens.settings.more.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.bipmeapp.AppContainer;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.model.SoundOption;
import com.zalrebex.bipmeapp.utils.DialogUtils;
import com.zalrebex.bipmeapp.utils.InputUtils;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.adapter.AlertStringListAdapter;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.messaging.ZangiServiceClient;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * All view fields are assigned in onCreateView, and the listener fields below only run after that
 * view exists, so they use those fields without null checks.
 */
public class NotificationSettingsFragment extends BaseScreenFragment {

    /**
     * Log tag used by the background join call, the autostart settings launch and the help-link
     * language lookup when they log errors.
     */
    private static final String TAG = NotificationSettingsFragment.class.getCanonicalName();
    /**
     * Each toggle row pairs a clickable RelativeLayout with a SwitchCompat. A tap anywhere on the
     * row inverts the switch, so the whole row acts as one toggle. The sound-type rows instead
     * pair a layout with a TextView label.
     */
    private RelativeLayout showPreviewLayout;
    private SwitchCompat showPreviewSwitch;
    private RelativeLayout messageInappSoundLayout;
    private SwitchCompat messageInappSoundSwitch;
    private RelativeLayout messageInappVibrateLayout;
    private SwitchCompat messageInappVibrateSwitch;
    private RelativeLayout messageSoundLayout;
    private TextView chosenMessageSoundText;
    private RelativeLayout groupInappSoundLayout;
    private SwitchCompat groupInappSoundSwitch;
    private RelativeLayout groupInappVibrateLayout;
    private SwitchCompat groupInappVibrateSwitch;
    private RelativeLayout groupSoundLayout;
    private TextView chosenGroupSoundText;
    private RelativeLayout callInappSoundLayout;
    private SwitchCompat callInappSoundSwitch;
    private RelativeLayout callInappVibrateLayout;
    private SwitchCompat callInappVibrateSwitch;
    private RelativeLayout callSoundLayout;
    private TextView chosenCallSoundText;
    private RelativeLayout quickDialogLayout;
    private SwitchCompat quickDialogSwitch;
    private RelativeLayout showJoinNotificationLayout;
    private SwitchCompat joinNotificationSwitch;
    private RelativeLayout resetNotificationLayout;
    /**
     * Cached sound-type choices: true means the phone-default sound and false the other option.
     * They decide which chooser item is shown as selected. The update...Label methods, the three
     * dialogs and resetSettings refresh them.
     */
    private boolean messageSoundType;
    private boolean groupSoundType;
    /**
     * Starts true to match the default that updateCallSoundLabel reads, while the message and
     * group flags start false like their own reads.
     */
    private boolean callSoundType = true;

    /**
     * Copied from a feature flag when the fragment is constructed; when false the join row is
     * hidden and gets no listeners.
     */
    private boolean joinNotificationAvailable = AppConstants.joinNotificationFeatureEnabled;

    /**
     * Mirrors the don't-show-again checkbox of the autostart dialog. It stays in memory only until
     * one of that dialog's buttons calls storeAutostartPreference.
     */
    private boolean dontShowAutostartAgain = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.notification_settings_layout, container, false);

        showPreviewLayout = view.findViewById(R.id.show_preview_layout);
        showPreviewLayout.setOnClickListener(showPreviewClickListener);
        showPreviewSwitch = view.findViewById(R.id.check_box_show_preview_status);
        // A missing key defaults to true, the same value resetSettings restores.
        showPreviewSwitch.setChecked(getSettingsService().getBoolean("com.zalrebex.bipmeapp.SHOW_PREVIEW", true));
        // Fires for direct taps on the switch and also for any setChecked call that changes its
        // state, so row clicks and resetSettings pass through this write too.
        showPreviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PreferenceUtils.putString("com.zalrebex.bipmeapp.SHOW_PREVIEW", String.valueOf(b));
            }
        });

        // The message, group and call sections below repeat the same pattern of row click
        // listener, switch, initial value defaulting to true, and change listener, each with its
        // own key.
        messageInappSoundLayout = view.findViewById(R.id.message_inapp_sound_layout);
        messageInappSoundLayout.setOnClickListener(messageSoundClickListener);
        messageInappSoundSwitch = view.findViewById(R.id.check_box_message_inapp_sound_status);
        messageInappSoundSwitch.setChecked(getSettingsService().getBoolean("com.zalrebex.bipmeapp.MESSAGE_SOUND", true));
        messageInappSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PreferenceUtils.putString("com.zalrebex.bipmeapp.MESSAGE_SOUND", String.valueOf(b));
            }
        });

        messageInappVibrateLayout = view.findViewById(R.id.message_inapp_vibrate_layout);
        messageInappVibrateLayout.setOnClickListener(messageVibrateClickListener);
        messageInappVibrateSwitch = view.findViewById(R.id.check_box_message_inapp_vibrate_status);
        messageInappVibrateSwitch.setChecked(getSettingsService().getBoolean("com.zalrebex.bipmeapp.MESSAGE_VIBRATE", true));
        messageInappVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PreferenceUtils.putString("com.zalrebex.bipmeapp.MESSAGE_VIBRATE", String.valueOf(b));
            }
        });

        // Sound-type rows have no switch. Their label stays unset here and is filled by
        // updateMessageSoundLabel near the end of onCreateView.
        messageSoundLayout = view.findViewById(R.id.message_sound_layout);
        messageSoundLayout.setOnClickListener(messageSoundTypeClickListener);
        chosenMessageSoundText = view.findViewById(R.id.choosen_message_sound_text);

        groupInappSoundLayout = view.findViewById(R.id.group_inapp_sound_layout);
        groupInappSoundLayout.setOnClickListener(groupSoundClickListener);
        groupInappSoundSwitch = view.findViewById(R.id.check_box_group_inapp_sound_status);
        groupInappSoundSwitch.setChecked(getSettingsService().getBoolean("com.zalrebex.bipmeapp.GROUP_SOUND", true));
        groupInappSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PreferenceUtils.putString("com.zalrebex.bipmeapp.GROUP_SOUND", String.valueOf(b));
            }
        });

        groupInappVibrateLayout = view.findViewById(R.id.group_inapp_vibrate_layout);
        groupInappVibrateLayout.setOnClickListener(groupVibrateClickListener);
        groupInappVibrateSwitch = view.findViewById(R.id.check_box_group_inapp_vibrate_status);
        groupInappVibrateSwitch.setChecked(getSettingsService().getBoolean("com.zalrebex.bipmeapp.GROUP_VIBRATE", true));
        groupInappVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PreferenceUtils.putString("com.zalrebex.bipmeapp.GROUP_VIBRATE", String.valueOf(b));
            }
        });

        // Group sound-type row; its label is filled by updateGroupSoundLabel.
        groupSoundLayout = view.findViewById(R.id.group_sound_layout);
        groupSoundLayout.setOnClickListener(groupSoundTypeClickListener);
        chosenGroupSoundText = view.findViewById(R.id.choosen_groupsound_text);

        callInappSoundLayout = view.findViewById(R.id.call_inapp_sound_layout);
        callInappSoundLayout.setOnClickListener(callSoundClickListener);
        callInappSoundSwitch = view.findViewById(R.id.check_box_call_inapp_sound_status);
        callInappSoundSwitch.setChecked(getSettingsService().getBoolean("com.zalrebex.bipmeapp.CALL_SOUND", true));
        callInappSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PreferenceUtils.putString("com.zalrebex.bipmeapp.CALL_SOUND", String.valueOf(b));
            }
        });

        callInappVibrateLayout = view.findViewById(R.id.call_inapp_vibrate_layout);
        callInappVibrateLayout.setOnClickListener(callVibrateClickListener);
        callInappVibrateSwitch = view.findViewById(R.id.check_box_call_inapp_vibrate_status);
        callInappVibrateSwitch.setChecked(getSettingsService().getBoolean("com.zalrebex.bipmeapp.CALL_VIBRATE", true));
        callInappVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PreferenceUtils.putString("com.zalrebex.bipmeapp.CALL_VIBRATE", String.valueOf(b));
            }
        });

        // Call sound-type row; its label is filled by updateCallSoundLabel.
        callSoundLayout = view.findViewById(R.id.call_sound_layout);
        callSoundLayout.setOnClickListener(callSoundTypeClickListener);
        chosenCallSoundText = view.findViewById(R.id.choosen_callsound_text);

        quickDialogLayout = view.findViewById(R.id.show_quick_chat_dialog);
        quickDialogLayout.setOnClickListener(quickDialogClickListener);
        quickDialogSwitch = view.findViewById(R.id.check_box_quick_dialog);
        // Looks up the quick-chat flag in the settings service first. When that has no value, it
        // falls back to the value in preference storage, and then to true.
        quickDialogSwitch.setChecked(getSettingsService().getBoolean(AppConstants.quickChatEnableKey, getPreferenceStorage().getBoolean(AppConstants.quickChatEnableKey, true)));
        quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PreferenceUtils.putString(AppConstants.quickChatEnableKey, String.valueOf(b));
                // Only the quick-chat toggle asks the notification service to reload its settings
                // after writing; the other toggles on this screen only write their key.
                AppContainer.getInstance().getNotificationService().reloadSettings();
            }
        });

        showJoinNotificationLayout = view.findViewById(R.id.show_join_notification);
        joinNotificationSwitch = view.findViewById(R.id.check_box_join_notification);
        TextView joinNotificationTextview = view.findViewById(R.id.juin_notification_textview);
        // The label is formatted whether or not the join row ends up visible.
        InputUtils.formatTextView(joinNotificationTextview);
        if (joinNotificationAvailable) {
            showJoinNotificationLayout.setVisibility(View.VISIBLE);
            // The default is joinNotificationAvailable, which is true inside this branch, so a
            // missing key shows the switch on.
            boolean join = getSettingsService().getBoolean(AppConstants.joinPushKey, joinNotificationAvailable);
            joinNotificationSwitch.setChecked(join);
            showJoinNotificationLayout.setOnClickListener(joinNotificationClickListener);

            joinNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Goes through setJoinNotificationEnabled so a switch change is both stored
                    // locally and sent to the server.
                    setJoinNotificationEnabled(b);
                }
            });
        } else {
            // A hidden row gets neither listener, so the join switch can then change only through
            // resetSettings.
            showJoinNotificationLayout.setVisibility(View.GONE);
        }

        resetNotificationLayout = view.findViewById(R.id.reset_notification_layout);
        resetNotificationLayout.setOnClickListener(resetClickListener);

        // The labels are filled after every view is found. Each update method also refreshes the
        // cached sound-type field that the chooser later reads.
        updateCallSoundLabel();
        updateMessageSoundLabel();
        updateGroupSoundLabel();
        // The autostart prompt runs only when one of the two vendor checks holds and the ask-again
        // flag is still true. It is raised on every onCreateView until the user ticks
        // don't-show-again and presses a dialog button.
        if ((ZangiApplication.isXiaomi() || ZangiApplication.isHuawei()) &&
                isAutostartAskAgain()) {
            showAutostartDialog();
        }
        return view;
    }

    /**
     * The row click inverts the switch and writes the new value. setChecked also fires the
     * switch's change listener, so the key gets the same value from both places.
     */
    View.OnClickListener showPreviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (showPreviewSwitch.isChecked()) {
                showPreviewSwitch.setChecked(false);
                PreferenceUtils.putString("com.zalrebex.bipmeapp.SHOW_PREVIEW", String.valueOf(false));
            } else {
                showPreviewSwitch.setChecked(true);
                PreferenceUtils.putString("com.zalrebex.bipmeapp.SHOW_PREVIEW", String.valueOf(true));
            }
        }
    };

    /**
     * Same row toggle as showPreviewClickListener, for the in-app message sound key.
     */
    View.OnClickListener messageSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (messageInappSoundSwitch.isChecked()) {
                messageInappSoundSwitch.setChecked(false);
                PreferenceUtils.putString("com.zalrebex.bipmeapp.MESSAGE_SOUND", String.valueOf(false));
            } else {
                messageInappSoundSwitch.setChecked(true);
                PreferenceUtils.putString("com.zalrebex.bipmeapp.MESSAGE_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Same row toggle, for the in-app message vibrate key.
     */
    View.OnClickListener messageVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (messageInappVibrateSwitch.isChecked()) {
                messageInappVibrateSwitch.setChecked(false);
                PreferenceUtils.putString("com.zalrebex.bipmeapp.MESSAGE_VIBRATE", String.valueOf(false));
            } else {
                messageInappVibrateSwitch.setChecked(true);
                PreferenceUtils.putString("com.zalrebex.bipmeapp.MESSAGE_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Passes the cached messageSoundType so the chooser marks the current choice as selected.
     */
    View.OnClickListener messageSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSoundTypeDialog(messageSoundType, R.string.message_sound_text, "com.zalrebex.bipmeapp.MESSAGE_SOUND_TYPE");
        }
    };

    /**
     * Same row toggle, for the in-app group sound key.
     */
    View.OnClickListener groupSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (groupInappSoundSwitch.isChecked()) {
                groupInappSoundSwitch.setChecked(false);
                PreferenceUtils.putString("com.zalrebex.bipmeapp.GROUP_SOUND", String.valueOf(false));
            } else {
                groupInappSoundSwitch.setChecked(true);
                PreferenceUtils.putString("com.zalrebex.bipmeapp.GROUP_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Same row toggle, for the in-app group vibrate key.
     */
    View.OnClickListener groupVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (groupInappVibrateSwitch.isChecked()) {
                groupInappVibrateSwitch.setChecked(false);
                PreferenceUtils.putString("com.zalrebex.bipmeapp.GROUP_VIBRATE", String.valueOf(false));
            } else {
                groupInappVibrateSwitch.setChecked(true);
                PreferenceUtils.putString("com.zalrebex.bipmeapp.GROUP_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Passes the cached groupSoundType so the chooser preselects the current choice.
     */
    View.OnClickListener groupSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSoundTypeDialog(groupSoundType, R.string.group_sound_text, "com.zalrebex.bipmeapp.GROUP_SOUND_TYPE");
        }
    };

    /**
     * Same row toggle, for the in-app call sound key.
     */
    View.OnClickListener callSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (callInappSoundSwitch.isChecked()) {
                callInappSoundSwitch.setChecked(false);
                PreferenceUtils.putString("com.zalrebex.bipmeapp.CALL_SOUND", String.valueOf(false));
            } else {
                callInappSoundSwitch.setChecked(true);
                PreferenceUtils.putString("com.zalrebex.bipmeapp.CALL_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Same row toggle, for the in-app call vibrate key.
     */
    View.OnClickListener callVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (callInappVibrateSwitch.isChecked()) {
                callInappVibrateSwitch.setChecked(false);
                PreferenceUtils.putString("com.zalrebex.bipmeapp.CALL_VIBRATE", String.valueOf(false));
            } else {
                callInappVibrateSwitch.setChecked(true);
                PreferenceUtils.putString("com.zalrebex.bipmeapp.CALL_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Passes the cached callSoundType, which defaults to true, so on first open the phone-default
     * item is the one marked.
     */
    View.OnClickListener callSoundTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSoundTypeDialog(callSoundType, R.string.call_sound_text, "com.zalrebex.bipmeapp.CALL_SOUND_TYPE");
        }
    };

    /**
     * Both branches reload the notification service after writing, the same as the switch's own
     * listener does.
     */
    View.OnClickListener quickDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (quickDialogSwitch.isChecked()) {
                quickDialogSwitch.setChecked(false);
                PreferenceUtils.putString(AppConstants.quickChatEnableKey, String.valueOf(false));
                AppContainer.getInstance().getNotificationService().reloadSettings();
            } else {
                quickDialogSwitch.setChecked(true);
                PreferenceUtils.putString(AppConstants.quickChatEnableKey, String.valueOf(true));
                AppContainer.getInstance().getNotificationService().reloadSettings();
            }
        }
    };

    /**
     * Flips the switch and stores the new value, with its server update, through
     * setJoinNotificationEnabled.
     */
    View.OnClickListener joinNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (joinNotificationSwitch.isChecked()) {
                joinNotificationSwitch.setChecked(false);
                setJoinNotificationEnabled(false);
            } else {
                joinNotificationSwitch.setChecked(true);
                setJoinNotificationEnabled(true);
            }
        }
    };

    /**
     * Nothing is reset until the user confirms. The confirm listener calls resetSettings, and the
     * cancel listener leaves every setting untouched.
     */
    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogUtils.showConfirmDialog(getContext(), R.string.titel_zangi,
                    R.string.confirm_reset_settings_text, R.string.reset_button_text,
                    R.string.cancel, resetConfirmListener, resetCancelListener, true);
        }
    };

    DialogInterface.OnClickListener resetConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetSettings();
        }
    };

    /**
     * No setting changes before confirmation, so cancelling has nothing to undo.
     */
    DialogInterface.OnClickListener resetCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int i) {

        }
    };

    /**
     * Reads the stored type through the configuration service, defaulting to false, and caches it.
     * It then shows the phone-default label for true and the other label for false.
     */
    private void updateMessageSoundLabel() {
        messageSoundType = AppComponents.getInstance().getConfigurationService().getBoolean("com.zalrebex.bipmeapp.MESSAGE_SOUND_TYPE", false);
        if (messageSoundType) {
            chosenMessageSoundText.setText(getString(R.string.phone_default_text));
        } else {
            chosenMessageSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * Same as updateMessageSoundLabel, for the group key and groupSoundType, also defaulting to
     * false.
     */
    private void updateGroupSoundLabel() {
        groupSoundType = AppComponents.getInstance().getConfigurationService().getBoolean("com.zalrebex.bipmeapp.GROUP_SOUND_TYPE", false);
        if (groupSoundType) {
            chosenGroupSoundText.setText(getString(R.string.phone_default_text));
        } else {
            chosenGroupSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * Unlike messages and groups, calls default to true, so with no stored key this label shows
     * the phone-default text.
     */
    private void updateCallSoundLabel() {
        callSoundType = AppComponents.getInstance().getConfigurationService().getBoolean("com.zalrebex.bipmeapp.CALL_SOUND_TYPE", true);
        if (callSoundType) {
            chosenCallSoundText.setText(getString(R.string.phone_default_text));
        } else {
            chosenCallSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    // Stores the choice locally and reports it to the server in the background
    private void setJoinNotificationEnabled(final boolean enabled) {
        // The local write happens first and does not wait for the server call.
        PreferenceUtils.putString(AppConstants.joinPushKey, String.valueOf(enabled));
        // The server call runs on the app's main task executor, off the UI thread. Any exception
        // is only logged, and the locally stored value is not rolled back.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    ZangiServiceClient.getInstance().setUserJoin(enabled);
                } catch (Exception ex) {
                    AppLogger.error(TAG, "Error" + ex.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(ZangiApplication.getMainTaskExecutor());
    }

    /**
     * Restores the defaults: every switch on, message and group sound types false, and the call
     * sound type true. These match the defaults read in onCreateView and in the update...Label
     * methods. The labels are set directly here instead of through those methods, so each cached
     * field is assigned by hand next to its write.
     */
    private void resetSettings() {
        showPreviewSwitch.setChecked(true);
        PreferenceUtils.putString("com.zalrebex.bipmeapp.SHOW_PREVIEW", String.valueOf(true));

        messageInappSoundSwitch.setChecked(true);
        PreferenceUtils.putString("com.zalrebex.bipmeapp.MESSAGE_SOUND", String.valueOf(true));

        messageInappVibrateSwitch.setChecked(true);
        PreferenceUtils.putString("com.zalrebex.bipmeapp.MESSAGE_VIBRATE", String.valueOf(true));

        // Message sound type goes back to false, which shows the non-phone-default label.
        PreferenceUtils.putString("com.zalrebex.bipmeapp.MESSAGE_SOUND_TYPE", String.valueOf(false));
        messageSoundType = false;
        chosenMessageSoundText.setText(R.string.titel_zangi);

        groupInappSoundSwitch.setChecked(true);
        PreferenceUtils.putString("com.zalrebex.bipmeapp.GROUP_SOUND", String.valueOf(true));

        groupInappVibrateSwitch.setChecked(true);
        PreferenceUtils.putString("com.zalrebex.bipmeapp.GROUP_VIBRATE", String.valueOf(true));

        PreferenceUtils.putString("com.zalrebex.bipmeapp.GROUP_SOUND_TYPE", String.valueOf(false));
        groupSoundType = false;
        chosenGroupSoundText.setText(R.string.titel_zangi);

        callInappSoundSwitch.setChecked(true);
        PreferenceUtils.putString("com.zalrebex.bipmeapp.CALL_SOUND", String.valueOf(true));

        callInappVibrateSwitch.setChecked(true);
        PreferenceUtils.putString("com.zalrebex.bipmeapp.CALL_VIBRATE", String.valueOf(true));

        // Call sound type goes back to true, the phone-default choice, unlike the message and
        // group types.
        PreferenceUtils.putString("com.zalrebex.bipmeapp.CALL_SOUND_TYPE", String.valueOf(true));
        callSoundType = true;
        chosenCallSoundText.setText(R.string.phone_default_text);

        quickDialogSwitch.setChecked(true);
        PreferenceUtils.putString(AppConstants.quickChatEnableKey, String.valueOf(true));
        // Reloads the notification service, as the quick-chat listeners do, once quick chat is
        // back on.
        AppContainer.getInstance().getNotificationService().reloadSettings();

        // Stores true locally and sends it to the server through setJoinNotificationEnabled.
        joinNotificationSwitch.setChecked(true);
        setJoinNotificationEnabled(true);
    }

    /**
     * Builds the two chooser items in a fixed order, zangiDefaultSound at index 0 and
     * phoneDefaultSound at index 1, and marks the one matching type as selected. For example, type
     * true gives index 0 unselected and index 1 selected. The preference key is then mapped to a
     * category code and on to its dialog. A key outside the three cases leaves the code at -1, and
     * no dialog opens.
     */
    private void showSoundTypeDialog(boolean type, int dialogTitle, final String preferenceKey) {
        String zangiDefaultSound = getString(R.string.zangi_sound_text);
        String phoneDefaultSound = getString(R.string.phone_default_sound_text);

        List<SoundOption> itemList = new ArrayList<>();
        if (type) {
            itemList.add(new SoundOption(zangiDefaultSound, false));
            itemList.add(new SoundOption(phoneDefaultSound, true));
        } else {
            itemList.add(new SoundOption(zangiDefaultSound, true));
            itemList.add(new SoundOption(phoneDefaultSound, false));
        }
        // Picks the dialog that edits the given preference key
        byte preferencesType = -1;
        switch (preferenceKey) {
            case "com.zalrebex.bipmeapp.CALL_SOUND_TYPE":
                preferencesType = 0;
                break;
            case "com.zalrebex.bipmeapp.MESSAGE_SOUND_TYPE":
                preferencesType = 1;
                break;
            case "com.zalrebex.bipmeapp.GROUP_SOUND_TYPE":
                preferencesType = 2;
                break;
        }
        // Every dialog relies on the index order above: item 0 stores false and item 1 stores
        // true.
        switch (preferencesType) {
            case 0:
                showCallSoundDialog(itemList, dialogTitle);
                break;
            case 1:
                showMessageSoundDialog(itemList, dialogTitle);
                break;
            case 2:
                showGroupSoundDialog(itemList, dialogTitle);
                break;
        }
    }

    /**
     * Picking index 0 writes false, caches it in callSoundType and shows the non-phone-default
     * label. Index 1 writes true and shows the phone-default label. Closing the dialog without
     * picking writes nothing.
     */
    private void showCallSoundDialog(List<SoundOption> itemList, int title) {
        final AlertStringListAdapter adapter = new AlertStringListAdapter(itemList, getActivity());
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    PreferenceUtils.putString("com.zalrebex.bipmeapp.CALL_SOUND_TYPE", String.valueOf(false));
                    callSoundType = false;
                    chosenCallSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    PreferenceUtils.putString("com.zalrebex.bipmeapp.CALL_SOUND_TYPE", String.valueOf(true));
                    callSoundType = true;
                    chosenCallSoundText.setText(getString(R.string.phone_default_text));
                }
            }
        });
        // setCancelable on the builder and setCanceledOnTouchOutside on the dialog together let
        // both the back key and a tap outside close it without a choice.
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Same as showCallSoundDialog, for the message key and messageSoundType.
     */
    private void showMessageSoundDialog(List<SoundOption> itemList, int title) {
        final AlertStringListAdapter adapter = new AlertStringListAdapter(itemList, getActivity());
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    PreferenceUtils.putString("com.zalrebex.bipmeapp.MESSAGE_SOUND_TYPE", String.valueOf(false));
                    messageSoundType = false;
                    chosenMessageSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    PreferenceUtils.putString("com.zalrebex.bipmeapp.MESSAGE_SOUND_TYPE", String.valueOf(true));
                    messageSoundType = true;
                    chosenMessageSoundText.setText(getString(R.string.phone_default_text));
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Same as showCallSoundDialog, for the group key and groupSoundType.
     */
    private void showGroupSoundDialog(List<SoundOption> itemList, int title) {
        final AlertStringListAdapter adapter = new AlertStringListAdapter(itemList, getActivity());
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    PreferenceUtils.putString("com.zalrebex.bipmeapp.GROUP_SOUND_TYPE", String.valueOf(false));
                    groupSoundType = false;
                    chosenGroupSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    PreferenceUtils.putString("com.zalrebex.bipmeapp.GROUP_SOUND_TYPE", String.valueOf(true));
                    groupSoundType = true;
                    chosenGroupSoundText.setText(getString(R.string.phone_default_text));
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Skipped when the fragment has no activity, since inflating and showing the dialog need one.
     * Each button closes the dialog through DialogUtils.dismissCurrentDialog.
     */
    private void showAutostartDialog() {
        if (getActivity() != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View contentView = inflater.inflate(R.layout.alert_dialog_view, null);
            Button buttonOK = contentView.findViewById(R.id.ok);
            Button learnMoreButton = contentView.findViewById(R.id.learn_more);
            Button settingsButton = contentView.findViewById(R.id.settings);
            CheckBox dontShowAgain = contentView.findViewById(R.id.dont_show_again);
            buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every button saves the opt-out before closing. Closing the dialog any other
                    // way leaves it unsaved, so the prompt returns on the next onCreateView.
                    storeAutostartPreference();
                    DialogUtils.dismissCurrentDialog();
                }
            });

            learnMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The help page opens only after the dialog is dismissed.
                    storeAutostartPreference();
                    DialogUtils.dismissCurrentDialog();
                    openNotificationHelpLink();
                }
            });
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storeAutostartPreference();
                    DialogUtils.dismissCurrentDialog();

                    // Opens the vendor's autostart permission screen
                    try {
                        // Each vendor check targets its own explicit component. startActivity
                        // throws when that component cannot be started, and the catch below logs
                        // it. When neither check holds, no activity is started.
                        Intent intent = null;
                        if (ZangiApplication.isXiaomi()) {
                            intent = new Intent();
                            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
                            getActivity().startActivity(intent);
                        } else if (ZangiApplication.isHuawei()) {
                            intent = new Intent();
                            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
                            getActivity().startActivity(intent);
                        }
                    } catch (Exception e) {
                        AppLogger.error(TAG, "Couldnt open autostart permission Activity" + e.toString());}
                }
            });

            dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only recorded here; storeAutostartPreference persists it when a button is
                    // pressed.
                    dontShowAutostartAgain = isChecked;
                }
            });
            // The vendor name fills the placeholder in the autostart message. It stays empty only
            // if neither check holds.
            String device = "";
            if (ZangiApplication.isXiaomi()) {
                device = "Xiaomi";
            } else if (ZangiApplication.isHuawei()) {
                device = "Huawei";
            }
            // String.format inserts the device string into the autostart_perm_message resource
            // before the dialog shows it.
            String message = String.format(getResources().getString(R.string.autostart_perm_message), device);
            DialogUtils.showCustomViewDialog(getActivity(), R.string.autostart_perm_title, message, contentView, true);
        }
    }

    private void openNotificationHelpLink() {
        // The value "default", which is also the fallback when nothing is stored, means no app
        // language was chosen, so the device locale's language is used instead.
        String languageCode = AppContainer.getInstance().getStorageService().getString(AppConstants.languageCodeKey, "default");
        if (languageCode.equals("default")) {
            languageCode = Locale.getDefault().getLanguage();
        }
        try {
            // Falls back to "en" when the code is not among the language_cod codes, or when
            // reading that array throws. For example, "default" with a device language missing
            // from the array ends as "en".
            List<String> supportedLanguages = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.language_cod)));
            if (!supportedLanguages.contains(languageCode)) {
                languageCode = "en";
            }
        } catch (Exception ex) {
            AppLogger.error(TAG, ex.getMessage());
            languageCode = "en";
        }

        // The page address is the application_link string plus a fixed path, with the resolved
        // language code as the last segment.
        Uri uri = Uri.parse(getString(R.string.application_link) + "/android-push-notifications/" + languageCode);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starts the ACTION_VIEW intent from the fragment, so whichever app handles that URI opens
        // it.
        startActivity(intent);
    }

    /**
     * Writes only when the box is ticked, and then stores false, the negation of true, under the
     * ask-again key. An unticked box writes nothing, so any earlier stored value is kept.
     */
    private void storeAutostartPreference() {
        if (dontShowAutostartAgain) {
            getPreferenceStorage().putBoolean("com.zalrebex.bipmeapp.AUTOSTART_ASK_AGAIN", !dontShowAutostartAgain, true);
        }
    }

    /**
     * With no stored value the prompt is allowed. The flag becomes false only after
     * storeAutostartPreference has saved the opt-out.
     */
    private boolean isAutostartAskAgain() {
        return getPreferenceStorage().getBoolean("com.zalrebex.bipmeapp.AUTOSTART_ASK_AGAIN", true);
    }
}
