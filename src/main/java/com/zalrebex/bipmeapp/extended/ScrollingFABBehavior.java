package com.zalrebex.bipmeapp.extended;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/** Hides the floating button while the content scrolls down and shows it when it scrolls up. */
public class ScrollingFABBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

	public ScrollingFABBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the button at once (after the given delay in ms, when one is given). */
	public static void showButton(final FloatingActionButton button, int delay) {
		if (button == null) {
			return;
		}
		if (delay > 0) {
			button.postDelayed(new Runnable() {
				@Override
				public void run() {
					button.show();
				}
			}, delay);
		} else {
			button.show();
		}
	}

	@Override
	public boolean onStartNestedScroll(CoordinatorLayout parent, FloatingActionButton child, View directTarget, View target, int axes, int type) {
		return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
	}

	@Override
	public void onNestedScroll(CoordinatorLayout parent, FloatingActionButton child, View target, int dxConsumed, int dyConsumed,
			int dxUnconsumed, int dyUnconsumed, int type) {
		if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
			child.hide();
		} else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
			child.show();
		}
	}
}
