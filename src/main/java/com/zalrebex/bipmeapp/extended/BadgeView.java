/*
 * Builds a small white-on-red rounded count label that starts hidden. When the tab's custom view
 * is a ViewGroup, the label is added to its top-end corner. show makes it visible and chains two
 * animations; hide stops the animation and hides it again.
 */
package com.zalrebex.bipmeapp.extended;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TabLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A count bubble on a tab of a TabLayout, hidden until shown. */
public class BadgeView extends TextView {

	public BadgeView(Context context, TabLayout tabs, int tabIndex) {
		super(context);
		setTextColor(Color.WHITE);
		setTextSize(11);
		setGravity(Gravity.CENTER);
		setPadding(12, 2, 12, 2);
		GradientDrawable bubble = new GradientDrawable();
		bubble.setColor(Color.RED);
		bubble.setCornerRadius(40);
		setBackground(bubble);
		setVisibility(View.GONE);
		// tabIndex must name an existing tab. When the tab has no custom view, or that view is not
		// a ViewGroup, the badge is built but never attached.
		View tab = tabs.getTabAt(tabIndex).getCustomView();
		if (tab instanceof ViewGroup) {
			// The TOP|END gravity only takes effect when the custom view is a FrameLayout.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.END);
			((ViewGroup) tab).addView(this, params);
		}
	}

	/** Shows the bubble with the first animation, then the second. */
	public void show(Animation first, final Animation then) {
		setVisibility(View.VISIBLE);
		// Replaces any listener already set on first, so the second animation starts only after
		// first ends.
		first.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startAnimation(then);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		startAnimation(first);
	}

	public void hide() {
		// Stops a running animation, including a chained second one, so it does not keep drawing
		// the badge after it is hidden.
		clearAnimation();
		setVisibility(View.GONE);
	}
}
