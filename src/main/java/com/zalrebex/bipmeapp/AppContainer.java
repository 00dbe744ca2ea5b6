package com.zalrebex.bipmeapp;

import android.content.Context;

import com.zalrebex.zangi.AppComponents;

/** The app's name for the one service locator; it adds nothing to AppComponents. */
public class AppContainer extends AppComponents {

	public AppContainer(Context context) {
		super(context);
	}

	public static AppContainer getInstance() {
		return (AppContainer) AppComponents.getInstance();
	}
}
