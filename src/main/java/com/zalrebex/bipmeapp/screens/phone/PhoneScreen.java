package com.zalrebex.bipmeapp.screens.phone;

/** The phone screens' shared state. */
public final class PhoneScreen {

	/** True while a call screen is up, when other screens show no dialogs. */
	public static volatile boolean suppressDialogs;

	private PhoneScreen() {
	}
}
