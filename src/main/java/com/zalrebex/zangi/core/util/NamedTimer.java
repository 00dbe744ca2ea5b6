package com.zalrebex.zangi.core.util;

import java.util.Timer;

/** A Timer whose thread carries the given name, as a daemon so that it never holds the process. */
public class NamedTimer extends Timer {

	public NamedTimer(String threadName) {
		super(threadName, true);
	}
}
