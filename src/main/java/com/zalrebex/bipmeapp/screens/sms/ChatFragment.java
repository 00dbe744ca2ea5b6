/*
 * Runs one chat screen: it picks the current conversation, loads its background, display name and
 * first page of messages on a worker thread, and only afterwards installs input listeners and
 * registers broadcast receivers. Outgoing text, stickers, files, voice notes and locations all
 * pass through performAction, which disables the send button while sending and then refreshes the
 * side history list. Broadcasts append, update, replace or reload messages and drive typing,
 * presence and group indicators, while one repeating timer expires stale typing state. The
 * validation state set by normalizeNumber gates sending and the bottom panels.
 */
package com.zalrebex.bipmeapp.screens.sms;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.b.a.v;
import com.b.a.x;
import com.zalrebex.bipmeapp.AbstractZangiActivity;
import com.zalrebex.bipmeapp.AppContainer;
import com.zalrebex.bipmeapp.MainZangiActivity;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.ZangiMainApplication;
import com.zalrebex.bipmeapp.adapter.AledtDialogAdapter;
import com.zalrebex.bipmeapp.adapter.BottomSheetAdapter;
import com.zalrebex.bipmeapp.adapter.ConversationAdapter;
import com.zalrebex.bipmeapp.fragments.MessageListFragment;
import com.zalrebex.bipmeapp.listeners.AdapterClickListener;
import com.zalrebex.bipmeapp.listeners.BottomSheetListener;
import com.zalrebex.bipmeapp.listeners.ClickCallback;
import com.zalrebex.bipmeapp.listeners.MediaSelection;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.screens.CallingFragmentActivity;
import com.zalrebex.bipmeapp.screens.ConversationActivity;
import com.zalrebex.bipmeapp.screens.HomeActivity;
import com.zalrebex.bipmeapp.screens.components.BottomSheetFragment;
import com.zalrebex.bipmeapp.screens.components.ContactsFragment;
import com.zalrebex.bipmeapp.screens.phone.CallScreenFragment;
import com.zalrebex.bipmeapp.screens.sms.gallery.ChatGalleryFragment;
import com.zalrebex.bipmeapp.screens.sms.gallery.actions.GalleryDestination;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.bipmeapp.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.bipmeapp.utils.ContactLister;
import com.zalrebex.bipmeapp.utils.DialogUtils;
import com.zalrebex.bipmeapp.utils.DisplayUtils;
import com.zalrebex.bipmeapp.utils.InputUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.GroupChat;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.messaging.MessagingService;
import com.zalrebex.zangi.core.messaging.NameFormatter;
import com.zalrebex.zangi.core.messaging.ZangiServiceClient;
import com.zalrebex.zangi.core.signal.SignalManager;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.ContactUtils;
import com.zalrebex.zangi.core.util.DeviceUtils;
import com.zalrebex.zangi.core.util.MediaEntry;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.video.VideoCompressor;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import shared.ui.actionscontentview.ActionsContentView;

/**
 * Implements the gallery selection, voice recorder, host conversation and actions-pane callback
 * interfaces, so those components call straight back into this fragment instead of going through
 * the host activity.
 */
public class ChatFragment extends BaseScreenFragment implements ConversationActivity.ConversationFragmentListener,
        ChatGalleryFragment.SelectionListener, VoiceRecordFragment.VoiceRecordListener, ActionsContentView.b {
    /**
     * Canonical class name, used both as the log tag and, through the constructor, as this
     * screen's tag.
     */
    private final String logTag = ChatFragment.class.getCanonicalName();
    /**
     * Switched off in the constructor below API 16. It then selects the plain conversation layout
     * with no actions pane, history list or list layout, and the branches that touch those views
     * check this flag or test the views for null first.
     */
    boolean richInputEnabled = true;
    MessageListFragment messageList;
    public EditText messageInput;
    public TextView groupText;
    /**
     * Set in initChat from the value message storage's getUnreadCount returns for the chat; the
     * history loader reads it to decide how many messages the first page holds.
     */
    int memberCount;
    /**
     * Background loader for the current chat's history; it is interrupted when a newer chat is
     * opened or when the fragment is destroyed.
     */
    Thread historyLoader = null;
    /**
     * Positive button of the full-memory dialog; it opens the system internal-storage settings
     * screen with request code 0.
     */
    DialogInterface.OnClickListener storageSettingsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
            startActivityForResult(intent, 0);
        }
    };
    /**
     * Host callbacks for the title, the status line and the list header. It may be null, so every
     * use in this class is guarded by a null check.
     */
    private ConversationActivity.ConversationEventListener conversationListener;
    /**
     * Cached menu visibility. The options menu can be built after these decisions are made, so the
     * setters record the flag, and onCreateOptionsMenu and onActivityCreated apply it again.
     */
    private boolean searchVisible = false;
    private boolean callVisible = false;
    private boolean addContactVisible = false;
    private boolean autoTranslateVisible;
    private boolean autoTranslateChecked;
    private boolean optionsMenuEnabled = true;
    /**
     * Path of the bitmap currently shown as background; only the history loader updates it, and a
     * bitmap is loaded only when the wanted path differs from it.
     */
    private String currentBackgroundPath = "";
    private RelativeLayout mainLayout;
    private ImageView incrementingBoxView;
    private RelativeLayout incrementingBoxLayout;
    private RelativeLayout progressLayout;
    /**
     * Conversation this screen shows. It is replaced by initChat and the initChatData methods and
     * by group broadcasts for the same room, and it is re-read from the messaging service by the
     * sticker, location and file senders.
     */
    private Conversation chatInfo;
    /**
     * Outcome of the last normalizeNumber call, null until a number has been checked. Sending and
     * the bottom panels require VALID, and isChatReady turns each other state into an error
     * dialog.
     */
    private NumberValidity validationState;
    /**
     * Created in every onResume and cancelled and cleared in onPause, so at most one read task is
     * pending at a time.
     */
    private NamedTimer chatReadTimer;
    private ImageView backgroundImage;
    private ImageView sendButton;
    private ImageView sendVoiceButton;
    private View emptyView;
    private RelativeLayout listLayout;
    private RelativeLayout bottomViewContainer;
    private View containerView;
    private LinearLayout newMessageInfo;
    private View messageSendingLayout;
    private ActionsContentView actionsView;
    private ImageView emotionsButton;
    private ImageView functionalButton;
    private ImageView galleryButton;
    private ImageView takePhotoButton;
    private ImageView locationButton;
    private ProgressBar progressBar;
    private View groupLayout;
    private ConversationAdapter conversationAdapter;
    /**
     * Created lazily by startTypingTimer and shared by local and remote typing expiry; it lives
     * until onDetach, not just until onPause.
     */
    private NamedTimer typingTimer;
    private TimerTask typingTask;
    /**
     * Bottom panel height in pixels: portrait takes it from preferences, landscape derives it from
     * the screen height.
     */
    private int bottomPanelHeight;
    private MenuItem callItem;
    private MenuItem searchItem;
    private MenuItem addContactItem;
    private MenuItem arrowUpItem;
    private MenuItem arrowDownItem;
    private MenuItem autoTranslateItem;
    private SwitchCompat autoTranslateSwitch;
    /**
     * Exists only while the search action view is expanded: created on expand, cancelled and
     * cleared on collapse, so every use checks it for null.
     */
    private SearchController searchController;
    /**
     * Panel fragment shown most recently; showBottomPanel hides it before showing the next one, so
     * only one panel fragment is visible at a time.
     */
    private Fragment bottomFragment;
    /**
     * Last type passed to showBottomPanel, HIDE_ALL included; comparing the next request against
     * it lets a second tap on the same button toggle the panel.
     */
    private BottomPanelType currentBottomPanel;
    /**
     * The gallery panel fragment, set when that panel is first created; the send button reads its
     * selected photos and videos.
     */
    private MediaSelection mediaSelection;
    /**
     * True while the search view is expanded; while set, the call and add-contact items are forced
     * hidden.
     */
    boolean searchMode = false;
    /**
     * Each receiver is built in registerReceivers and nulled in unregisterReceivers, so a non-null
     * field means the receiver is currently registered with the activity.
     */
    private BroadcastReceiver messageUpdateReceiver = null;
    private BroadcastReceiver messageReplaceReceiver = null;
    private BroadcastReceiver downloadCompleteReceiver = null;
    private BroadcastReceiver messageSendReceiver = null;
    private BroadcastReceiver messageReceivedReceiver = null;
    private BroadcastReceiver makeCallReceiver = null;
    private BroadcastReceiver callReceiver = null;
    private BroadcastReceiver newConversationReceiver = null;
    private BroadcastReceiver contactUpdateReceiver = null;
    private BroadcastReceiver profilePictureReceiver = null;
    private BroadcastReceiver loginSuccessReceiver = null;
    private BroadcastReceiver notZangiUserReceiver = null;
    private BroadcastReceiver typingReceiver = null;
    private BroadcastReceiver seenReceiver = null;
    private BroadcastReceiver voiceUpdateReceiver = null;
    private BroadcastReceiver mediaConvertReceiver = null;
    private BroadcastReceiver fullMemoryReceiver = null;
    private BroadcastReceiver groupChatReceiver = null;
    private BroadcastReceiver registrationReceiver = null;
    private boolean receiversRegistered = false;
    /**
     * Side history list, created once in onHistoryLoaded and only when rich input is on;
     * performAction dereferences it in that mode.
     */
    private HistoryFragment historyFragment = null;
    /**
     * Time of the last local keystroke in milliseconds, or -1 when no typing burst is open; -1
     * makes the next keystroke announce typing again.
     */
    private long lastTextChangeTime = -1;
    /**
     * When the remote side's typing indicator was last refreshed, or -1 when it is off; the typing
     * timer compares it against a 37.5 s limit.
     */
    private long remoteTypingTime = -1;
    /**
     * Message to highlight and scroll to, taken from the launching intent; -1 when none was
     * requested.
     */
    private long scrollToMessageId = -1;
    /**
     * False while an anchored first load is still owed: onCreateView clears it when the intent
     * names a message, and loadMessages sets it again after that single anchored query.
     */
    private boolean scrollToMessagePending = true;
    /**
     * Handler bound to the main looper; the worker threads post their results through it so views
     * are only touched on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Installed only in landscape, where the input is a single line: the IME send action sends the
     * typed text. It returns true for every action id, so the IME never applies its own default
     * action.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {

                performAction(0, null, "", 0, "", "", 0, 0);

            }
            return true;
        }
    };
    /**
     * Contact picker callback; handleClickCallback tells a typed number, passed as a String, from
     * a picked contact id, passed as a Long.
     */
    private ClickCallback clickCallback = new ClickCallback() {

        @Override
        public void onClicked(Object item) {
            handleClickCallback(item);
            AppLogger.info(logTag, "ClickCallBacksObj = " + item);
        }
    };
    /**
     * Drives the outgoing typing state and swaps between the send and voice buttons as text
     * appears or disappears.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        public void afterTextChanged(Editable editable) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Typing is only reported for a non-empty input in a chat that already has a
            // conversation jid, so new chats without a recipient send nothing.
            if (messageInput.getText().toString().length() > 0 && chatInfo != null && chatInfo.getConversationJid() != null && chatInfo.getConversationJid().length() > 0) {
                // Typing is announced only at the start of a burst and only when the chat number
                // is not in the blocked list; the typing timer later sends the matching stop.
                if (lastTextChangeTime < 0 && AppContainer.getInstance().getBlockedContactService().findBlocked(chatInfo.getNumber()) == null) {
                    getMessagingService().sendTypingState(true);
                    startTypingTimer();
                }
                // Refreshed on every change so the timer measures idleness from the last
                // keystroke, not the first one.
                lastTextChangeTime = System.currentTimeMillis();
            }
            // Any text shows the send button; an emptied input brings the voice button back only
            // when no call is active, because during a call the send button stays up.
            if (text.length() > 0) {
                setSendButtonVisible(true);
            } else if (!SignalManager.hasActiveCall()) {
                setSendButtonVisible(false);
            }
        }
    };

    /**
     * Registers this screen as the conversation screen and turns rich input off on platforms older
     * than API 16, before any view is created.
     */
    public ChatFragment() {
        setScreenType(ScreenType.CONVERSATION_T);
        setScreenTag(logTag);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            richInputEnabled = false;
        }
    }

    @Override
    public void onRecordingStopped() {
        // Refreshes the voice-message play items once the recorder stops, so their state reflects
        // the finished recording.
        conversationAdapter.updatePlayItems();
    }

    /**
     * Called by the recorder with the file path and the recorded time; a null or empty path sends
     * nothing, but the play items are refreshed either way.
     */
    @Override
    public void sendVoiceMessage(String path, long time) {
        conversationAdapter.updatePlayItems();
        if (path != null && !path.isEmpty()) {
            // Action 2 sends a voice file; the time is cast to int as the duration, and the
            // current millisecond time becomes the id suffix, so a note sent at 1000 ms gets the
            // id msgId1000.
            performAction(2, null, path, (int) time, "" + System.currentTimeMillis(), "", 0, 0);
        }
    }

    /**
     * Stores the host listener and returns this fragment typed as the host's fragment listener, so
     * the call can be chained.
     */
    public ConversationActivity.ConversationFragmentListener setConversationListener(ConversationActivity.ConversationEventListener listener) {
        conversationListener = listener;
        return this;
    }

    /**
     * Only takes effect when called before onCreate, which passes the flag to setHasOptionsMenu
     * once.
     */
    public void setOptionsMenuEnabled(boolean enabled) {
        optionsMenuEnabled = enabled;

    }

    /**
     * Back closes the actions pane when it is open and reports the press as handled; in every
     * other case it returns false and leaves the press to the caller.
     */
    @Override
    public boolean handleBackPressed() {
        boolean handled = false;
        if (actionsView != null && actionsView.isActionsShown()) {
            actionsView.toggleActions();
            handled = true;
        }
        return handled;
    }

    /**
     * Both chat getters return null while no conversation is set.
     */
    public Long getChatId() {
        return chatInfo != null ? chatInfo.getConversationId() : null;
    }

    public String getChatJid() {
        return chatInfo != null ? chatInfo.getConversationJid() : null;
    }

    /**
     * Records the wanted state and moves the switch only when it differs; a real change fires the
     * switch listener, which stores the value for the current chat.
     */
    void setAutoTranslateChecked(boolean checked) {
        if (autoTranslateSwitch != null && autoTranslateSwitch.isChecked() != checked) {
            autoTranslateSwitch.setChecked(checked);
        }
        autoTranslateChecked = checked;
    }

    /**
     * Records the wanted visibility and applies it only if the menu item exists yet; otherwise
     * onCreateOptionsMenu applies it later.
     */
    void setAutoTranslateVisible(boolean visible) {
        if (autoTranslateItem != null && autoTranslateItem.isVisible() != visible) {
            autoTranslateItem.setVisible(visible);
        }
        autoTranslateVisible = visible;
    }

    /**
     * Group chats and search mode always hide the call item whatever value is asked for; once the
     * menu exists this needs chatInfo to be set.
     */
    void setCallItemVisible(boolean visible) {
        if (callItem != null) {
            if (!searchMode && !chatInfo.isGroup()) {
                callItem.setVisible(visible);
            } else {
                callItem.setVisible(false);
            }
        }
    }

    /**
     * No-op until the menu is built; the flag kept in searchVisible is applied afterwards.
     */
    void setSearchItemVisible(boolean visible) {
        if (searchItem != null) {
            searchItem.setVisible(visible);
        }
    }

    /**
     * Same rule as the call item: hidden in group chats and in search mode regardless of the
     * requested value.
     */
    void setAddContactVisible(boolean visible) {
        if (addContactItem != null) {
            if (!searchMode && !chatInfo.isGroup()) {
                addContactItem.setVisible(visible);
            } else {
                addContactItem.setVisible(false);
            }
        }
    }

    /**
     * Re-applies the cached item visibility; the setters skip items that have not been created
     * yet.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCallItemVisible(callVisible);
        setAddContactVisible(addContactVisible);
        setSearchItemVisible(searchVisible);
    }

    /**
     * Entering search shows the up and down result arrows and hides call and add-contact; leaving
     * search hides the arrows and restores those two from the cached flags. Needs the menu items
     * to exist.
     */
    private void setSearchMode(boolean enabled) {
        searchMode = enabled;
        if (enabled) {
            callItem.setVisible(false);
            addContactItem.setVisible(false);
            arrowUpItem.setVisible(true);
            arrowDownItem.setVisible(true);

        } else {
            arrowUpItem.setVisible(false);
            arrowDownItem.setVisible(false);
            setCallItemVisible(callVisible);
            setAddContactVisible(addContactVisible);

        }
    }

    /**
     * Builds the menu, wires auto-translate and conversation search, then applies every cached
     * visibility flag, because the flags may have been set before the menu existed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        if (menu != null) {
            callItem = menu.findItem(R.id.contact_call_button);
            addContactItem = menu.findItem(R.id.add_contact_button);
            searchItem = menu.findItem(R.id.conversation_search);
            arrowUpItem = menu.findItem(R.id.arrow_up);
            arrowDownItem = menu.findItem(R.id.arrow_down);
            autoTranslateItem = menu.findItem(R.id.auto_translate_menu_item);

            // The auto-translate item shows a switch as its action view; its listener writes the
            // setting for the current chat.
            autoTranslateItem.setActionView(R.layout.auto_translate_menu_item_layout);
            autoTranslateSwitch = autoTranslateItem.getActionView().findViewById(R.id.auto_translate_switch);
            autoTranslateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    Conversation conversation = chatInfo;
                    if (conversation != null) {
                        // Keyed by the current chat's jid; a switch change while no conversation
                        // is set is ignored.
                        getStorageService().setAutoTranslate(conversation.getConversationJid(), isChecked);
                    }
                }
            });

            setAutoTranslateChecked(autoTranslateChecked);
            setAutoTranslateVisible(autoTranslateVisible);
            setCallItemVisible(callVisible);
            setAddContactVisible(addContactVisible);
            setSearchItemVisible(searchVisible);

            // Each expansion creates a fresh search presenter bound to the chat jid at that
            // moment; collapsing cancels its pending work and leaves search mode.
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                // Called when SearchView is expanding
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Results replace the adapter's items, a changed key is passed on so matches
                    // can be marked, and a selected result is highlighted and scrolled into view.
                    searchController = new SearchPresenter(getContext(), getChatJid(), new SearchListener() {
                        @Override
                        public void onResultsLoaded(List<ZangiMessage> messages) {
                            conversationAdapter.setItems(messages);
                        }

                        @Override
                        public void onKeyChanged(String key) {
                            conversationAdapter.setSearchKey(key);
                        }

                        @Override
                        public void onItemSelected(long messageId, int position, int countMessages) {
                            messageList.setHighlightedMessage(messageId);
                            messageList.scrollToMessage(messageId);
                        }

                        @Override
                        public void onPositionChanged(int position) {
                        }
                    });
                    setSearchMode(true);
                    return true;
                }

                // Called when SearchView is collapsing
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (searchController != null) {
                        searchController.cancelAll();
                    }
                    searchController = null;
                    setSearchMode(false);
                    return true;
                }
            });
            // Connects the search view to the host activity's searchable configuration from the
            // system search service.
            final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            final SearchView searchView = (SearchView) searchItem.getActionView();
            SearchView.SearchAutoComplete searchText = searchView.findViewById(R.id.search_src_text);
            LinearLayout searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
            // Zeroes the edit frame's side margins and the text field's side padding so the field
            // spans the toolbar, keeping the top and bottom values.
            if (searchEditFrame != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
                layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin);
                searchText.setLayoutParams(layoutParams);
            }

            searchText.setPadding(0, searchText.getPaddingTop(), 0, searchText.getPaddingBottom());
            searchText.setTextColor(getResources().getColor(R.color.color_white));
            searchText.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
            searchText.setHint(R.string.search);
            // Submitting asks the presenter to search with the flag true; typing passes false.
            // Both return false so the search view still runs its default handling.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (searchController != null) {
                        searchController.setCurrentSearchKey(query, true);
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    if (searchController != null) {
                        searchController.setCurrentSearchKey(query, false);
                    }
                    return false;
                }
            });
            ComponentName componentName = getActivity().getComponentName();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName));

        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Menu clicks are passed straight to the superclass while no conversation is set; otherwise
     * the item is handled here and then still passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        final Conversation chat = chatInfo;
        if (chat == null) {
            handled = super.onOptionsItemSelected(item);
        } else {
            switch (item.getItemId()) {

                case R.id.contact_call_button:

                    // A new call is refused while any call is active.
                    if (SignalManager.getActiveCallCount() > 0) {
                        showMessage(R.string.is_on_anoter_call);
                    } else {
                        // Closes a calling activity that is still open before a new voice call
                        // starts.
                        if (CallingFragmentActivity.sInstance != null) {
                            CallingFragmentActivity.sInstance.finish();
                        }
                        canStartCall(false);
                        callNumber("+" + chat.getNumber());
                        // Dials the chat number with a leading plus and stores that dialed form in
                        // preferences under a fixed key.
                        getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "+" + chat.getNumber());

                    }
                    break;
                case R.id.add_contact_button:
                    ((AbstractZangiActivity) getActivity()).startNativeContactActivity(true, chatInfo.getNumber());
                    break;
                case R.id.arrow_up:

                    // The arrows step through search results only while a search presenter exists.
                    if (searchController != null) searchController.searchPrevious();

                    break;
                case R.id.arrow_down:

                    if (searchController != null) {
                        searchController.searchNext();
                    }
                    break;
                default:
                    break;

            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Options menu participation is fixed here from optionsMenuEnabled, once per creation.
        setHasOptionsMenu(optionsMenuEnabled);
    }

    /**
     * Runs ContactLister.loadContacts on a new thread and posts the resulting list into the
     * history adapter with an empty filter; nothing is set without rich input, an attached
     * activity and an existing history adapter.
     */
    private void loadMessagesInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List conversations = ContactLister.loadContacts(null, false);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (richInputEnabled) {
                            if (getActivity() != null) {
                                if (historyFragment != null && historyFragment.getHistoryAdapter() != null)
                                    historyFragment.getHistoryAdapter().setItems(conversations, "");
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Chooses the layout, adds the message list as a child fragment, looks up the views, reads an
     * optional message to scroll to, and starts loading the chat.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.debug(logTag, "onCreateView!!!!!");
        if (richInputEnabled) {
            // With rich input a stored setting chooses whether the chat list sits on the left or
            // on the other side of the actions container.
            boolean useLeftLayout = getStorageService().getBooleanSetting(AppConstants.CHAT_LIST_ON_LEFT, false);
            if (useLeftLayout) {
                containerView = inflater.inflate(R.layout.scheenchat_conteiner_left, container, false);
            } else {
                containerView = inflater.inflate(R.layout.scheenchat_conteiner, container, false);
            }
            actionsView = containerView.findViewById(R.id.chat_with_members_conteiner);
            actionsView.setOnActionsContentListener(this);
            listLayout = containerView.findViewById(R.id.list_layout);
        } else {
            containerView = inflater.inflate(R.layout.screen_conversation, container, false);
        }

        // The message list is a child fragment placed in the conversation container; the adapter
        // is attached to it later in initConversationAdapter.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        messageList = (MessageListFragment) Fragment.instantiate(getActivity(), MessageListFragment.class.getName());
        transaction.add(R.id.conversationLinear2, messageList);
        transaction.commit();
        progressLayout = containerView.findViewById(R.id.progress_layout);
        newMessageInfo = containerView.findViewById(R.id.info_new_message);
        mainLayout = containerView.findViewById(R.id.main_layout);
        incrementingBoxView = containerView.findViewById(R.id.incrementingBoxView);
        incrementingBoxLayout = containerView.findViewById(R.id.incrementing_box_animation);
        messageSendingLayout = containerView.findViewById(R.id.message_sending_layout);
        // The typing indicator stays hidden until a typing broadcast arrives.
        incrementingBoxView.setVisibility(View.GONE);
        messageInput = containerView.findViewById(R.id.message_input);
        InputUtils.setupEditText(messageInput);
        messageInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        messageInput.addTextChangedListener(inputWatcher);
        sendButton = containerView.findViewById(R.id.send_button);
        sendVoiceButton = containerView.findViewById(R.id.send_voice);
        emptyView = containerView.findViewById(R.id.empty_view);
        functionalButton = containerView.findViewById(R.id.transver_functional);
        galleryButton = containerView.findViewById(R.id.gallery_btn);
        takePhotoButton = containerView.findViewById(R.id.take_photo_btn);
        locationButton = containerView.findViewById(R.id.location_btn);
        progressBar = containerView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);
        groupLayout = containerView.findViewById(R.id.group_layout);
        groupText = containerView.findViewById(R.id.group_text);
        backgroundImage = containerView.findViewById(R.id.background_image);
        emotionsButton = containerView.findViewById(R.id.emotions_button);
        bottomViewContainer = containerView.findViewById(R.id.bottom_view_container);
        // Sizes the bottom panel container for the current orientation before the first layout
        // pass.
        applyLayoutForOrientation(getResources().getConfiguration(), bottomViewContainer);

        if (richInputEnabled) {
            if (actionsView != null) {
                View touchHandleView = containerView.findViewById(R.id.touch_handle_view);
                actionsView.setTouchDisabledView(touchHandleView, containerView.findViewById(R.id.bottom_view_fragment_holder));
            }
        }

        // Long presses on the conversation area open the context menu.
        registerForContextMenu(containerView.findViewById(R.id.conversationLinear2));
        // During an active call the send button replaces the voice button from the start.
        if (SignalManager.hasActiveCall()) {
            setSendButtonVisible(true);
        }
        // An intent can ask to open at a given message; the id is recorded and the next history
        // load is anchored to it.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null && extras.containsKey("com.zalrebex.bipmeapp.SCROLL_TO_MESSAGE")) {
            scrollToMessageId = extras.getLong("com.zalrebex.bipmeapp.SCROLL_TO_MESSAGE", -1);
            scrollToMessagePending = false;
        }
        v.a("Start chat", x.Info);

        // The adapter must exist before initChat runs, because initChat feeds it items and chat
        // data.
        initConversationAdapter(scrollToMessageId);
        initChat();

        return containerView;
    }

    private void setSendButtonVisible(boolean visible) {
        if (visible) {
            sendButton.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.VISIBLE);
            sendVoiceButton.setVisibility(View.GONE);
        } else {
            sendButton.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            sendVoiceButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each resume re-applies chat settings, decides whether input is allowed, resets panels and
     * orientation, and schedules marking the chat read.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppLogger.debug(logTag, "onResume!!!!!");
        if (chatInfo != null && chatInfo.getConversationJid() != null) {
            applyChatSettings(chatInfo);
        }
        messageSendingLayout.setVisibility(View.VISIBLE);
        if (chatInfo != null) {
            // A hidden conversation gets no input area and no add-contact item, and the host is
            // told to show a system-message status.
            if (chatInfo.getNumber() != null && chatInfo.isHidden()) {
                messageSendingLayout.setVisibility(View.GONE);
                addContactVisible = false;
                setAddContactVisible(addContactVisible);
                if (conversationListener != null) {
                    conversationListener.onStatusChanged(ChatStatusEvent.SYSTEM_MESSAGE, -1);
                }
            }
        }
        // Starts from a clean state: keyboard, bottom panel and search are all closed.
        dismissInputPanels(true);
        // While the call screen is active the screen stays portrait; otherwise a portrait lock
        // left behind is released to unspecified.
        if (CallScreenFragment.sIsActive) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }


        // A one-second delay, cancelled in onPause, means the chat only counts as read after it
        // stays open for that long.
        chatReadTimer = new NamedTimer("Chat read timer");
        TimerTask chatReadTask = new TimerTask() {
            @Override
            public void run() {
                AppLogger.debug(logTag, "!!!!!CallingFragmentActivity.chatScreenButtonsState=" + CallingFragmentActivity.chatScreenButtonsState);
                // Marks the chat read when the call screen is active or no calling activity
                // exists; it then clears unread state and broadcasts a badge update carrying this
                // jid.
                if (CallScreenFragment.sIsActive || CallingFragmentActivity.sInstance == null) {
                    getStorageService().markChatRead(chatInfo.getConversationJid());
                    getUnreadStore().clear(chatInfo.getConversationJid());
                    Intent badgeIntent = new Intent("com.zalrebex.bipmeapp.ScreenTabSms.badge");
                    badgeIntent.putExtra("com.zalrebex.bipmeapp.c_jid", chatInfo.getConversationJid());
                    getActivity().sendBroadcast(badgeIntent);
                }
            }
        };
        chatReadTimer.schedule(chatReadTask, 1000L);

        // The keyboard opens and chat state is refreshed unless the conversation is a new chat.
        if (chatInfo == null || !chatInfo.isNewChat()) {
            showKeyboard(messageInput);
            getMessagingService().refreshChatState();
        }
        // Sends a seen update for the chat and refreshes the input area's visibility from its
        // group or hidden state.
        updateChatReadState(chatInfo);
        updateGroupUi(chatInfo);

    }

    /**
     * Stops the read timer, closes panels, clears the list's disappearing views, ends the local
     * typing state, resets the stored main tab position to 0 and drops the unread marker.
     */
    @Override
    public void onPause() {
        chatReadTimer.cancel();
        chatReadTimer = null;
        dismissInputPanels(true);

        messageList.getListView().clearDisappearingChildren();
        getMessagingService().sendTypingState(false);
        MainZangiActivity.getArguments().putInt("com.zalrebex.bipmeapp.CURRENT_TAB_POSITION", 0);
        conversationAdapter.removeUnreadInfoMessage();

        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppLogger.debug(logTag, "!!!!!!!!LOW MEMORY!!!!!!!!");
    }

    /**
     * Stops any running history load and unregisters all receivers while the activity is still
     * reachable.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (historyLoader != null)
            historyLoader.interrupt();
        unregisterReceivers();
    }

    /**
     * The typing timer is only torn down here, and every dialog shown through DialogUtils is
     * dismissed.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }
        DialogUtils.dismissAll();
    }

    /**
     * Builds the adapter over the message list and the new-message banner, with an optional header
     * view from the host, and tells it the user's own name.
     */
    private void initConversationAdapter(long messageId) {
        View headerView = null;

        if (conversationListener != null) {
            headerView = conversationListener.getHeaderView();
        }
        conversationAdapter = new ConversationAdapter(getActivity(), getActivity(),
                messageList, newMessageInfo, headerView);
        // Own name is formatted from the profile's full name, with a stored preference value as
        // fallback.
        String myFullName = NameFormatter.format(getUserProfile().getFullName(), getPreferences().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", ""));
        conversationAdapter.setMyFullName(myFullName);

        // The highlight is set before the adapter is attached; the id is -1 when no message was
        // requested.
        messageList.setHighlightedMessage(messageId);
        messageList.setAdapter(conversationAdapter);


    }

    /**
     * Re-sizes the bottom panel for the new orientation; when no panel is open the keyboard is
     * shown again.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        applyLayoutForOrientation(configuration, bottomViewContainer);
        if (!isBottomPanelShown()) {
            showKeyboard(messageInput);
        }
    }

    /**
     * Landscape sizes the panel from the screen and makes the input a single line that sends on
     * the IME action; every other orientation uses the stored keyboard height and up to three
     * lines without an editor listener.
     */
    private void applyLayoutForOrientation(Configuration configuration, RelativeLayout layout) {
        int height;


        switch (configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                // For a 720 px high screen the panel height is 720 / 1.6 = 450, and the container
                // gets 450 - 450 / 8 = 450 - 56 = 394 px.
                setBottomPanelHeight((int) (point.y / 1.6));
                height = getBottomPanelHeight() - (getBottomPanelHeight() / 8);

                messageInput.setMaxLines(1);
                messageInput.setOnEditorActionListener(editorActionListener);

                break;
            default:
                // Portrait container height equals the stored keyboard height, never below 270 dp.
                loadBottomPanelHeight();
                height = getBottomPanelHeight();
                messageInput.setMaxLines(3);
                messageInput.setOnEditorActionListener(null);
                break;
        }

        // The container receives new LinearLayout params with full width and the computed height,
        // then is laid out and redrawn.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layout.setLayoutParams(params);
        layout.requestLayout();
        layout.invalidate();
    }

    /**
     * Tells the messaging service this chat has been seen; a null conversation does nothing.
     */
    private void updateChatReadState(Conversation conversation) {
        if (conversation != null) {
            getMessagingService().sendSeenForChat(conversation.getConversationJid(), true, false);
        }
    }

    /**
     * Opens the given conversation, or a fresh opened one built from the contact and number; it
     * always returns true because no number check runs here.
     */
    public boolean initChatDataWithChat(String number, ZangiContact contact, Conversation conversation) {
        AppLogger.debug(logTag, "!!!!!initChatData number=" + number);
        if (conversation == null) {
            chatInfo = new Conversation();
            if (contact != null) {
                chatInfo.setContactAndNumber(contact, number);
                chatInfo.setContactExtId(contact.getExtId());
            } else {
                chatInfo.setPhoneNumber(number);
            }
            chatInfo.setOpened(true);
        } else
            chatInfo = conversation;
        // Makes the conversation current in the messaging service before initChat reads it back
        // from there.
        applyChatSettings(chatInfo);
        remoteTypingTime = -1;
        postLoadingState(-1);
        messageInput.setText("");
        initChat();

        return true;
    }

    /**
     * Resolves a number into a conversation and opens it. Returns false when the number fails
     * normalization or isChatReady rejects it; each failure shows a dialog.
     */
    public boolean initChatDataFromNumber(String number, ZangiContact contact) {
        boolean initialized = false;
        AppLogger.debug(logTag, "!!!!!initChatData number=" + number);
        String normalized;
        // A number already known to be valid is used as given; otherwise normalization runs and
        // also updates validationState.
        if (validationState != NumberValidity.VALID) {
            normalized = normalizeNumber(number);
        } else {
            normalized = number;
        }

        // Called only for the error dialog it shows; the result stays false.
        if (normalized == null) {
            isChatReady();
        } else if (isChatReady()) {
            // Reuses the stored conversation for this number when one exists, else starts a new
            // one.
            chatInfo = getStorageService().getConversation(number);
            if (chatInfo == null) {
                chatInfo = new Conversation();

            }
            // Group conversations keep their own identity; only one-to-one chats get the contact
            // or the normalized number.
            if (!chatInfo.isGroup()) {
                if (contact != null) {
                    chatInfo.setContactAndNumber(contact, normalized);
                    chatInfo.setContactExtId(contact.getExtId());
                } else {
                    chatInfo.setPhoneNumber(normalized);
                }
            }

            chatInfo.setOpened(true);
            applyChatSettings(chatInfo);
            remoteTypingTime = -1;
            postLoadingState(-1);
            messageInput.setText("");
            initChat();
            initialized = true;
        }
        return initialized;
    }

    /**
     * Shows progress while the number check starts; if the check could not start, the main layout
     * is restored at once.
     */
    public void onNumberEntered(String number) {
        showProgress(progressLayout, containerView, progressBar);
        if (!startNumberCheck(number, progressLayout, containerView)) {

            showMainLayout();
        }
    }

    /**
     * Hides progress, re-enables the home screen's tab layout and shows the main layout.
     */
    protected void showMainLayout() {

        progressLayout.setVisibility(View.GONE);
        HomeActivity.tabLayout.setEnabled(true);
        setViewVisible(mainLayout, true);
    }

    /**
     * Switches the screen to the messaging service's current conversation. Receivers are dropped
     * first and come back only after the history loader finishes, so no broadcast is handled while
     * the chat is being switched.
     */
    public void initChat() {
        unregisterReceivers();
        if (ChatSubActivity.sInstance != null) {
            ChatSubActivity.sInstance.finish();
        }
        chatInfo = getMessagingService().getCurrentConversation();
        // Without a current conversation an empty, temporary, unstored one is used, the list is
        // emptied and earlier validation is forgotten.
        if (chatInfo == null) {
            chatInfo = new Conversation();
            chatInfo.setTemporary(true);
            chatInfo.setStored(false);
            conversationAdapter.setItems(null);
            validationState = null;
            messageInput.setText("");
        } else {
            // When the number is not set yet, initChatDataFromNumber resolves it, makes the result
            // current and calls initChat again, so this call stops here.
            if (!chatInfo.isNumberSet()) {

                initChatDataFromNumber(chatInfo.getNumber(), null);
                return;
            } else {
                // Validation is computed once per chat here; later sends reuse the stored state.
                if (validationState == null) {
                    normalizeNumber(chatInfo.getNumber());
                }
                AppLogger.debug(logTag, "!!!!!intiChat with" + chatInfo.getConversationJid());
                if (conversationListener != null) {
                    conversationListener.onStatusChanged(ChatStatusEvent.TAB_FOR_INFO, -1);
                }

                // The unread count is handed to the adapter and kept for sizing the first history
                // page.
                memberCount = AppContainer.getInstance().getMessageStorage().getUnreadCount(chatInfo.getConversationJid());
                conversationAdapter.setZangiChat(chatInfo, memberCount);

                // During a video call the chat is not marked read; otherwise unread state, the app
                // badge and the tab badge are all cleared.
                if (!isInVideoCall()) {
                    getStorageService().markChatRead(chatInfo.getConversationJid());
                    ZangiMainApplication.setAppIconBadge(getActivity());
                    getUnreadStore().clear(chatInfo.getConversationJid());
                    if (getActivity() != null)
                        getActivity().sendBroadcast(new Intent("com.zalrebex.bipmeapp.ScreenTabSms.badge"));
                }
            }
        }


        // A new chat shows the contact picker with call and search hidden and an empty title; an
        // existing chat hides the picker, focuses the input and shows search and call.
        if (chatInfo.isNewChat()) {
            groupLayout.setVisibility(View.GONE);
            callVisible = false;
            searchVisible = false;
            setSearchItemVisible(searchVisible);
            setCallItemVisible(callVisible);
            if (conversationListener != null) {
                conversationListener.setTitle("");
            }
            showContactsPanel();
        } else {
            searchVisible = true;
            setSearchItemVisible(searchVisible);
            hideContactsPanel();
            messageInput.requestFocus();
            groupLayout.setVisibility(View.VISIBLE);
            messageInput.requestFocus();
            setCallItemVisible(true);
        }
        // Group chats also update title, member status and whether input is allowed.
        if (chatInfo.isGroup()) {
            updateGroupUi(chatInfo);
        }

        // Uses the chat's own background when non-empty, else the stored default setting, else the
        // configured default.
        String backgroundPath;
        if (chatInfo.getBackground() != null) {
            if (chatInfo.getBackground().length() > 0) {
                backgroundPath = chatInfo.getBackground();
            } else {
                backgroundPath = AppContainer.getInstance().getMessageStorage().getSettingValue("DEFAULT_BACKGROUND_PATH", AppContainer.getInstance().getConfigService().getString("DEFAULT_BACKGROUND_PATH", "a003.jpg"));
            }
        } else {
            backgroundPath = AppContainer.getInstance().getMessageStorage().getSettingValue("DEFAULT_BACKGROUND_PATH", AppContainer.getInstance().getConfigService().getString("DEFAULT_BACKGROUND_PATH", "a003.jpg"));
        }

        // Loads the bitmap synchronously here only when it differs from the shown one; the loader
        // repeats the comparison and is the one that updates currentBackgroundPath.
        if (!currentBackgroundPath.equals(backgroundPath)) {
            Bitmap bitmap = DeviceUtils.loadBitmap(backgroundPath, true);
            backgroundImage.setImageBitmap(bitmap);
        }
        // A load still running for the previous chat stops before posting its result.
        if (historyLoader != null)
            historyLoader.interrupt();
        // The loader reads chatInfo itself as it runs; the jid passed here is only kept in the
        // thread's field.
        historyLoader = new HistoryLoaderThread(getActivity(), getChatJid());
        historyLoader.start();


    }

    /**
     * Returns count messages starting at offset; the anchored variant also receives the target
     * message id and is used for one load only.
     */
    private List<ZangiMessage> loadMessages(String chatJid, int count, int offset, long scrollToMessageId) {
        List<ZangiMessage> messages;

        // The first load after opening from a message link starts at that message
        if (!scrollToMessagePending) {
            messages = getStorageService().getMessages(chatJid, count, offset, scrollToMessageId);
            scrollToMessagePending = true;
        } else {
            messages = getStorageService().getMessages(chatJid, count, offset);
        }

        return messages;
    }

    /**
     * Wires every input button, each checking the blocked list first. Called after each history
     * load, so the listeners set earlier are replaced.
     */
    private void setupClickListeners() {

        // The send button sends selected gallery media if there is any, else the typed text.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNotBlocked(chatInfo.getNumber())) {
                    sendSelectedMedia();
                }
            }
        });

        // The voice button opens the recorder panel unless a call is active.
        sendVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNotBlocked(chatInfo.getNumber())) {
                    if (SignalManager.getActiveCallCount() > 0) {
                        showMessage(R.string.is_on_anoter_call);
                    } else {
                        showBottomPanel(bottomViewContainer, BottomPanelType.VOICE_RECORD);
                    }
                }
            }
        });

        // Opens the file transfer sheet, which offers a document or a media file.
        functionalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNotBlocked(chatInfo.getNumber())) {
                    showBottomPanel(bottomViewContainer, BottomPanelType.FILE_TRANSFER);
                }
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNotBlocked(chatInfo.getNumber())) {
                    showBottomPanel(bottomViewContainer, BottomPanelType.GALLERY);
                }
            }
        });
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNotBlocked(chatInfo.getNumber())) {
                    showBottomPanel(bottomViewContainer, BottomPanelType.CAMERA);
                }
            }
        });
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNotBlocked(chatInfo.getNumber())) {
                    showBottomPanel(bottomViewContainer, BottomPanelType.LOCATION);
                }
            }
        });


        // Opens the emoji panel; focus returns to the input for existing chats.
        emotionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isNotBlocked(chatInfo.getNumber())) {
                    showBottomPanel(bottomViewContainer, BottomPanelType.EMOTIONS);
                    if (!chatInfo.isNewChat()) messageInput.requestFocus();
                }
            }
        });

        // While a finger is on the input, actions-pane swiping is off, and the press also closes
        // an open bottom panel. Returning false keeps the normal text handling.
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (actionsView != null) {
                            actionsView.setSwipingEnabled(false);
                        }
                        if (isBottomPanelShown()) {
                            hideBottomPanel();
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        if (actionsView != null) {
                            actionsView.setSwipingEnabled(true);
                        }
                        break;
                    }
                }
                return false;
            }
        });


        // Only for chats without a jid: the first focus while a panel is open closes the panel and
        // removes this listener.
        if (chatInfo == null || chatInfo.getConversationJid() == null)
            messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    if ((hasFocus) && (isBottomPanelShown())) {

                        hideBottomPanel();
                        messageInput.setOnFocusChangeListener(null);
                    }
                }
            });
    }

    /**
     * Always hides the keyboard, then closes the bottom panel if open, else collapses search when
     * asked. Returns true only if a panel or the search view was closed.
     */
    public boolean dismissInputPanels(boolean collapseSearch) {
        hideKeyboard(messageInput);
        boolean dismissed = false;
        if (isBottomPanelShown()) {
            hideBottomPanel();
            dismissed = true;
        } else if (collapseSearch && isSearchExpanded() && collapseSearch()) {
            dismissed = true;
        }
        return dismissed;
    }

    /**
     * Sends only when the number is valid. Gallery selections go out as one message per photo or
     * video; with nothing selected the typed text is sent.
     */
    private void sendSelectedMedia() {
        if (validationState == NumberValidity.VALID) {
            if (mediaSelection != null && mediaSelection.getSelectedCount() > 0) {
                try {
                    // Entries of any other media type in the selection are skipped.
                    for (MediaEntry entry : mediaSelection.getSelectedEntries()) {
                        switch (entry.getType()) {

                            case PHOTO_ENTRY:
                                ZangiMessage photoMessage = MessagingService.createImageMessage(chatInfo.getConversationJid(), ((PhotoEntry) entry).path, "", chatInfo.isGroup());
                                performAction(1, photoMessage, "", 0, "", "", 0, 0);
                                break;
                            case VIDEO_ENTRY:
                                ZangiMessage videoMessage = MessagingService.createVideoMessage(chatInfo.getConversationJid(), ((VideoEntry) entry).path, "", chatInfo.isGroup());
                                performAction(1, videoMessage, "", 0, "", "", 0, 0);
                                break;
                            default:
                                break;
                        }
                    }
                } finally {
                    // The selection is cleared even if building or sending a message throws.
                    mediaSelection.clearSelection();
                }
            } else {
                performAction(0, null, "", 0, "", "", 0, 0);
            }
        }
    }

    /**
     * Null numbers and numbers of one character or fewer always pass; a blocked number shows the
     * blocked dialog and returns false.
     */
    private boolean isNotBlocked(String number) {
        boolean notBlocked = true;

        if (number != null && number.length() > 1 && AppContainer.getInstance().getBlockedContactService().findBlocked(number) != null) {
            showBlockedDialog(number,
                    new ResultCallback() {
                        @Override
                        public void onResult(boolean result) {
                        }
                    });
            notBlocked = false;
        }
        return notBlocked;
    }

    /**
     * Puts a single-chat contact picker into the list layout with rich input, or into the main
     * layout without it, through the activity's fragment manager under the contacts tag.
     */
    private void showContactsPanel() {
        ContactsFragment contactsFragment = new ContactsFragment();
        contactsFragment.setClickCallback(clickCallback);
        contactsFragment.setConversationListener(conversationListener);
        contactsFragment.setMode(ContactsFragment.Mode.SINGLE_CHAT, null);

        int containerId;
        if (richInputEnabled) {
            listLayout.setVisibility(View.VISIBLE);
            containerId = listLayout.getId();
        } else {
            containerId = R.id.main_layout;
        }
        getActivity().getSupportFragmentManager().beginTransaction().replace(containerId, contactsFragment, ScreenType.TAB_CONTACTS.toString()).commit();
    }

    /**
     * Removes the picker found by that same tag, if present, and hides the list layout with rich
     * input.
     */
    private void hideContactsPanel() {
        if (richInputEnabled) {
            listLayout.setVisibility(View.GONE);
        }
        ContactsFragment contactsFragment = (ContactsFragment) getFragmentManager().findFragmentByTag(ScreenType.TAB_CONTACTS.toString());
        if (contactsFragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(contactsFragment).commit();
        }
    }

    /**
     * Any other callback type is ignored.
     */
    private void handleClickCallback(Object item) {
        if (item instanceof String) {
            onInputFocusLost((String) item);
        } else if (item instanceof Long) {
            onContactClicked((Long) item);
        }
    }

    /**
     * Counts as shown only when visible and taller than 12 px, so a container collapsed to a
     * sliver counts as hidden.
     */
    public boolean isBottomPanelShown() {
        return bottomViewContainer.isShown() && bottomViewContainer.getHeight() > 12;
    }

    /**
     * HIDE_ALL has no fragment, so showBottomPanel only slides the visible panel away.
     */
    public void hideBottomPanel() {
        if (isBottomPanelShown()) {
            showBottomPanel(bottomViewContainer, BottomPanelType.HIDE_ALL);
        }
    }

    public boolean isSearchExpanded() {
        return searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem);
    }

    /**
     * Returns whether the collapse actually happened.
     */
    public boolean collapseSearch() {
        return searchItem != null && MenuItemCompat.collapseActionView(searchItem);
    }

    /**
     * Shows, swaps or toggles the bottom panel for a type, only when the number is valid.
     * Fragments are cached by type name; camera and file open bottom sheets and location runs
     * directly, so on creation those leave no panel fragment.
     */
    private void showBottomPanel(View panelView, BottomPanelType type) {
        if (validationState == NumberValidity.VALID) {
            v.a("show Bottom View Type = " + type.name(), x.Info);
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // A fragment created earlier is reused and not added a second time.
            Fragment fragment = fragmentManager.findFragmentByTag(type.name());
            boolean existed = fragment != null;
            if (!existed) {
                switch (type) {

                    case EMOTIONS:
                        fragment = Fragment.instantiate(getActivity(), EmotionsFragment.class
                                .getName());
                        break;
                    // The recorder reports back here through onRecordingStopped and
                    // sendVoiceMessage.
                    case VOICE_RECORD: {
                        fragment = Fragment.instantiate(getActivity(), VoiceRecordFragment.class
                                .getName());
                        ((VoiceRecordFragment) fragment).setVoiceRecordListener(this);
                    }
                    break;
                    // The gallery fragment becomes the media source for the send button and
                    // reports selection changes here.
                    case GALLERY: {
                        fragment = Fragment.instantiate(getActivity(), ChatGalleryFragment.class
                                .getName());
                        ChatGalleryFragment galleryFragment = (ChatGalleryFragment) fragment;
                        mediaSelection = galleryFragment;
                        galleryFragment.setSelectionListener(this);
                    }
                    break;
                    // Camera item 0 takes a photo and item 1 records a video; both do nothing
                    // while chatScreenButtonsState is set, and video waits until the compressor is
                    // idle.
                    case CAMERA: {
                        BottomSheetFragment cameraSheet = new BottomSheetFragment();
                        cameraSheet.setShowHeader(false);
                        List<BottomSheetAdapter.Item> cameraItems = new ArrayList<BottomSheetAdapter.Item>();
                        cameraItems.add(new BottomSheetAdapter.Item(R.drawable.conversation_camera, R.string.take_photo_title));
                        cameraItems.add(new BottomSheetAdapter.Item(R.drawable.conversation_video, R.string.take_video_title));
                        BottomSheetAdapter cameraAdapter = new BottomSheetAdapter(getActivity(), cameraItems);
                        cameraSheet.setAdapter(cameraAdapter);
                        cameraSheet.setListener(new BottomSheetListener() {
                            @Override
                            public void onItemSelected(int position) {
                                switch (position) {
                                    case 0:
                                        if (!CallingFragmentActivity.chatScreenButtonsState)
                                            takePhoto();
                                        break;
                                    case 1:
                                        if (!CallingFragmentActivity.chatScreenButtonsState)
                                            if (!VideoCompressor.getInstance().isBusy()) {
                                                recordVideo();
                                            } else {
                                                showMessage(R.string.is_on_another_process);
                                            }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        // The sheet is shown as a dialog tagged with the type name.
                        cameraSheet.show(getChildFragmentManager(), type.name());
                    }
                    break;
                    // Location sharing starts directly; no panel fragment is created.
                    case LOCATION:
                        shareLocation();
                        break;
                    // File item 0 opens the document picker and item 1 the media-file picker.
                    case FILE_TRANSFER: {
                        BottomSheetFragment fileSheet = new BottomSheetFragment();
                        fileSheet.setShowHeader(false);
                        List<BottomSheetAdapter.Item> fileItems = new ArrayList<BottomSheetAdapter.Item>();
                        fileItems.add(new BottomSheetAdapter.Item(R.drawable.conversation_file, R.string.file_message));
                        fileItems.add(new BottomSheetAdapter.Item(R.drawable.conversation_music, R.string.audio_message));

                        BottomSheetAdapter fileAdapter = new BottomSheetAdapter(getActivity(), fileItems);
                        fileSheet.setAdapter(fileAdapter);
                        fileSheet.setListener(new BottomSheetListener() {
                            @Override
                            public void onItemSelected(int position) {
                                switch (position) {
                                    case 0:
                                        getNavigator().openGallery(getActivity(), GalleryDestination.SELECT_DOCUMENT, null);
                                        break;
                                    case 1:
                                        getNavigator().openGallery(getActivity(), GalleryDestination.SELECT_MEDIA_FILE, null);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        fileSheet.show(getChildFragmentManager(), type.name());
                    }
                    break;
                    default:
                        break;
                }
            }
            // A different type slides in if the panel is hidden or swaps content in place if it is
            // shown; the same type slides in if hidden or slides out if shown. The tapped type's
            // icon turns active unless it is being hidden.
            boolean sameType = currentBottomPanel != null && currentBottomPanel == type;
            boolean shown = panelView.isShown();
            boolean hasFragment = fragment != null;
            PanelAction panelAction = null;
            if (!sameType) {
                if (!shown) {
                    setPanelIconState(currentBottomPanel, false);
                    setPanelIconState(type, true);
                    panelAction = PanelAction.SHOW;
                } else {
                    setPanelIconState(currentBottomPanel, false);
                    setPanelIconState(type, true);
                    panelAction = PanelAction.DO_NOTHING;
                }
            } else {
                if (!shown) {
                    setPanelIconState(currentBottomPanel, false);
                    setPanelIconState(type, true);
                    panelAction = PanelAction.SHOW;
                } else {
                    setPanelIconState(currentBottomPanel, false);
                    setPanelIconState(type, false);
                    panelAction = PanelAction.HIDE;
                }
            }
            // Hiding the previous fragment first keeps one panel fragment visible at a time.
            if (bottomFragment != null) {
                transaction.hide(bottomFragment);
            }
            // With a fragment the panel moves as panelAction says; without one, a shown panel is
            // closed and a hidden one stays hidden.
            if (hasFragment) {
                if (!existed) {
                    transaction.add(R.id.bottom_view_fragment_holder, fragment, type.name());
                }
                transaction.show(fragment);
                bottomFragment = fragment;
                animatePanel(panelView, panelAction);
            } else if (shown) {
                animatePanel(panelView, PanelAction.HIDE);
            }
            // Commits allowing state loss, so a commit after the fragment's state was saved does
            // not throw.
            transaction.commitAllowingStateLoss();
            // Recorded even for HIDE_ALL, so the next tap on any button counts as a different
            // type.
            currentBottomPanel = type;
        }
    }

    /**
     * The send button shows when media is selected, text is typed or a call is active.
     */
    @Override
    public void onSelectionChanged(List<MediaEntry> entries) {
        boolean hasContent = !entries.isEmpty() || messageInput.getText().length() > 0 || SignalManager.hasActiveCall();
        setSendButtonVisible(hasContent);
    }

    /**
     * SHOW slides the panel up from below its own height over 300 ms; HIDE makes it GONE and runs
     * a 100 ms slide down; DO_NOTHING and null leave it untouched.
     */
    void animatePanel(View panelView, PanelAction action) {
        if (action != null) {
            long duration;
            TranslateAnimation animation;
            float fromY;
            float toY;
            switch (action) {

                case SHOW:
                    duration = 300;
                    fromY = panelView.getHeight();
                    // The window stops resizing for the keyboard while the panel takes the
                    // keyboard's place, and the keyboard is hidden.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    hideKeyboard(messageInput);
                    panelView.setVisibility(View.VISIBLE);
                    toY = 0;
                    break;
                case HIDE:
                    duration = 100;
                    toY = panelView.getHeight();
                    panelView.setVisibility(View.GONE);
                    fromY = 0;
                    break;
                default:
                    return;
            }
            animation = new TranslateAnimation(0, 0, fromY, toY);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    // Resize mode returns once the animation ends, so the keyboard resizes the
                    // window again.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            });
            animation.setDuration(duration);
            panelView.startAnimation(animation);
        }
    }

    /**
     * Only emotions, gallery and voice record have active icons; other types and null change
     * nothing.
     */
    private void setPanelIconState(BottomPanelType type, boolean active) {
        if (type != null) {
            switch (type) {
                case EMOTIONS:
                    if (active) {
                        emotionsButton.setImageResource(R.drawable.emotions_functional_active);
                    } else {
                        emotionsButton.setImageResource(R.drawable.emotions_functional);
                    }
                    break;
                case GALLERY:
                    if (active) {
                        galleryButton.setImageResource(R.drawable.conversation_gallery_active);
                    } else {
                        galleryButton.setImageResource(R.drawable.conversation_gallery);
                    }
                    break;
                case VOICE_RECORD:
                    if (active) {
                        sendVoiceButton.setImageResource(R.drawable.mic_icon_active);
                    } else {
                        sendVoiceButton.setImageResource(R.drawable.mic_icon);
                    }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Opens a chat from a picked contact: a contact with no numbers does nothing, one number opens
     * directly, several ask the user to choose.
     */
    private void onContactClicked(Long contactId) {
        ZangiContact savedContact = getStorageService().getContact(contactId);
        if (savedContact != null) {
            // Numbers are filled from the device contacts when the stored contact has none.
            if (savedContact.getNumbers() == null || savedContact.getNumbers().size() == 0) {
                savedContact = ContactUtils.fillNumbers(ZangiApplication.getContext(), savedContact);
            }
            final String[] numbers = new String[savedContact.getNumbers().size()];
            for (int i = 0; i < savedContact.getNumbers().size(); i++) {
                numbers[i] = savedContact.getNumbers().get(i).getNumber();
            }
            if (numbers.length > 0) {
                if (numbers.length == 1) {
                    if (initChatDataFromNumber(numbers[0], savedContact)) {
                        hideContactsPanel();
                    }
                } else {
                    // New chats use the ALL filter, existing chats the other filter value.
                    AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), savedContact,
                            chatInfo.isNewChat() ? AledtDialogAdapter.ContactFilter.ALL : AledtDialogAdapter.ContactFilter.ZANGI_CONTACTS);
                    AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
                    builder.setTitle(R.string.choose_number);
                    final ZangiContact selectedContact = savedContact;
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (initChatDataFromNumber(numbers[which], selectedContact)) {
                                hideContactsPanel();
                                getMessagingService().refreshChatState();
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();

                    DialogUtils.styleDialog(dialog);
                }
            }
        }
    }

    /**
     * Starts one 5 s repeating task shared by local and remote typing; later calls do nothing
     * while the timer exists.
     */
    private void startTypingTimer() {
        if (typingTimer == null) {
            typingTimer = new NamedTimer("Typing timer");
            typingTask = new TimerTask() {
                @Override
                public void run() {
                    // Hides the remote typing indicator and stops our own typing state once they get stale
                    if (remoteTypingTime > 0 && System.currentTimeMillis() - remoteTypingTime >= 37500L) {
                        postLoadingState(-1);
                        remoteTypingTime = -1;
                    } else if (lastTextChangeTime > 0 && System.currentTimeMillis() - lastTextChangeTime >= 5000L) {
                        getMessagingService().sendTypingState(false);
                        lastTextChangeTime = -1;
                    }
                }
            };
            // First run after 5 s, then every 5 s. Example: local typing stops at t = 0; the first
            // tick at least 5 s later sends the stop, somewhere between 5 and 10 s. A tick that
            // clears remote typing skips the local check until the next tick.
            typingTimer.schedule(typingTask, 5000L, 5000L);
        }
    }

    public void updateMessage(ZangiMessage message) {
        conversationAdapter.updateItem(message);
        AppLogger.debug(logTag, "!!!!!Update Message " + message.toJson());
    }

    /**
     * Sends seen first, then swaps the adapter item that carried the old id for the stored
     * message.
     */
    public void replaceMessage(String oldMessageId, ZangiMessage message) {
        updateChatReadState(chatInfo);
        conversationAdapter.replaceMessage(oldMessageId, message);
        AppLogger.debug(logTag, "!!!!!Replace Message ");
    }

    /**
     * Builds every receiver and registers it with the activity; only onHistoryLoaded calls this,
     * after initChat has unregistered the previous set.
     */
    private void registerReceivers() {
        messageReplaceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jid = intent.getStringExtra("com.zalrebex.bipmeapp.c_jid");
                String oldMessageId = intent.getStringExtra("msgId1");
                String newMessageId = intent.getStringExtra("msgId2");

                // Only replacements for the current chat's jid are applied.
                if (jid != null && chatInfo != null && chatInfo.getConversationJid() != null
                        && chatInfo.getConversationJid().equals(jid)) {
                    ZangiMessage message = getStorageService().getMessage(newMessageId);
                    if (message != null) {
                        replaceMessage(oldMessageId, message);
                    }
                }
            }
        };
        messageUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jid = intent.getStringExtra("com.zalrebex.bipmeapp.c_jid");
                String messageId = intent.getStringExtra("msgId");
                if (jid != null && chatInfo != null && chatInfo.getConversationJid() != null
                        && chatInfo.getConversationJid().equals(jid)) {
                    ZangiMessage message = getStorageService().getMessage(messageId);
                    if (message != null) {
                        updateMessage(message);
                    } else {
                        // A message missing from storage hides the typing indicator and reloads
                        // the newest 50 messages.
                        remoteTypingTime = -1;
                        postLoadingState(-1);
                        conversationAdapter.setItems(loadMessages(chatInfo.getConversationJid(), 50, 0, scrollToMessageId));
                    }
                }

            }
        };
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only completed downloads with a non-empty message id refresh that message.
                boolean completed = intent.getBooleanExtra("download_complite", false);
                if (completed) {
                    String messageId = intent.getStringExtra("msg_id");
                    if (messageId != null && messageId.length() > 0) {
                        ZangiMessage message = getStorageService().getMessage(messageId);
                        if (message != null) {
                            updateMessage(message);
                        }
                    }
                }
            }
        };
        makeCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean videoCall = intent.getBooleanExtra("com.zalrebex.bipmeapp.VIDEO_CALL", false);
                // Voice calls dial right after canStartCall(false); video calls dial only when
                // canStartCall(true) returns true.
                if (!videoCall) {
                    canStartCall(false);
                    callNumber(intent.getStringExtra("com.zalrebex.bipmeapp.CALL_PHONE_NUMBER"));
                } else if (canStartCall(true))
                    callNumber(intent.getStringExtra("com.zalrebex.bipmeapp.CALL_PHONE_NUMBER"));
            }
        };
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With the check flag the number goes through onNumberEntered's number check;
                // otherwise an outgoing call starts at once.
                boolean checkNumber = intent.getBooleanExtra(AppConstants.CHECK_NUMBER_EXTRA, false);
                if (!checkNumber) {
                    startCallOut(intent.getStringExtra("com.zalrebex.bipmeapp.CALL_PHONE_NUMBER"));
                } else {
                    onNumberEntered(intent.getStringExtra("com.zalrebex.bipmeapp.CALL_PHONE_NUMBER"));
                }
            }
        };

        seenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jid = intent.getStringExtra("com.zalrebex.bipmeapp.c_jid");
                String messageId = intent.getStringExtra("msgId");
                // In one-to-one chats a jid without an at sign gets the server suffix appended, so
                // a bare id can match the conversation jid.
                if (jid != null && chatInfo != null && !chatInfo.isGroup()) {
                    if (!jid.contains("@"))
                        jid += "@msg.messenger.example";
                }

                if (jid != null && chatInfo != null && chatInfo.getConversationJid() != null
                        && chatInfo.getConversationJid().equals(jid)) {
                    ZangiMessage message = getStorageService().getMessage(messageId);
                    if (message != null) {
                        updateMessage(message);
                    } else {
                        remoteTypingTime = -1;
                        postLoadingState(-1);
                        conversationAdapter.setItems(loadMessages(chatInfo.getConversationJid(), 50, 0, scrollToMessageId));
                    }
                }
                // With the actions pane open, the side list is refreshed too.
                if (actionsView != null && actionsView.isActionsShown()) {
                    loadMessagesInBackground();
                }
            }
        };
        voiceUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLogger.info(logTag, "voiceMsgUpdateResiver");
                conversationAdapter.updatePlayItems();
            }
        };
        messageReceivedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ZangiMessage message = (ZangiMessage) intent.getSerializableExtra("message");
                // Appended only for an existing chat whose jid matches the message's chat, and a
                // seen goes out right away. Messages for other chats raise a notification when
                // that preference is on.
                if (message != null && chatInfo != null && !chatInfo.isNewChat() && chatInfo.getConversationJid().equals(message.getChat())) {
                    if (chatInfo.getConversationJid().equals(message.getChat())) {
                        remoteTypingTime = -1;
                        postLoadingState(-1);
                        conversationAdapter.addItem(message);
                        updateChatReadState(chatInfo);
                    } else {
                        remoteTypingTime = -1;
                        postLoadingState(-1);
                        conversationAdapter.setItems(loadMessages(chatInfo.getConversationJid(), 50, 0, scrollToMessageId));
                        if (CallingFragmentActivity.chatScreenButtonsState && getActivity() != null) {
                            getActivity().sendBroadcast(new Intent(AppConstants.SHOW_CHAT_IN_VIDEO_CALL)
                                    .putExtra("com.zalrebex.bipmeapp.c_jid", chatInfo.getConversationJid()).putExtra("show", false));
                            AppLogger.debug("SHOW_CHAT_IN_VIDEO_CALL  ", "CHATfalse");
                        }
                    }
                } else if (getPreferences().getBoolean(AppConstants.NOTIFY_OTHER_CHAT_MESSAGES, false)) {
                    getNotificationService().notifyIncomingMessage();
                }
            }
        };

        messageSendReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                addIncomingMessage(intent);
            }
        };
        notZangiUserReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Acts only when the constant enables SMS to non-users; the stored copy of the
                // message goes to action -1, which offers SMS, invite or cancel.
                boolean smsEnabled = AppConstants.SEND_SMS_TO_NOT_ZANGI;
                if (smsEnabled) {
                    ZangiMessage sentMessage = (ZangiMessage) intent.getSerializableExtra("com.zalrebex.bipmeapp.SERIALIZABLE_OBJECT");
                    ZangiMessage message = getStorageService().getMessage(sentMessage.getMsgId());
                    if (message != null) {
                        performAction(-1, message, "", 0, message.getMsgId(), "", 0, 0);
                    }
                }
            }
        };
        newConversationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String number = intent.getStringExtra("com.zalrebex.bipmeapp.CALL_PHONE_NUMBER");
                // The number is normalized first so validationState reflects it; the current
                // conversation is cleared before the new one is opened.
                number = normalizeNumber(number);
                if (isChatReady()) {
                    applyChatSettings(null);
                    initChatDataFromNumber(number, null);
                }
            }
        };
        typingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extra -1 turns remote typing off, 0 sets a short expiry, other values a full
                // one. Against the 37.5 s limit, state 0 backdates the time by 27.5 s and hides
                // about 10 s later; state 1 hides after 37.5 s.
                int typingState = intent.getIntExtra("com.zalrebex.bipmeapp.typing", -1);
                InstantMessage instantMessage = (InstantMessage) intent.getSerializableExtra("com.zalrebex.bipmeapp.INST_MESSAGE_OBJECT");
                if (typingState != -1) {
                    if (typingState == 0) {
                        remoteTypingTime = System.currentTimeMillis() - 27500L;
                    } else {
                        remoteTypingTime = System.currentTimeMillis();
                    }
                    startTypingTimer();
                } else {
                    remoteTypingTime = -1;
                }

                AppLogger.debug("TIMER_TYPING", "TYPING TIME ======" + remoteTypingTime);
                AppLogger.debug("TIMER_TYPING", "TYPING STATUS ======" + typingState);

                // For a blocked contact neither presence nor the indicator is shown; presence only
                // updates when the instant message's alias equals the chat number.
                boolean blocked = chatInfo != null && chatInfo.getNumber() != null && AppContainer.getInstance().getBlockedContactService().findBlocked(chatInfo.getNumber()) != null;
                if (instantMessage != null && chatInfo != null && chatInfo.getNumber() != null && chatInfo.getNumber().equals(instantMessage.getAlias()) && !blocked) {
                    updateContactStatus(instantMessage);
                    AppLogger.debug(logTag, "!!!!!isOnline=" + instantMessage.getStatus());
                }
                if (!blocked) {
                    postLoadingState(typingState);
                }
            }
        };
        contactUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Refreshes the title and the add-contact item for the chat number.
                updateContactInfo(chatInfo.getNumber());
            }
        };
        profilePictureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String number = intent.getStringExtra("com.zalrebex.bipmeapp.PROFILE_PICTURE_USER_NUMBER");
                if (chatInfo != null && number != null && number.equals(chatInfo.getNumber())) {
                    updateContactInfo(chatInfo.getNumber());
                }
            }
        };
        loginSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getMessagingService().refreshChatState();
            }
        };
        mediaConvertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MessagingService.CompressionState state = (MessagingService.CompressionState) intent.getSerializableExtra("com.zalrebex.bipmeapp.MEDIA_FILE_STATE");
                int progress = intent.getIntExtra("com.zalrebex.bipmeapp.MEDIA_FILE_PROGRESS", -1);

                String messageId = intent.getStringExtra("com.zalrebex.bipmeapp.MESSAGE_ID");
                conversationAdapter.updateVideoCompressionItem(messageId, state, progress);
            }
        };
        fullMemoryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DialogUtils.showMessageDialog(getContext(), R.string.titel_zangi, R.string.full_memory_text,
                        R.string.close, R.string.storage_settings_text, null, storageSettingsListener, true);
            }
        };
        groupChatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The room id selects the stored conversation compared with the open one.
                String roomId = intent.getStringExtra("com.zalrebex.bipmeapp.GROUP_CHAT_ROOMID");
                Conversation conversation = getStorageService().getConversation(roomId);
                // Leaving a room with history deletion closes the whole activity, whichever room
                // it names.
                if (intent.getAction().equals("com.zalrebex.bipmeapp.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST")) {
                    getActivity().finish();

                }
                // Other actions only matter for the open room: chatInfo is replaced by the stored
                // copy and the group UI is redrawn; GROUP_CHAT_CREATED changes nothing more.
                if (conversation != null && chatInfo.getConversationId() == conversation.getConversationId()) {
                    chatInfo = conversation;
                    switch (intent.getAction()) {
                        case "com.zalrebex.bipmeapp.GROUP_CHAT_JOIN_ROOM":
                            updateGroupUi(chatInfo);
                            break;
                        case "com.zalrebex.bipmeapp.GROUP_CHAT_LEAVE_ROOM":
                            updateGroupUi(chatInfo);
                            break;
                        case "com.zalrebex.bipmeapp.GROUP_CHAT_UPDATED":
                            updateGroupUi(chatInfo);
                            break;
                        case "com.zalrebex.bipmeapp.GROUP_CHAT_CHANGE_ROOM":
                            updateGroupUi(chatInfo);
                            break;
                        case "com.zalrebex.bipmeapp.GROUP_CHAT_CHANGE_ROOM_AVA":
                            updateGroupUi(chatInfo);
                            break;
                        case "com.zalrebex.bipmeapp.GROUP_CHAT_KICK_USER":
                            updateGroupUi(chatInfo);
                            break;
                        case "com.zalrebex.bipmeapp.GROUP_CHAT_CREATED":
                        default:
                            break;
                    }
                }
            }
        };

        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.zalrebex.bipmeapp.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
                    ZangiRegistrationEventArgs eventArgs = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
                    if (eventArgs == null) {
                        AppLogger.error(logTag, "Invalid event args");
                    } else {
                        AppLogger.debug(logTag, "ScreenChat Signal Receive " + eventArgs.getEventType() + "!!!!!!!!!!");
                        switch (eventArgs.getEventType()) {
                            case REGISTRATION_OK:
                                // On successful registration a seen is sent unless the adapter
                                // still shows an unread marker.
                                if (!conversationAdapter.isUnreadMessage()) {
                                    updateChatReadState(chatInfo);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                }
            }
        };

        // Receivers are registered on the activity, so unregisterReceivers has to run while the
        // fragment is still attached to it.
        getActivity().registerReceiver(contactUpdateReceiver, new IntentFilter("com.zalrebex.bipmeapp.updateContactListUI"));
        getActivity().registerReceiver(profilePictureReceiver, new IntentFilter("com.zalrebex.bipmeapp.PROFILE_PICTURE_INTENT"));
        getActivity().registerReceiver(downloadCompleteReceiver, new IntentFilter(AppConstants.DOWNLOAD_COMPLETE_ACTION));
        getActivity().registerReceiver(loginSuccessReceiver, new IntentFilter("com.zalrebex.bipmeapp.LOGIN_SUCCESS"));
        getActivity().registerReceiver(notZangiUserReceiver, new IntentFilter("com.zalrebex.bipmeapp.NOT_ZANGI_USER"));
        getActivity().registerReceiver(messageReceivedReceiver, new IntentFilter("com.zalrebex.bipmeapp.XMPP_MESSAGES_RECEIVED"));
        getActivity().registerReceiver(messageUpdateReceiver, new IntentFilter("com.zalrebex.bipmeapp.XMPP_MESSAGES_UPDATE"));
        getActivity().registerReceiver(messageReplaceReceiver, new IntentFilter("com.zalrebex.bipmeapp.XMPP_MESSAGES_REPLACE"));
        getActivity().registerReceiver(messageSendReceiver, new IntentFilter("com.zalrebex.bipmeapp.XMPP_MESSAGES_SEND"));
        // These two place calls, so only senders holding the app's signature permission reach them.
        getActivity().registerReceiver(makeCallReceiver, new IntentFilter("com.zalrebex.bipmeapp.MAKE_CALL_RECIVER"), getActivity().getPackageName() + ".permission.MAKE_CALL", null);
        getActivity().registerReceiver(callReceiver, new IntentFilter(AppConstants.CALL_NUMBER_ACTION), getActivity().getPackageName() + ".permission.MAKE_CALL", null);
        getActivity().registerReceiver(newConversationReceiver, new IntentFilter("com.zalrebex.bipmeapp.START_NEW_CONVERSATION"));
        getActivity().registerReceiver(typingReceiver, new IntentFilter("com.zalrebex.bipmeapp.INST_MESSAGES_RECEIVED"));
        getActivity().registerReceiver(seenReceiver, new IntentFilter("com.zalrebex.bipmeapp.INST_SEEN"));
        getActivity().registerReceiver(voiceUpdateReceiver, new IntentFilter("com.zalrebex.bipmeapp.VOICE_MSG_UPDATE"));
        getActivity().registerReceiver(mediaConvertReceiver, new IntentFilter("com.zalrebex.bipmeapp.MEDIA_FILE_CONVERT"));
        getActivity().registerReceiver(fullMemoryReceiver, new IntentFilter("com.zalrebex.bipmeapp.FULL_MEMORY"));
        // One receiver under eight group actions; a single unregisterReceiver call removes all of
        // its filters.
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.bipmeapp.GROUP_CHAT_JOIN_ROOM"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.bipmeapp.GROUP_CHAT_LEAVE_ROOM"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.bipmeapp.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.bipmeapp.GROUP_CHAT_CREATED"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.bipmeapp.GROUP_CHAT_KICK_USER"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.bipmeapp.GROUP_CHAT_CHANGE_ROOM"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.bipmeapp.GROUP_CHAT_CHANGE_ROOM_AVA"));
        getActivity().registerReceiver(groupChatReceiver, new IntentFilter("com.zalrebex.bipmeapp.GROUP_CHAT_UPDATED"));
        getActivity().registerReceiver(registrationReceiver, new IntentFilter("com.zalrebex.bipmeapp.ACTION_REGISTRATION_CHANGED"));

    }

    /**
     * Places a call to a number that formats with the country code. When not connected an error
     * shows; otherwise the call-out flag is stored and, when the call starts, the number is saved.
     */
    public void startCallOut(String number) {
        if (PhoneUtils.formatNumber(number, getCountryCode()) != null) {
            if (!getConnectionState().isConnected()) {
                showMessage(R.string.not_connected_system_error);
            } else {
                getPreferences().putBoolean("CALL_OUT_ACTION", true);
                if (startOutgoingCall(number, PhoneUtils.formatNumber(number, getCountryCode()), true) != null)
                    getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
            }
        } else {
            showMessage(R.string.invalid_number);
        }

    }

    /**
     * Null or empty numbers do nothing. A known contact supplies the title and ext id; otherwise
     * the title is the profile name for the formatted display name, falling back to the display
     * name.
     */
    private void updateContactInfo(String number) {
        if (number != null && !number.isEmpty()) {
            ZangiContact contact = AppContainer.getInstance().getContactService().findContactByNumber(number);

            // The add-contact item shows only for numbers with no matching contact.
            addContactVisible = contact == null;
            setAddContactVisible(addContactVisible);

            if (contact != null) {
                chatInfo.setDisplayName(contact.getName());
                chatInfo.setContactExtId(contact.getExtId());
                if (conversationListener != null) {
                    conversationListener.setTitle(contact.getName());
                }
            } else if (conversationListener != null) {
                String formattedNumber = PhoneUtils.formatNumber(chatInfo.getDisplayName(), getCountryCode());
                String profileName = AppContainer.getInstance().getProfileService().getNameByNumber(formattedNumber);
                String title = NameFormatter.format(profileName, chatInfo.getDisplayName());
                conversationListener.setTitle(title);
            }
        }
    }

    /** Clears each field it unregisters, so a second call does not unregister it again. */
    private void unregisterReceivers() {
        if (contactUpdateReceiver != null) {
            getActivity().unregisterReceiver(contactUpdateReceiver);
            contactUpdateReceiver = null;
        }
        if (profilePictureReceiver != null) {
            getActivity().unregisterReceiver(profilePictureReceiver);
            profilePictureReceiver = null;
        }
        if (downloadCompleteReceiver != null) {
            getActivity().unregisterReceiver(downloadCompleteReceiver);
            downloadCompleteReceiver = null;
        }
        if (loginSuccessReceiver != null) {
            getActivity().unregisterReceiver(loginSuccessReceiver);
            loginSuccessReceiver = null;
        }
        if (notZangiUserReceiver != null) {
            getActivity().unregisterReceiver(notZangiUserReceiver);
            notZangiUserReceiver = null;
        }
        if (messageReceivedReceiver != null) {
            getActivity().unregisterReceiver(messageReceivedReceiver);
            messageReceivedReceiver = null;
        }
        if (messageReplaceReceiver != null) {
            getActivity().unregisterReceiver(messageReplaceReceiver);
            messageReplaceReceiver = null;
        }
        if (messageUpdateReceiver != null) {
            getActivity().unregisterReceiver(messageUpdateReceiver);
            messageUpdateReceiver = null;
        }
        if (messageSendReceiver != null) {
            getActivity().unregisterReceiver(messageSendReceiver);
            messageSendReceiver = null;
        }
        if (makeCallReceiver != null) {
            getActivity().unregisterReceiver(makeCallReceiver);
            makeCallReceiver = null;
        }
        if (callReceiver != null) {
            getActivity().unregisterReceiver(callReceiver);
            callReceiver = null;
        }
        if (newConversationReceiver != null) {
            getActivity().unregisterReceiver(newConversationReceiver);
            newConversationReceiver = null;
        }
        if (typingReceiver != null) {
            getActivity().unregisterReceiver(typingReceiver);
            typingReceiver = null;
        }
        if (seenReceiver != null) {
            getActivity().unregisterReceiver(seenReceiver);
            seenReceiver = null;
        }
        if (voiceUpdateReceiver != null) {
            getActivity().unregisterReceiver(voiceUpdateReceiver);
            voiceUpdateReceiver = null;
        }
        if (mediaConvertReceiver != null) {
            getActivity().unregisterReceiver(mediaConvertReceiver);
            mediaConvertReceiver = null;
        }
        if (fullMemoryReceiver != null) {
            getActivity().unregisterReceiver(fullMemoryReceiver);
            fullMemoryReceiver = null;
        }
        if (groupChatReceiver != null) {
            getActivity().unregisterReceiver(groupChatReceiver);
            groupChatReceiver = null;
        }
        if (registrationReceiver != null) {
            getActivity().unregisterReceiver(registrationReceiver);
            registrationReceiver = null;
        }

    }

    /**
     * Hidden chats show no presence. Status 1 sends ONLINE, 0 sends LAST_VISIT with the last
     * activity time, 2 sends TAB_FOR_INFO; other values change nothing.
     */
    private void updateContactStatus(InstantMessage instantMessage) {
        if (!chatInfo.isHidden()) {
            if (instantMessage.getStatus() == 1) {
                if (conversationListener != null) {
                    conversationListener.onStatusChanged(ChatStatusEvent.ONLINE, -1);
                }
            } else if (instantMessage.getStatus() == 0) {
                if (conversationListener != null) {
                    conversationListener.onStatusChanged(ChatStatusEvent.LAST_VISIT, instantMessage.getLastActivity());
                }
            } else if (instantMessage.getStatus() == 2) {
                if (conversationListener != null) {
                    conversationListener.onStatusChanged(ChatStatusEvent.TAB_FOR_INFO, -1);
                }
            }
        }
    }

    /**
     * Timer and receiver code call this; the indicator changes on the UI thread, and nothing
     * happens while no activity is attached.
     */
    private void postLoadingState(final int state) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLoadingState(state);
                }
            });
        }
    }

    /**
     * State 0 stops the animation but leaves it visible, 1 shows and starts it, any other value
     * hides and stops it.
     */
    public void setLoadingState(int state) {

        AnimationDrawable animation = (AnimationDrawable) incrementingBoxView.getDrawable();
        switch (state) {
            case 0:
                animation.stop();
                break;
            case 1:
                incrementingBoxLayout.setVisibility(View.VISIBLE);
                incrementingBoxView.setVisibility(View.VISIBLE);
                animation.start();
                break;
            default:
                incrementingBoxLayout.setVisibility(View.GONE);
                incrementingBoxView.setVisibility(View.GONE);
                animation.stop();
                break;
        }

    }

    /**
     * Appends a sent message only when it belongs to this chat and is found in storage.
     */
    private void addIncomingMessage(Intent intent) {
        String jid = intent.getStringExtra("com.zalrebex.bipmeapp.c_jid");
        String messageId = intent.getStringExtra("msgId");
        if (jid != null && chatInfo != null && chatInfo.getConversationJid() != null
                && chatInfo.getConversationJid().equals(jid)) {
            ZangiMessage message = getStorageService().getMessage(messageId);
            if (message != null) {
                conversationAdapter.addItem(message);
            }
        }
    }

    /**
     * Choice dialog for a non-user number: send as SMS, send an invite, or cancel with no action.
     */
    private void showNotZangiDialog(final String number, final String text, final String messageId) {
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        DialogInterface.OnClickListener sendListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendInviteSms(number, text, messageId);
            }
        };
        DialogInterface.OnClickListener inviteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inviteContact(number);
            }
        };
        DialogUtils.showChoiceDialog(getActivity(),
                R.string.titel_not_zangi_number,
                R.string.send_GSM_message,
                R.string.send,
                R.string.invite_btn,
                R.string.cancel, sendListener, inviteListener, cancelListener, true);
    }

    /**
     * Sends the SMS on the application's main executor, disabling the send button before and
     * enabling it after the result arrives.
     */
    private void sendInviteSms(final String number, final String text, String messageId) {
        new AsyncTask<String, Void, ServiceResult<String>>() {
            @Override
            protected ServiceResult<String> doInBackground(String... params) {
                return sendInBackground(params);
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result) {
                showResult(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                disableSendButton();
            }

            protected ServiceResult<String> sendInBackground(String... params) {
                return ZangiServiceClient.getInstance().sendSms(number, text, false);
            }

            protected void showResult(ServiceResult<String> result) {
                super.onPostExecute(result);
                // A null result is an error; body OK broadcasts delivery; any other body is an
                // error; without a body, a "Not enough credit" message gets its own dialog and
                // anything else is an error.
                if (result == null) {
                    showMessage(R.string.error_message);
                } else if (result.getBody() != null) {
                    if (result.getBody().equals("OK")) {
                        getActivity().sendBroadcast(new Intent("com.zalrebex.bipmeapp.XMPP_MESSAGE_IS_DELIVERED"));
                    } else {
                        showMessage(R.string.error_message);
                    }
                } else {
                    if (result.getMessage().equals("Not enough credit")) {
                        showDialog(R.string.not_enough_credit,
                                R.string.titel_zangi);
                    } else {
                        showMessage(R.string.error_message);
                    }
                }
                enableSendButton();
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    /**
     * Sends text only if it is non-empty after trimming. The message appears in the adapter before
     * it is stored and sent, and the input is cleared afterwards.
     */
    private void sendTextMessage() {
        if (isChatReady()) {
            // Closing the typing burst makes the next keystroke announce typing again.
            lastTextChangeTime = -1;
            String text = "";
            if (messageInput.getText() != null) {
                text = messageInput.getText().toString();
            }
            if (text.trim().length() != 0) {
                AppLogger.debug(logTag, "!!!!! sendMessage XMPP_MESSAGES_SAVED");
                ZangiMessage message = new ZangiMessage();
                message.setTo(chatInfo.getConversationJid());
                message.setChat(chatInfo.getConversationJid());
                message.setFrom(getOwnJid());
                message.setMsg(text);
                message.setIncoming(false);
                message.setGroup(chatInfo.isGroup());
                message.setMsgTypeByInt(ZangiMessage.MessageType.TEXT.ordinal());
                long time = System.currentTimeMillis();
                message.setTime(time);
                // The id is msgId plus the send time, so a send at 1234 ms gets msgId1234.
                message.setMsgId("msgId" + String.valueOf(time));

                conversationAdapter.addItem(message);
                getMessagingService().insertMessage(message);
                getMessagingService().sendMessage(message);

                messageInput.setText("");
                messageInput.setTag("");
            }
        }
    }

    /**
     * Location is encoded as latitude, an asterisk, then longitude: 40.5 and 44.25 give
     * 40.5*44.25.
     */
    public void sendLocation(double latitude, double longitude) {
        chatInfo = getMessagingService().getCurrentConversation();

        if (isChatReady()) {
            String location = latitude + "*" + longitude;
            ZangiMessage message = getMessagingService().createLocationMessage(chatInfo.getConversationJid(), location, chatInfo.isGroup(), "");
            conversationAdapter.addItem(message);
        }
    }

    public void sendSticker(String stickerInfo) {

        chatInfo = getMessagingService().getCurrentConversation();

        if (isChatReady()) {
            ZangiMessage message = new ZangiMessage();
            message.setTo(chatInfo.getConversationJid());
            message.setChat(chatInfo.getConversationJid());
            message.setFrom(getOwnJid());
            message.setMsgInfo(stickerInfo);
            message.setIncoming(false);
            message.setGroup(chatInfo.isGroup());
            message.setMsgTypeByInt(ZangiMessage.MessageType.STICKER.ordinal());
            long time = System.currentTimeMillis();
            message.setTime(time);
            message.setMsgId("msgId" + String.valueOf(time));
            // Stored before it is shown, the reverse of the text path.
            getMessagingService().insertMessage(message);
            conversationAdapter.addItem(message);
            getMessagingService().sendMessage(message);
            v.a("Send sticker", x.Info);
        }
    }

    /**
     * Sends a prepared media message after re-reading the current conversation; nothing is sent
     * unless the chat is ready.
     */
    private void sendFile(ZangiMessage message) {
        chatInfo = getMessagingService().getCurrentConversation();

        if (isChatReady() && chatInfo != null) {

            getMessagingService().sendFileMessage(message);
            v.a("Send file", x.Info);
        }
    }

    /**
     * Builds a voice message: the duration goes as a string into both body and info, so 12 gives
     * 12, and the id is msgId plus messageId.
     */
    private void sendFileMessage(String filePath, int duration, String messageId) {

        chatInfo = getMessagingService().getCurrentConversation();
        if (isChatReady() && chatInfo != null) {
            ZangiMessage message = new ZangiMessage();
            message.setTo(chatInfo.getConversationJid());
            message.setChat(chatInfo.getConversationJid());
            message.setIncoming(false);
            message.setGroup(chatInfo.isGroup());
            message.setFilePath(filePath);
            message.setTime(System.currentTimeMillis());
            message.setMsg(String.valueOf(duration));
            message.setMsgInfo(String.valueOf(duration));
            message.setMsgId("msgId" + messageId);
            message.setMsgTypeByInt(ZangiMessage.MessageType.VOICE.ordinal());
            getMessagingService().sendAudioFile(message);
            v.a("Send file", x.Info);
        }
    }

    /**
     * The picker supplied a typed number: it is normalized and, if accepted, the picker closes on
     * the UI thread and the chat opens.
     */
    private void onInputFocusLost(String number) {
        AppLogger.debug(logTag, "!!!!!Input focus lost" + number);
        final Activity activity = getActivity();
        if (number != null && number.length() > 0) {
            if (number.length() == 0) {
                return;
            }
            number = normalizeNumber(number);

            if (isChatReady()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        hideContactsPanel();
                    }
                });
                initChatDataFromNumber(number, null);
                getMessagingService().refreshChatState();
            }

        }
    }

    private void disableSendButton() {
        sendButton.setEnabled(false);
    }

    private void enableSendButton() {
        sendButton.setEnabled(true);
    }

    /**
     * Group ids are accepted unchanged. Otherwise the number is formatted with the country code:
     * null is INVALID, a match with the stored identity preference is SAME_NUMBER, anything else
     * is VALID and shows the call item. Null or empty input returns null and leaves the state
     * untouched.
     */
    private String normalizeNumber(String number) {
        String normalized = null;
        if (number != null && number.length() != 0) {

            if (chatInfo.isGroup()) {
                validationState = NumberValidity.VALID;
                normalized = number;
            } else {
                normalized = PhoneUtils.formatNumber(number, getCountryCode());
                if (normalized == null) {
                    validationState = NumberValidity.INVALID;
                } else if (normalized.equals(getPreferences().getString(
                        "IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", ""))) {
                    validationState = NumberValidity.SAME_NUMBER;
                } else {
                    validationState = NumberValidity.VALID;
                    callVisible = true;
                    setCallItemVisible(callVisible);
                }
            }
        }
        return normalized;
    }

    /**
     * Turns validationState into a yes or no, posting error dialogs to the UI thread: unset asks
     * for a number, INVALID and SAME_NUMBER get their own messages, VALID also shows the call
     * item. No attached activity means false.
     */
    private boolean isChatReady() {
        boolean ready = false;
        Activity activity = getActivity();
        if (activity != null) {
            if (validationState == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(R.string.titel_empty_field, R.string.enter_contact_number);
                    }
                });
            } else {
                switch (validationState) {
                    case INVALID: {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(R.string.titel_zangi, R.string.invalid_number);
                            }
                        });
                        return false;
                    }
                    case SAME_NUMBER: {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(R.string.titel_zangi, R.string.send_message_same_number);
                            }
                        });
                        return false;
                    }
                    case VALID:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callVisible = true;
                                setCallItemVisible(callVisible);
                            }
                        });
                        break;
                    default:
                        break;
                }
                ready = true;
            }
        }
        return ready;
    }

    /**
     * Reports the calling activity's static chatScreenButtonsState flag and logs it.
     */
    public boolean isInVideoCall() {
        AppLogger.debug(logTag, "isInVideo" + CallingFragmentActivity.chatScreenButtonsState);
        return CallingFragmentActivity.chatScreenButtonsState;
    }

    /**
     * The content controller receives the opposite of contentShown; when content hides, the side
     * list refreshes and input panels close, and the input controls are enabled only while content
     * shows.
     */
    @Override
    public void a(ActionsContentView view, boolean contentShown) {
        view.getContentController().a(!contentShown);
        if (!contentShown) {
            loadMessagesInBackground();

            dismissInputPanels(true);
        }
        setInputEnabled(contentShown);
    }

    /**
     * Enables or disables every input control together.
     */
    private void setInputEnabled(boolean enabled) {
        emotionsButton.setEnabled(enabled);
        functionalButton.setEnabled(enabled);
        messageInput.setEnabled(enabled);
        sendVoiceButton.setEnabled(enabled);
        galleryButton.setEnabled(enabled);
        takePhotoButton.setEnabled(enabled);
        locationButton.setEnabled(enabled);
    }

    @Override
    public void b(ActionsContentView view, boolean contentShown) {
    }

    @Override
    public void a(ActionsContentView view, float first, float second) {

    }

    /**
     * Single entry for sending: -1 opens the non-user dialog, 0 sends text, 1 a prepared media
     * message, 2 a voice file, 3 a sticker, 4 a location; other codes only refresh the list
     * afterwards.
     */
    public void performAction(int action, ZangiMessage message, String filePath, int duration, String messageId, String stickerInfo, double latitude, double longitude) {
        // Blocks repeat taps while the send runs; it is enabled again right after the synchronous
        // part.
        disableSendButton();
        switch (action) {
            case -1:
                showNotZangiDialog(PhoneUtils.getNumberFromJid(message.getTo()), message.getMsg(), message.getMsgId());
                break;
            case 0:
                sendTextMessage();
                break;
            case 1:
                sendFile(message);
                break;
            case 2:
                sendFileMessage(filePath, duration, messageId);
                break;
            case 3:
                sendSticker(stickerInfo);
                break;
            case 4:
                sendLocation(latitude, longitude);
                break;
            default:
                break;
        }
        enableSendButton();
        // If the top list entry is another number's conversation the whole list reloads; if it is
        // this chat only that entry is updated with the latest stored conversation; an empty list
        // reloads.
        if (richInputEnabled) {
            if (historyFragment.getHistoryAdapter().getItemsCount() > 0) {
                Object firstItem = historyFragment.getHistoryAdapter().getItemAt(0);
                if (firstItem instanceof Conversation && !((Conversation) firstItem).getNumber().equals(chatInfo.getNumber())) {
                    loadMessagesInBackground();
                } else {
                    Conversation latest = getStorageService().getLastConversation();
                    historyFragment.getHistoryAdapter().updateConversation(latest);
                }
            } else {
                loadMessagesInBackground();
            }
        } else {
            loadMessagesInBackground();
        }
    }

    /**
     * Runs on the main thread after the history loader finishes; returns early when no activity is
     * attached.
     */
    private void onHistoryLoaded(Bitmap background, String displayName, List<ZangiMessage> messages) {
        if (getActivity() == null || this == null) {
            return;
        }

        if (background != null) {
            backgroundImage.setImageBitmap(background);
        }
        conversationAdapter.setItems(messages);
        // Scrolls to the requested message, which is -1 when none was requested.
        messageList.scrollToMessage(scrollToMessageId);
        if (richInputEnabled) {
            // The history fragment is built once; clicking another conversation in it switches
            // this screen to that chat.
            if (historyFragment == null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                historyFragment = (HistoryFragment) Fragment.instantiate(getContext(), HistoryFragment.class
                        .getName());

                historyFragment.setFabVisible(false);
                historyFragment.setItemClickListener(new AdapterClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Object item = historyFragment.getHistoryAdapter().getItemAt(position);
                        if (richInputEnabled) {
                            if (item instanceof Conversation) {
                                Conversation conversation = (Conversation) item;
                                // Clears the entry's unread count locally and marks it opened.
                                if (conversation.getMessageCount() > 0) {
                                    conversation.setMessageCount(0);
                                }
                                conversation.setOpened(true);
                                // Clicking the open chat does nothing; another chat is made
                                // current and initChat runs again.
                                if (!conversation.getConversationJid().equals(chatInfo.getConversationJid())) {
                                    applyChatSettings(conversation);
                                    remoteTypingTime = -1;
                                    postLoadingState(-1);
                                    messageInput.setText("");
                                    initChat();
                                    updateChatReadState(chatInfo);
                                }
                            }
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                });
                Bundle arguments = new Bundle();
                // The history list gets no options menu of its own.
                arguments.putBoolean("com.zalrebex.bipmeapp.HAS_OPTIONS_MENU", false);
                historyFragment.setArguments(arguments);
                transaction.add(R.id.msg_history_list_holder, historyFragment);
                transaction.commitAllowingStateLoss();
            }
        }
        // Listeners are set only now that the chat is known.
        setupClickListeners();
        if (conversationListener != null) {
            if (chatInfo != null && !chatInfo.isNewChat()) {
                conversationListener.setTitle(displayName);
            }
        }
        setAddContactVisible(addContactVisible);
        updateGroupUi(chatInfo);
        // Receivers come back only after the load, matching the unregister at the start of
        // initChat.
        registerReceivers();
        getMessagingService().refreshChatState();

        // Closes the actions pane if it is open, so the chat content shows.
        handleBackPressed();
    }

    private int getBottomPanelHeight() {
        return bottomPanelHeight;
    }

    private void setBottomPanelHeight(int height) {
        bottomPanelHeight = height;
    }

    /**
     * Reads the stored keyboard height with a 270 dp default and floor. Example: at density 3, 270
     * dp is 810 px, so a stored 600 becomes 810.
     */
    private void loadBottomPanelHeight() {
        int minHeight = DisplayUtils.dpToPx(270);
        bottomPanelHeight = getPreferences().getInt(AppConstants.KEYBOARD_HEIGHT, minHeight);
        if (bottomPanelHeight < minHeight) {
            bottomPanelHeight = minHeight;
        }
    }

    /**
     * Worker that prepares a chat: stops playback, loads the background if it changed, resolves
     * the display name, may request a profile, and loads the first page, then hands results to
     * onHistoryLoaded. Exceptions are only logged.
     */
    private class HistoryLoaderThread extends Thread {
        private final String chatJid;
        private final Activity activity;

        public HistoryLoaderThread(Activity activity, String chatJid) {

            this.chatJid = chatJid;
            this.activity = activity;
        }

        @Override
        public void run() {
            super.run();
            try {
                // Stops any playback left from the previous chat.
                getPlayerService().stop();

                String backgroundPath;
                if (chatInfo.getBackground() != null) {
                    if (chatInfo.getBackground().length() > 0) {
                        backgroundPath = chatInfo.getBackground();
                    } else {
                        backgroundPath = AppContainer.getInstance().getMessageStorage().getSettingValue("DEFAULT_BACKGROUND_PATH", AppContainer.getInstance().getConfigService().getString("DEFAULT_BACKGROUND_PATH", "a003.jpg"));
                    }
                } else {
                    backgroundPath = AppContainer.getInstance().getMessageStorage().getSettingValue("DEFAULT_BACKGROUND_PATH", AppContainer.getInstance().getConfigService().getString("DEFAULT_BACKGROUND_PATH", "a003.jpg"));
                }

                final Bitmap background;
                // Only a changed path loads a bitmap and updates currentBackgroundPath; otherwise
                // null tells onHistoryLoaded to keep the current image.
                if (!currentBackgroundPath.equals(backgroundPath)) {
                    background = DeviceUtils.loadBitmap(backgroundPath, false);
                    currentBackgroundPath = backgroundPath;
                } else {
                    background = null;
                }

                // Checked at three points so an interrupted load posts nothing.
                if (activity == null || isInterrupted()) {
                    return;
                }

                ZangiContact contact;

                // A contact attached to the conversation wins over a lookup by number.
                if (chatInfo.getContact() != null) {
                    contact = chatInfo.getContact();
                } else {
                    contact = getContactService().findContactByNumber(chatInfo.getNumber());
                }
                String name;
                if (contact != null) {
                    name = contact.getName();
                    chatInfo.setContactExtId(contact.getExtId());
                } else {
                    String formattedNumber = PhoneUtils.formatNumber(chatInfo.getDisplayName(), getCountryCode());
                    String profileName = AppContainer.getInstance().getProfileService().getNameByNumber(formattedNumber);
                    name = NameFormatter.format(profileName, chatInfo.getDisplayName());
                    if (formattedNumber != null) {
                        ZangiNumber zangiNumber = AppContainer.getInstance().getMessageStorage().getZangiNumber(formattedNumber);
                        // The number check runs when storage has no record for the number or the
                        // record is not flagged.
                        if (zangiNumber == null || !zangiNumber.isZangi()) {
                            checkZangiNumber(formattedNumber);
                        }
                    }
                }
                // Add-contact is offered only for unknown one-to-one chats that are neither new
                // nor hidden.
                addContactVisible = contact == null && !chatInfo.isGroup() &&
                        !chatInfo.isNewChat() && !chatInfo.isHidden();

                if (activity == null || isInterrupted()) {
                    return;
                }
                final String displayName = name;
                if (addContactVisible) {
                    // The profile is requested with the number formatted using the stored zip code
                    // preference.
                    String zipNumber = PhoneUtils.formatNumber(chatInfo.getNumber(), getPreferences().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
                    AppContainer.getInstance().getProfileService().requestProfile(zipNumber);
                }

                conversationAdapter.setDisplayName(displayName);
                // First page is 50 messages, or the unread count plus 3 when that count exceeds
                // 50, so 80 unread loads 83 messages.
                List messages = memberCount > 50 ? loadMessages(chatInfo.getConversationJid(), memberCount + 3, 0, scrollToMessageId) :
                        loadMessages(chatInfo.getConversationJid(), 50, 0, scrollToMessageId);
                loadBottomPanelHeight();
                if (activity == null || isInterrupted()) {
                    return;
                }
                final List loadedMessages = messages;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onHistoryLoaded(background, displayName, loadedMessages);
                    }
                });

            } catch (Exception e) {
                AppLogger.debug(logTag, e.getMessage());
            }
        }
    }

    public Conversation getChatInfo() {
        return chatInfo;
    }

    /**
     * Makes the conversation current in the messaging service and sets auto-translate; null and
     * new chats hide it, existing chats show their stored state.
     */
    private void applyChatSettings(Conversation conversation) {
        getMessagingService().setCurrentConversation(conversation);
        if (conversation == null) {
            setAutoTranslateVisible(false);
        } else {
            setAutoTranslateVisible(!conversation.isNewChat());
            if (!conversation.isNewChat()) {
                setAutoTranslateChecked(conversation.isAutoTranslateOn());
            }
        }
    }

    /**
     * Hidden chats get no input and one-to-one chats get it; groups hide the call item, set title
     * and member status, and allow input only when the member list contains the own jid as
     * GROUP_OWNER under GroupMember equality.
     */
    private void updateGroupUi(Conversation conversation) {
        if (conversation.isHidden()) {
            messageSendingLayout.setVisibility(View.GONE);
        } else if (!conversation.isGroup()) {
            messageSendingLayout.setVisibility(View.VISIBLE);
        } else {
            setCallItemVisible(false);
            GroupChat groupChat = conversation.getGroup();

            if (conversationListener != null) {
                conversationListener.setTitle(conversation.getDisplayName());
                // Status text is the member count, a space and the localized word, e.g. 4 members
                // gives "4 " followed by that text.
                conversationListener.onStatusChanged(ChatStatusEvent.GROUP, groupChat.getMembers().size() + " " + getString(R.string.members_lowercase_text));
            }

            if (conversation.getGroup().getMembers().contains(new GroupMember(getOwnJid(), GroupMember.MemberRole.GROUP_OWNER))) {
                messageSendingLayout.setVisibility(View.VISIBLE);
            } else {
                messageSendingLayout.setVisibility(View.GONE);
            }

        }
    }


    /**
     * Callback given to the blocked-contact dialog; the instance here ignores the result.
     */
    public interface ResultCallback {
        void onResult(boolean result);
    }

    /**
     * Result of normalizeNumber; only VALID lets messages and panels through.
     */
    enum NumberValidity {
        VALID,
        INVALID,
        SAME_NUMBER
    }

    /**
     * Bottom panel kinds; their names also serve as fragment tags.
     */
    private enum BottomPanelType {
        EMOTIONS,
        GALLERY,
        CAMERA,
        LOCATION,
        FILE_TRANSFER,
        VOICE_RECORD,
        KEYBOARD,
        HIDE_ALL
    }

    /**
     * Motion animatePanel applies to the panel container.
     */
    private enum PanelAction {
        SHOW,
        HIDE,
        DO_NOTHING
    }

    /**
     * Status events sent to the host for its status line.
     */
    public enum ChatStatusEvent {
        ONLINE,
        TAB_FOR_INFO,
        LAST_VISIT,
        GROUP,
        SYSTEM_MESSAGE
    }
}
