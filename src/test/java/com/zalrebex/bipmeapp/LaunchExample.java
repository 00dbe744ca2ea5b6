package com.zalrebex.bipmeapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.core.util.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.ServiceServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start example: Robolectric creates the manifest's Application, then this starts the
 * activity that the launcher would (MAIN/LAUNCHER), follows it to the screen it opens, prints the
 * texts that screen shows and writes it to target/launch.png. The app's service is the stand-in
 * standin.ServiceServer, started first and stopped at the end. Run: mvn -B test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {

	@Test
	public void launch() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// The app's service is its stand-in on this machine, for what the app asks of it at start.
		ServiceServer server = new ServiceServer();
		AppComponents.getInstance().getConfigurationService().putString(AppConstants.serviceHostKey, server.getHost(), true);
		try {
			launch(app);
		} finally {
			server.stop();
		}
	}

	private static void launch(android.content.Context app) throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();
		// A launcher screen that hands over to another (and finishes) is followed to it.
		for (Intent next = shadowOf(activity).getNextStartedActivity(); activity.isFinishing() && next != null;
				next = shadowOf(activity).getNextStartedActivity()) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("Application: " + app.getClass().getName() + ", first screen: " + activity.getClass().getName());
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/launch.png");
	}

	private static void print(View view) {
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  shows: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
