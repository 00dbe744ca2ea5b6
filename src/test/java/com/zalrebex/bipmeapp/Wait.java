package com.zalrebex.bipmeapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Waiting, in the tests, for what the app does in the background. */
public final class Wait {

	private Wait() {
	}

	/** Runs the main thread's work until the condition holds (about five seconds at most), then asserts it. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(condition.call());
	}
}
