/*
 * Hosts the sticker market screens in one container. It picks which fragment to show from an
 * integer state stored under a key in MainZangiActivity's shared arguments bundle. The state is
 * read on creation and again on each new intent, so whoever sets it before launching chooses the
 * screen; this class never writes it. The toolbar's home button reads the same state to decide
 * between going back and finishing.
 */
package com.zalrebex.bipmeapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalrebex.bipmeapp.screens.sms.ChatSubActivity;
import com.zalrebex.bipmeapp.screens.stikers.ContactPickerFragment;
import com.zalrebex.bipmeapp.screens.stikers.FreeStickersFragment;
import com.zalrebex.bipmeapp.screens.stikers.StickerBucketFragment;
import com.zalrebex.bipmeapp.screens.stikers.StickerListFragment;
import com.zalrebex.bipmeapp.screens.stikers.StickerSettingsFragment;
import com.zalrebex.zangi.core.util.AppLogger;

public class StickerMarketActivity extends ChatSubActivity {

	/**
	 * These are the screen states kept in the shared arguments. State 0 is also the fallback when
	 * no state is stored.
	 */
	public static final int DEFAULT_STATE = 0;	
	public static final int STATE_STICKERS_LIST = 1;
	public static final int STATE_STICKERS_SETTINGS = 2;
	public static final int STATE_STICKERS_BUCKET_PREVIEW = 3;
	public static final int STATE_STICKERS_FREE_GET_PREVIEW = 4;
	public static final int STATE_STICKERS_INVITE_FRAGMENT = 5;
	private static String TAG =  StickerMarketActivity.class.getCanonicalName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.info(TAG, "!!!!!onCreate");
		setContentView(R.layout.sticker_market_activity);
		
		// On API 21 and later the separate shadow view is hidden, if the layout has one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View toolbarShadowView = findViewById(R.id.toolbar_shadow);
			if(toolbarShadowView != null) {
				toolbarShadowView.setVisibility(View.GONE);
			}
		}
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		// getSupportActionBar returns this toolbar's bar only after setSupportActionBar has been
		// called, so the calls below depend on this order.
		setSupportActionBar(toolbar);

		getSupportActionBar().setShowHideAnimationEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		replaceFragment();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		replaceFragment();
	}
	
	
	public void replaceFragment(){
		
		// Each case replaces any fragment in the container and adds the new one under the same
		// tag.
		int currentState = MainZangiActivity.getArguments().getInt("com.zalrebex.bipmeapp.STICKERS_SCREEN_STATE", DEFAULT_STATE); 
		// Only the list state hides the action bar; any other state shows it again.
		getSupportActionBar().show();
		
		switch (currentState) {
		// The default state and the bucket preview show the same bucket fragment with the same
		// title.
		case DEFAULT_STATE:
			getSupportActionBar().setTitle(R.string.sticker_pac);
			StickerBucketFragment stickerBucketFragment = new StickerBucketFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, stickerBucketFragment, TAG).commit();
			break;
		case STATE_STICKERS_BUCKET_PREVIEW:
			getSupportActionBar().setTitle(R.string.sticker_pac);
			StickerBucketFragment bucketPreviewFragment = new StickerBucketFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, bucketPreviewFragment, TAG).commit();
			break;
		case STATE_STICKERS_FREE_GET_PREVIEW:
			getSupportActionBar().setTitle(R.string.get_free_title);
			FreeStickersFragment freeStickersFragment = new FreeStickersFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, freeStickersFragment, TAG).commit();
			break;
		case STATE_STICKERS_LIST :
			getSupportActionBar().hide();
			StickerListFragment stickerListFragment = new StickerListFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, stickerListFragment, TAG).commit();
			break;
		case STATE_STICKERS_SETTINGS:
			getSupportActionBar().setTitle(R.string.title_stickers_settings);
			StickerSettingsFragment stickerSettingsFragment = new StickerSettingsFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, stickerSettingsFragment, TAG).commit();
			break;
		case STATE_STICKERS_INVITE_FRAGMENT:
			getSupportActionBar().setTitle(R.string.select_contact);
			ContactPickerFragment contactPickerFragment = new ContactPickerFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, contactPickerFragment, TAG).commit();
			break;
		// An unknown state leaves the current fragment in place, although the action bar has
		// already been shown.
		default:
			break;
		}
		 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home: {
					// In states 0, 3, 4 and 5 the home button acts like Back, and in settings (2)
					// it closes the activity. The list state (1) or an unknown state does nothing
					// extra. The superclass handler runs in every case.
					int currentState = MainZangiActivity.getArguments().getInt("com.zalrebex.bipmeapp.STICKERS_SCREEN_STATE", DEFAULT_STATE); 
					switch (currentState) {
					case DEFAULT_STATE:
						onBackPressed();
						break;
					case STATE_STICKERS_BUCKET_PREVIEW :
						onBackPressed();
						break;
					case STATE_STICKERS_FREE_GET_PREVIEW :
						onBackPressed();
						break;
					case STATE_STICKERS_SETTINGS:
						finish();
						break;
					case STATE_STICKERS_INVITE_FRAGMENT:
						onBackPressed();
						break;
					default:
						break;
					}
		      }
		      break;
		    default:
		      break;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
