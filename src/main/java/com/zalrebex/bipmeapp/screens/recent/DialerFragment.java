/*
 * Shows the list of recent calls in a tab, with a search box in the options menu and dialogs that
 * delete one number's history or all of it. Every refresh goes through loadRecents, which fetches
 * recents from the recent service on a background executor. It can filter them by a query matched
 * against the number, the matching contact's name and the profile's first and last names, then
 * hands the result to the adapter and updates the empty view and the clear-calls menu item. Typing
 * in search is debounced by scheduleSearch, and broadcasts for recent updates, contact changes and
 * image-cache changes trigger a reload or a redraw. Tapping an item resets the missed-call count
 * and opens RecentChatScreen for that item.
 */
package com.zalrebex.bipmeapp.screens.recent;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalrebex.bipmeapp.MainZangiActivity;
import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.ZangiMainApplication;
import com.zalrebex.bipmeapp.adapter.RecentAdapter;
import com.zalrebex.bipmeapp.utils.DialogUtils;
import com.zalrebex.bipmeapp.utils.DisplayUtils;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.screens.thumbnails.AvatarImageLoader;
import com.zalrebex.bipmeapp.screens.thumbnails.MediaCache;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.CollectionUtils;
import com.zalrebex.zangi.core.util.NumberUtils;
import com.zalrebex.zangi.core.util.PhoneUtils;
import com.zalrebex.zangi.core.util.StopFilter;

import java.util.List;

public class DialerFragment extends BaseScreenFragment {

	private static final String TAG = DialerFragment.class.getCanonicalName();
	private AvatarImageLoader avatarLoader;
	private RecentAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemLongClickListener itemLongClickListener;
	
	/**
	 * The load in flight; each loadRecents call replaces it, and onDestroy cancels it.
	 */
	private AsyncTask<Void, Void, List<RecentItem>> recentLoadTask;
	private AsyncTask<Void, Void, List<RecentItem>> secondLoadTask;
	
	private BroadcastReceiver updateReceiver;
	private BroadcastReceiver contactChangeReceiver;
	private BroadcastReceiver imageCacheReceiver;

	private LinearLayout progressLayout;
	private MenuItem clearCallsItem;
	private MenuItem searchItem;
	/**
	 * Kept apart from the menu item because a load can finish before onCreateOptionsMenu runs; the
	 * menu then starts in the stored state.
	 */
	private boolean clearEnabled = true;
	private LinearLayout emptyLayout;
	/**
	 * Last non-empty query given to the debounce timer; onFinish reads this field rather than an
	 * argument.
	 */
	private String searchQuery = null;
	private ListView listView;
	/**
	 * Pending debounce timer, null until the first non-empty query arrives.
	 */
	private CountDownTimer searchTimer = null;
	
	public DialerFragment() {
		setScreenTag(TAG);
		setScreenType(ScreenType.TAB_RECENT_T);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.tab_recent_menu, menu);
		// Applies the stored flag, so a result that arrived before the menu existed still sets the
		// clear item correctly.
		clearCallsItem = menu.findItem(R.id.clear_calls).setEnabled(clearEnabled);
		searchItem = menu.findItem(R.id.search_calls);
        
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // When the search field loses focus while search is expanded, search is collapsed and
        // scheduleSearch(null) reloads the unfiltered list.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (canGoBack()) {
						goBack();
						scheduleSearch(null);
					}
					
				}
			}
		});
        SearchView.SearchAutoComplete txtSearch = searchView.findViewById(R.id.search_src_text);
        LinearLayout editFrame = searchView.findViewById(R.id.search_edit_frame);
        // Side margins of the edit frame and side padding of the text are set to zero; the frame
        // lookup is guarded because findViewById can return null.
        if (editFrame != null) {
        	LinearLayout.LayoutParams editFrameParams = (LinearLayout.LayoutParams)editFrame.getLayoutParams();
        	editFrameParams.setMargins(0, editFrameParams.topMargin, 0, editFrameParams.bottomMargin);
        	txtSearch.setLayoutParams(editFrameParams);
        }
        txtSearch.setPadding(0, txtSearch.getPaddingTop(), 0, txtSearch.getPaddingBottom());
        txtSearch.setTextColor(getResources().getColor(R.color.color_white));
	    txtSearch.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
	    txtSearch.setHint(R.string.search);
	    
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit to SearchView's default handling; filtering is
				// driven only by text changes.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String query) {
				scheduleSearch(query);
				return false;
			}
		});
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	// Debounces search input: the list is reloaded 300 ms after the last query change
	private void scheduleSearch(String query) {
		// A null or empty query cancels any pending timer and reloads the full list at once,
		// without the progress view.
		if (NumberUtils.isNullOrEmpty(query)) {
			if (searchTimer != null) {
				searchTimer.cancel();
			}
			loadRecents(false, null);
			
		} else {
			if (searchQuery == null || searchQuery != query) {
				searchQuery = query;
				if (searchTimer != null) {
					searchTimer.cancel();
				}
				// One 300 ms interval, so onFinish fires once; each new query cancels the previous
				// timer, so typing "a", "an", "ann" with under 300 ms between keys runs one load,
				// for "ann", with progress shown.
				searchTimer = new CountDownTimer(300, 300) {
					
					@Override
					public void onTick(long millisUntilFinished) {}
					
					@Override
					public void onFinish() {
						loadRecents(true, searchQuery);
					}
				}.start();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.clear_calls:
			clearRecents();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Avatars are sized to the theme's list item height, in pixels.
		avatarLoader = AvatarImageLoader.getInstance(getActivity(), getListItemHeight(), R.drawable.chat_default_avatar);
		adapter = new RecentAdapter(this, getActivity(), getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.screen_tab_recent, container, false);
		listView = view.findViewById(R.id.list_view);
		progressLayout = view.findViewById(R.id.progress_layout);
		progressLayout.setVisibility(View.GONE);
		emptyLayout = view.findViewById(R.id.no_recents_layout);
		AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Opening a recent item counts as seeing missed calls: the counter goes to 0, the
                // launcher badge is refreshed and the badge broadcast is sent.
                getConfigurationService().putInt(AppConstants.MISSED_CALL_COUNT, 0);
                ZangiMainApplication.setAppIconBadge(getActivity());
                ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.bipmeapp.ScreenRecent.badge"));
                
                // The selected item is both put into MainZangiActivity's shared arguments and
                // passed as an intent extra to the opened screen.
                MainZangiActivity.getArguments().putSerializable(AppConstants.recentGroupExtra, getAdapter().getItem(pos));
                getNavigator().openScreen(RecentChatScreen.class, new Intent().putExtra(AppConstants.recentGroupExtra, getAdapter().getItem(pos)), null, false);
			}
		};

		AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so a normal click is not also delivered.
				showDeleteContactDialog(position);
				return true;
			}
		};
		
		// Listeners are only stored here; onViewCreated attaches them once listView is set.
		setItemClickListener(itemClick);
		setItemLongClickListener(itemLongClick);
		
		updateReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				AppLogger.info(TAG, "recent update");
				loadRecents(false, null);
			}
		};
		
		// Each receiver registered here is unregistered in onDestroyView, as the view can be rebuilt
		// without the fragment being destroyed. Adding one here means adding its unregister call
		// there.
		getActivity().registerReceiver(updateReceiver, new IntentFilter("com.zalrebex.bipmeapp.UPDATE_RECENT_LIST_UI_KEY"));
		
		contactChangeReceiver  = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				AppLogger.info(TAG, "contct change recent update");
				// Only redraws the rows already in the adapter; no reload from the recent service
				// happens.
				getAdapter().notifyDataSetChanged();
			}
		};
		getActivity().registerReceiver(contactChangeReceiver, new IntentFilter("com.zalrebex.bipmeapp.updateContactListUI"));
		
		imageCacheReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				AppLogger.info(TAG, "contct change recent update");
				// The shared media cache is cleared before the reload so the rebuilt rows do not
				// reuse cached images.
				MediaCache.getInstance().clear();
				loadRecents(false, null);
			}
		};
		getActivity().registerReceiver(imageCacheReceiver, new IntentFilter("com.zalrebex.bipmeapp.updateImageCache"));
		
		// Initial fill of the list, without the progress view.
		loadRecents(false, null);
		
		return view;
	}
	
	public void clearRecents() {
		// The confirmation dialog is offered only when the adapter holds at least one item.
		if (getAdapter().getCount() > 0) {
			showClearAllDialog();
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setHeaderDividersEnabled(false);
		listView.setDividerHeight(0);
		// setNestedScrollingEnabled on View exists only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			listView.setNestedScrollingEnabled(true);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter, created in onCreate, is attached only once the activity exists.
		listView.setAdapter(adapter);
	}
	
	public void updateList(List<RecentItem> list, boolean clear) {
		getAdapter().update(list);
	}

	public ListView getListView() {
		return listView;
	}

	/**
	 * Resolves the theme's listPreferredItemHeight to pixels with the display metrics; for example
	 * 64dp at density 2.0 gives 128.
	 */
	private int getListItemHeight() {
		TypedValue typedValue = new TypedValue();
		this.getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return (int) typedValue.getDimension(metrics);
	}

	public RecentAdapter getAdapter() {
		return adapter;
	}

	public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setItemLongClickListener(AdapterView.OnItemLongClickListener itemLongClickListener) {
		this.itemLongClickListener = itemLongClickListener;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the three registrations in onCreateView; an unregister for a receiver not
		// registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(updateReceiver);
		getActivity().unregisterReceiver(contactChangeReceiver);
		getActivity().unregisterReceiver(imageCacheReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLogger.info(TAG, "!!! onPause");
		// cancel(false) does not interrupt a running background step, but a cancelled AsyncTask
		// calls onCancelled instead of onPostExecute, so no result reaches the views.
		if (recentLoadTask != null) {
			recentLoadTask.cancel(false);
		}
		if (secondLoadTask != null) {
			secondLoadTask.cancel(false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	private void setClearEnabled(MenuItem clearItem, boolean enabled) {
		// The flag is stored even when the menu item is null, so a menu created later picks it up.
		clearEnabled = enabled;
		if (clearItem != null) {
			clearItem.setEnabled(enabled);
		}
	}
	
	public void loadRecents(final boolean showProgress, final String query) {
		AppLogger.debug(TAG, "UPDATE_ALL_RECENTS");
		// A running previous load is cancelled with interrupt; since a cancelled task skips
		// onPostExecute, its older result cannot overwrite this one.
		if (recentLoadTask != null && recentLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
			recentLoadTask.cancel(true);
		}
		recentLoadTask = new AsyncTask<Void, Void, List<RecentItem>>() {
			@Override
			protected void onPreExecute() {
				if (showProgress) {
					progressLayout.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			protected List<RecentItem> doInBackground(Void... params) {
				return queryRecents(params);
			}
			
			@Override
			protected void onPostExecute(List<RecentItem> result) {
				showRecents(result);
			}
			
			protected List<RecentItem> queryRecents(Void... params) {
				List<RecentItem> list = null;
				
				long startTime = System.currentTimeMillis();
				// With no query the full list is returned unfiltered, as the service gave it.
				list = getRecentService().getRecents(false);
				
				if (NumberUtils.isNullOrEmpty(query)) {
					return list;
				}
				
				// Lowercased once; each compared field is lowercased too, so matching ignores
				// case.
				final String searchQuery = query.toLowerCase(); 
				
				// If the fragment is gone or this task was cancelled, null is returned, and
				// showRecents then only hides the progress view.
				if (!isDestroyed() && !isDetached() && !isCancelled()) {
					AppLogger.info(TAG, "search time db=" + (System.currentTimeMillis() - startTime));
					startTime = System.currentTimeMillis();
					// 1 keeps the item, 0 skips it, -1 stops filtering
					List<RecentItem> newList = CollectionUtils.filterWhile(list, new StopFilter<RecentItem>() {

						@Override
						public int apply(RecentItem input) {
							if (!isDestroyed() && !isDetached() && !isCancelled()) {
								// Checks run from cheapest to costliest: number substring, then
								// contact name, then profile names. Example: query "ann" against a
								// number without "ann" but a contact named "Anna" keeps the item,
								// and the profile lookup is skipped.
								if (input.getNumber() != null) {
									if (input.getNumber().toLowerCase().contains(searchQuery)) {
										return 1;
									} else {
										ZangiContact contact = getContactService().getContactByNumber(input.getNumber());
										if (contact != null && contact.getName() != null && contact.getName().toLowerCase().contains(searchQuery)) {
											return 1;
										}
										Profile profile = getProfileService().getProfile(input.getNumber());
										if (profile != null) {
											String firstName = profile.getFirstName();
											String lastName = profile.getLastName();
											if ((firstName != null && firstName.toLowerCase().contains(searchQuery)) ||
													(lastName != null && lastName.toLowerCase().contains(searchQuery))) {
												return 1;
											}
										}
									}
								}
								return 0;
							} else {
								// Stops the filter as soon as the fragment goes away or the task
								// is cancelled, so no further contact or profile lookups run.
								return -1;
							}
						}
					});
					AppLogger.info(TAG, "search time list=" + (System.currentTimeMillis() - startTime));
					return newList;
				} else {
					return null;
				}
			}
			
			protected void showRecents(List<RecentItem> res) {
				if (!isDestroyed() && !isDetached() && !isCancelled() && res != null) {
					// The empty layout shows only for an empty unfiltered list; a search with no
					// hits shows a blank list instead.
					if (res.size() == 0 && NumberUtils.isNullOrEmpty(query)) {
						emptyLayout.setVisibility(View.VISIBLE);
					} else {
						emptyLayout.setVisibility(View.GONE);
					}
					updateList(res, true);
					// The clear item follows the shown result, so a search with no hits also
					// disables it.
					setClearEnabled(clearCallsItem, res.size() > 0);
					progressLayout.setVisibility(View.GONE);
				} else {
					// Progress is hidden on every outcome, including a discarded result.
					progressLayout.setVisibility(View.GONE);
				}
			}
		};
		// Runs on the application's shared executor rather than AsyncTask's default executor.
		recentLoadTask.executeOnExecutor(ZangiApplication.getMainExecutorService());
	}
	
	private void showClearAllDialog() {
		DialogUtils.getAlertDialogBuilder(getActivity()).setTitle(R.string.delete_all)
				.setMessage(R.string.clear_history).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// After deleting everything the list reloads, the badge broadcast goes out
						// and the clear item is disabled at once, before the reload returns.
						getRecentService().deleteAll();
						loadRecents(false, null);
						ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.bipmeapp.ScreenRecent.badge"));
						setClearEnabled(clearCallsItem, false);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	private void showDeleteContactDialog(final int position) {
		final RecentItem recentItem = getAdapter().getItem(position);
		// The title is the contact's name, else the contact's display number, else the raw recent
		// number; the lookup uses the number in E.164 form with the user's country code.
		ZangiContact contact = getContactService().getContactByE164Number(PhoneUtils.toE164Number(recentItem.getNumber(), getCountryCode()));
		String title;
		if (contact != null) {
			title = contact.getName() != null ? contact.getName() : contact.getDisplayNumber();
		} else {
			title = recentItem.getNumber();
		}
		title = DisplayUtils.formatDisplayName(title);
		DialogUtils.getAlertDialogBuilder(getActivity()).setTitle(title).setMessage(R.string.delete_all_numbers)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Deletes by the same E.164 form used for the lookup, then reloads with
						// progress shown.
						getRecentService().deleteByNumber(PhoneUtils.toE164Number(recentItem.getNumber(), getCountryCode()));
						loadRecents(true, null);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	public boolean canGoBack() {
		// Search counts as open only while its action view is expanded; false before the menu is
		// created.
		return searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem);
	}

	public boolean goBack() {
		if (searchItem != null) {
			MenuItemCompat.collapseActionView(searchItem);
			// The show-as-action flags are set again after collapsing the search view.
			MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			return true;
		} else {
			// No menu yet, so there is nothing to collapse.
			return false;
		}
	}
}
