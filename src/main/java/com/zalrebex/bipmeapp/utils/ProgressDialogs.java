/*
 * Keeps at most one progress dialog. show dismisses the current one before showing and storing a
 * new one, and dismiss closes it and forgets it.
 */
package com.zalrebex.bipmeapp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/** The one progress dialog shown over the app at a time. */
public final class ProgressDialogs {

	private static ProgressDialog dialog;

	private ProgressDialogs() {
	}

	public static void show(Context context, String title, String message, boolean indeterminate) {
		show(context, title, message, indeterminate, false, null);
	}

	public static synchronized void show(Context context, String title, String message, boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		// Dismissing first makes a second show replace the earlier dialog instead of stacking a
		// new one over it.
		dismiss();
		dialog = ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener);
	}

	public static synchronized void dismiss() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Cleared even when the dialog had already stopped showing, so the next dismiss does
			// nothing.
			dialog = null;
		}
	}
}
