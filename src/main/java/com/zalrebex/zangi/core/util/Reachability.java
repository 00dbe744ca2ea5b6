/*
 * Reports how the phone reaches the network at the moment of the call as one of three int codes,
 * asking the system's ConnectivityManager for the active network on every call; the one shared
 * instance keeps no state.
 */
package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.ZangiApplication;

/** How the phone reaches the network now, as the engine is told of it. */
public final class Reachability {

	public static final int NOT_REACHABLE = 0;
	public static final int REACHABLE_VIA_WIFI = 1;
	public static final int REACHABLE_VIA_MOBILE = 2;

	private static final Reachability INSTANCE = new Reachability();

	private Reachability() {
	}

	public static Reachability getInstance() {
		return INSTANCE;
	}

	public int getReachabilityStatus() {
		NetworkInfo info = ((ConnectivityManager) ZangiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NOT_REACHABLE;
		}
		// Any connected network that is not Wi-Fi, Ethernet included, counts as
		// REACHABLE_VIA_MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? REACHABLE_VIA_WIFI : REACHABLE_VIA_MOBILE;
	}
}
