package com.zalrebex.bipmeapp.utils;

import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.EditText;
import android.widget.TextView;

/** Set-up of text fields and texts. */
public final class InputUtils {

	private InputUtils() {
	}

	/** A message field: several lines, sentences capitalized, the send action on the keyboard. */
	public static void setupEditText(EditText input) {
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		input.setMaxLines(5);
	}

	/** Links in the text can be tapped. */
	public static void setupTextView(TextView text) {
		Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/** The text's HTML marks (bold, links) are applied. */
	public static void formatTextView(TextView text) {
		text.setText(Html.fromHtml(text.getText().toString()));
	}
}
