/*
 * Each round sleeps 50 ms, idles the main looper, then compares the shared state with what it last
 * printed: Assets.state, the next started activity, the latest toast text and Assets.mp. Taps fire
 * in list order, each in the first round at or after its second, so a tap lands up to one round
 * late. After the loop the activity is paused before sound playbacks are counted, then stopped and
 * destroyed.
 */
package com.zenvania.param.hm2_zenvania;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: runs the app from MainActivity in real time with Robolectric as its host
 * and ScreenShadow as its screen, for -Dplay.seconds (20 by default), tapping the screen at
 * -Dplay.taps ("x,y@second;..."), and prints each game state with what its screen shows, and each
 * activity started and toast shown; at the end, how many sounds played and music players it saw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenShadow.class)
public class Play {

    @Test
    public void play() throws InterruptedException {
        // Gives every media source the shadow player opens a 2000 ms length and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        float seconds = Float.parseFloat(System.getProperty("play.seconds", "20"));
        // With no play.taps the split gives one empty entry; it has no @, so no tap fires, and any
        // entry without @ halts all taps after it.
        String[] taps = System.getProperty("play.taps", "").split(";");
        int nextTap = 0;
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Assets.GameState shown = null;
        String toast = null;
        MediaPlayer music = null;
        int players = 0;
        long begin = System.nanoTime();
        float at;
        // at is seconds since begin, so the loop runs until the play.seconds value has passed.
        while ((at = (System.nanoTime() - begin) / 1e9f) < seconds) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // E.g. "890,178@12" fires in the first round with at at least 12, then nextTap moves
            // to the next entry.
            if (nextTap < taps.length && taps[nextTap].contains("@")
                    && at >= Float.parseFloat(taps[nextTap].split("@")[1])) {
                String[] xy = taps[nextTap++].split("@")[0].split(",");
                System.out.printf("%5.1f s  tap at %s,%s%n", at, xy[0], xy[1]);
                app.get().v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                        Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
            }
            if (Assets.state != shown) {
                shown = Assets.state;
                // The pause lets the render thread post a frame in the new state before frame is
                // printed.
                Thread.sleep(100);
                System.out.printf("%5.1f s  %s, the screen shows:%n%s%n", at, shown, ScreenShadow.frame);
            }
            // getNextStartedActivity removes the intent it returns, so each start prints once.
            Intent started = shadowOf(app.get()).getNextStartedActivity();
            if (started != null) {
                System.out.printf("%5.1f s  started %s%n", at, started.getComponent().getShortClassName());
            }
            // Only a change of text prints, so a second toast with the same text as the last one
            // is not printed.
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                toast = ShadowToast.getTextOfLatestToast();
                System.out.printf("%5.1f s  toast \"%s\"%n", at, toast);
            }
            if (Assets.mp != music) {
                music = Assets.mp;
                // Only changes to a non-null player are counted; a change to null, as when the
                // music is released, adds nothing.
                players += music != null ? 1 : 0;
            }
        }
        app.pause();
        int sounds = 0;
        for (int sound : new int[] {R.raw.egg_sound, R.raw.happy_sound, R.raw.hungry_sound, R.raw.eating_sound}) {
            sounds += shadowOf(Assets.soundPool).getResourcePlaybacks(sound).size();
        }
        // at keeps the loop's last value, at least play.seconds.
        System.out.printf("%5.1f s  %d sounds played, %d music players seen%n", at, sounds, players);
        app.stop().destroy();
    }
}
