/*
 * Builds alert dialogs from title, message and button resources, shows them and records each one
 * in a static list. In that list, show() appends after showing, dismissCurrentDialog pops and
 * dismisses the newest entry, and dismissAll dismisses every entry and empties it. A dialog closed
 * by its own buttons stays listed until one of those two calls.
 */
package com.zalrebex.bipmeapp.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** The app's dialogs: built alike, and all of them closed when a screen goes. */
public final class DialogUtils {

	/**
	 * Dialogs in the order they were shown. It is changed only inside synchronized static methods,
	 * so under the class lock.
	 */
	private static final List<AlertDialog> shown = new ArrayList<AlertDialog>();

	private DialogUtils() {
	}

	public static AlertDialog.Builder createBuilder(Context context) {
		return new AlertDialog.Builder(context);
	}

	public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
		return createBuilder(context);
	}

	public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
		return createBuilder(context);
	}

	/** Keeps the shown dialog, so that dismissAll and dismissCurrentDialog close it. */
	public static synchronized void styleDialog(AlertDialog dialog) {
		shown.add(dialog);
	}

	public static void applyStyle(AlertDialog dialog) {
		styleDialog(dialog);
	}

	/**
	 * Cancelability is set before create. The dialog is recorded only after show() returns, so a
	 * dialog whose show throws is never kept.
	 */
	private static AlertDialog show(AlertDialog.Builder builder, boolean cancelable) {
		AlertDialog dialog = builder.setCancelable(cancelable).create();
		dialog.show();
		styleDialog(dialog);
		return dialog;
	}

	public static void showMessageDialog(Context context, int title, int message, int negativeButton, int positiveButton,
			DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive, boolean cancelable) {
		show(createBuilder(context).setTitle(title).setMessage(message).setNegativeButton(negativeButton, negative)
				.setPositiveButton(positiveButton, positive), cancelable);
	}

	public static void showConfirmDialog(Context context, int title, int message, int positiveButton, int negativeButton,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative, boolean cancelable) {
		// Only the parameter order differs. Positive and negative buttons and listeners keep their
		// roles, so both entry points build the same dialog.
		showMessageDialog(context, title, message, negativeButton, positiveButton, negative, positive, cancelable);
	}

	public static void showChoiceDialog(Context context, int title, int message, int positiveButton, int neutralButton,
			int negativeButton, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener neutral,
			DialogInterface.OnClickListener negative, boolean cancelable) {
		show(createBuilder(context).setTitle(title).setMessage(message).setPositiveButton(positiveButton, positive)
				.setNeutralButton(neutralButton, neutral).setNegativeButton(negativeButton, negative), cancelable);
	}

	public static void showCustomViewDialog(Context context, int title, String message, View content, boolean cancelable) {
		show(createBuilder(context).setTitle(title).setMessage(message).setView(content), cancelable);
	}

	/** Closes the dialog shown last. */
	public static synchronized void dismissCurrentDialog() {
		if (!shown.isEmpty()) {
			// Taking the last entry closes dialogs from newest to oldest over repeated calls; an
			// empty list does nothing.
			shown.remove(shown.size() - 1).dismiss();
		}
	}

	public static synchronized void dismissAll() {
		// Every recorded dialog is dismissed first, then the list is cleared, so a later call does
		// not dismiss them again.
		for (AlertDialog dialog : shown) {
			dialog.dismiss();
		}
		shown.clear();
	}
}
