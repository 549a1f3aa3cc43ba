/*
 * Full-screen activity that hosts MainView and keeps whether the creature has hatched in default
 * shared preferences, reading it on create and writing it on each pause. On a pause that is not
 * finishing it starts GatorService to watch for hunger, and on resume it asks the service to
 * cancel any hunger notification before resuming the view. A call-state listener releases the
 * music and pauses the view while the phone rings, and resumes the view when a call goes offhook.
 * A fresh launch resets the shared state to Start so the drawing thread loads everything again.
 */
package com.zenvania.param.hm2_zenvania;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class MainActivity extends Activity {


    MainView v;
    /**
     * Static reference to the most recently created instance, set first thing in onCreate.
     */
    public static Activity fa;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fa = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                  WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A null bundle means a fresh launch rather than a recreation; a recreated activity keeps
        // the existing static game state and assets.
        if (savedInstanceState == null) {
            Assets.startingFresh = true;
            Assets.state = Assets.GameState.Start;
        } else {
            Assets.startingFresh = false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false, so a first run goes through the Egg stage.
        Assets.creatureBorn = prefs.getBoolean("creatureBorn", false);

        v = new MainView(this);
        setContentView(v);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
                .listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onPause() {
        // The music is released only when the activity is finishing; a plain pause leaves the
        // player as it is.
        if(this.isFinishing() && Assets.mp!=null) {
            Assets.mp.release();
            Assets.mp = null;
        }
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sprefs.edit();
        ed.putBoolean("creatureBorn", Assets.creatureBorn);
        // commit writes synchronously, so the hatched flag is on disk before the pause completes.
        ed.commit();

        // The service is started only when the app goes to the background, not when it closes, so
        // the hunger notification comes only while the app is away.
        if(!this.isFinishing()) {
            Intent intent = new Intent(this, GatorService.class);
            intent.setAction(GatorService.ACTION_START);
            startService(intent);
        }
        super.onPause();
        v.pause();
    }

    @Override
    protected void onResume() {
        Intent intent = new Intent(this, GatorService.class);
        intent.setAction(GatorService.ACTION_KILL_NOTIFY);
        // Clears the hunger notification every time the activity returns to the foreground.
        startService(intent);
        super.onResume();
        v.resume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        View decorview = getWindow().getDecorView();

        // Immersive sticky mode is reapplied whenever the window gains focus.
        if (hasFocus) {
            decorview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                              | View.SYSTEM_UI_FLAG_FULLSCREEN
                                              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing releases the music and pauses drawing; offhook resumes drawing; idle only
            // logs.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (Assets.mp != null) {
                    Assets.mp.release();
                    Assets.mp = null;
                }
                v.pause();
                Log.i("Phone", "Ringing");
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                Log.i("Phone", "Idle");
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                Log.i("Phone", "offhook");
                v.resume();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
}
