/*
 * Briefly turns the screen on over the lock screen, then closes itself after five seconds or at
 * the first touch, whichever comes first. sInstance points to the live instance between onCreate
 * and onDestroy and is null at other times.
 */
package com.zalrebex.bipmeapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import com.zalrebex.zangi.core.util.NamedTimer;

import java.util.TimerTask;

public class WakeUpActivity extends Activity {

    public static WakeUpActivity sInstance = null;
    public static String TAG = WakeUpActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sInstance = this;

        // Turn the screen on and show over the lock screen; touchable, so a touch closes it
        Window window = getWindow();
        window.addFlags(6848680);

        TimerTask closeTask = new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        };

        NamedTimer closeTimer = new NamedTimer("WakeUpActivity close timer");
        // The delay is 5 × 1000 = 5000 ms. finish is then called from the timer's own thread.
        closeTimer.schedule(closeTask, 5 * 1000);
    }

    @Override
    protected void onDestroy() {
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.finish();
        return super.onTouchEvent(event);
    }

}
