/*
 * Checks how StickerMarketActivity picks its screen from an integer state put into
 * MainZangiActivity's arguments bundle before the activity is built. market() writes the state,
 * builds the activity and drains the main looper; shown() returns the fragment in the activity's
 * layout container, or null if there is none. One test maps each state to a fragment class, a
 * title and a visible action bar. The other checks which states finish on the up button, and that
 * an unknown state shows nothing and stays open.
 */
package com.zalrebex.bipmeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.zalrebex.bipmeapp.screens.stikers.ContactPickerFragment;
import com.zalrebex.bipmeapp.screens.stikers.FreeStickersFragment;
import com.zalrebex.bipmeapp.screens.stikers.StickerBucketFragment;
import com.zalrebex.bipmeapp.screens.stikers.StickerListFragment;
import com.zalrebex.bipmeapp.screens.stikers.StickerSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StickerMarketActivityTest {

	private static StickerMarketActivity market(int state) {
		// The state is written before the build, so the activity finds it while it is created.
		MainZangiActivity.getArguments().putInt("com.zalrebex.bipmeapp.STICKERS_SCREEN_STATE", state);
		StickerMarketActivity market = Robolectric.buildActivity(StickerMarketActivity.class).setup().get();
		// Draining the main looper lets pending fragment transactions run before shown() looks at
		// the container.
		shadowOf(Looper.getMainLooper()).idle();
		return market;
	}

	private static Fragment shown(StickerMarketActivity market) {
		return market.getSupportFragmentManager().findFragmentById(R.id.sticker_market_activity_layout);
	}

	@Test
	public void eachStateShowsItsScreenAndTitle() {
		// Each row is {state, expected fragment class, title resource}; states 0 and 3 both lead
		// to the bucket screen with the same title.
		Object[][] states = {{0, StickerBucketFragment.class, R.string.sticker_pac}, {3, StickerBucketFragment.class, R.string.sticker_pac},
				{4, FreeStickersFragment.class, R.string.get_free_title}, {2, StickerSettingsFragment.class, R.string.title_stickers_settings},
				{5, ContactPickerFragment.class, R.string.select_contact}};
		for (Object[] state : states) {
			StickerMarketActivity market = market((Integer) state[0]);
			assertEquals(state[1], shown(market).getClass());
			assertEquals(market.getString((Integer) state[2]), market.getSupportActionBar().getTitle().toString());
			assertTrue(market.getSupportActionBar().isShowing());
		}
		// State 1 is checked on its own because its list screen hides the action bar, so there is
		// no title to compare.
		StickerMarketActivity list = market(1);
		assertEquals(StickerListFragment.class, shown(list).getClass());
		assertFalse(list.getSupportActionBar().isShowing());
	}

	@Test
	public void upLeavesAsTheStateSaysAndAnUnknownStateShowsNothing() {
		// Up finishes the activity for these states; state 1 and the unknown state 9 are checked
		// below to stay open.
		int[] leaving = {0, 2, 3, 4, 5};
		for (int state : leaving) {
			StickerMarketActivity market = market(state);
			market.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
			assertTrue("state " + state, market.isFinishing());
		}
		StickerMarketActivity list = market(1);
		list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertFalse(list.isFinishing());
		// 9 matches no known state, so no fragment is added to the container.
		StickerMarketActivity unknown = market(9);
		assertNull(shown(unknown));
		unknown.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertFalse(unknown.isFinishing());
	}
}
