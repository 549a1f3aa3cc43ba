/*
 * Drives MainActivity under Robolectric and checks each game stage through the static fields of
 * Assets (state, gameTimer, timeWhenHungry, creatureBorn, mp, soundPool) and through
 * ScreenShadow.frame, the text of the last posted frame. The render thread runs in real time, so
 * the tests never wait out the game's clock: they move Assets.gameTimer back or set
 * Assets.timeWhenHungry to now, then poll with waitFor. The helpers build on one another: launch,
 * then launchPastSplash, hatch and launchHappy; tap needs a launched activity. setUp clears static
 * state a test may leave behind, and tearDown pauses any activity a test still holds.
 */
package com.zenvania.param.hm2_zenvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app, run from MainActivity with ScreenShadow as the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenShadow.class)
public class MainActivityTest {
    /**
     * Tests that pause the activity themselves set this to null so tearDown does not pause it a
     * second time.
     */
    ActivityController<MainActivity> app;

    @Before
    public void setUp() {
        // Gives every media source the shadow player opens a 2000 ms length and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Assets fields are static and outlive each test, so one test's music player or hatched
        // creature would otherwise carry into the next.
        Assets.mp = null;
        Assets.creatureBorn = false;
    }

    @After
    public void tearDown() {
        if (app != null) {
            app.pause();
        }
    }

    /**
     * Seconds from System.nanoTime, the scale the tests use when they read or set Assets.gameTimer
     * and Assets.timeWhenHungry; e.g. 3.5e9 ns gives 3.5.
     */
    static float now() {
        return System.nanoTime() / 1000000000.0f;
    }

    /** Runs the main looper until the condition holds, for at most 3 s. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 10 ms and then idles the main looper, so work posted to the main
        // thread, such as toasts and started activities, happens while the condition is polled.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that turns true during the last round
        // still passes; callers assert on the result.
        return condition.getAsBoolean();
    }

    static boolean frameShows(String drawable) throws InterruptedException {
        // Callers end the name with a space, as in "drawable/walka ", so it cannot match a longer
        // name such as drawable/walkahungry.
        return waitFor(() -> ScreenShadow.frame.contains(drawable));
    }

    void launch() {
        // setup takes the activity through create, start, postCreate, resume and visible.
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Launches and plays through the splash to the Egg, or to Happy when it was born before. */
    void launchPastSplash(Assets.GameState expected) throws InterruptedException {
        launch();
        // Waiting for SplashScreen first makes sure the splash has begun before its start time is
        // moved back.
        assertTrue(waitFor(() -> Assets.state == Assets.GameState.SplashScreen));
        Assets.gameTimer -= 5.0f;
        // expected is Egg for a new creature and Happy when creatureBorn is restored at launch.
        assertTrue(waitFor(() -> Assets.state == expected));
    }

    /** Moves the egg stage's start 10 s back and waits for the hatching. */
    static void hatch() throws InterruptedException {
        Assets.gameTimer -= 10.0f;
        // The hatching also sets creatureBorn and a hunger time 20 s ahead, as
        // eggHatchesAfterTenSecondsAndGetsHungryTwentyLater checks.
        assertTrue(waitFor(() -> Assets.state == Assets.GameState.Happy));
    }

    void launchHappy() throws InterruptedException {
        launchPastSplash(Assets.GameState.Egg);
        hatch();
    }

    /** Taps the game view and waits until the render thread has handled the tap. */
    void tap(float x, float y) throws InterruptedException {
        // MainView forwards only ACTION_DOWN events, passing x and y as ints to the thread's
        // setXY.
        app.get().v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Without this wait, an assertion made right after tap could run before the render
        // thread's next frame has seen the touch.
        assertTrue(waitFor(() -> !app.get().v.thread.touched));
    }

    @Test
    public void startShowsTheSplashFullScreenThenTheEgg() throws InterruptedException {
        launch();
        MainActivity activity = app.get();
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(frameShows("drawable/title "));
        assertEquals(Assets.GameState.SplashScreen, Assets.state);
        // Half a second in, the state must still be SplashScreen, which shows the splash does not
        // end early without waiting its full 5 s.
        Thread.sleep(500);
        assertEquals("the splash lasts 5 s", Assets.GameState.SplashScreen, Assets.state);
        Assets.gameTimer -= 5.0f;
        assertTrue(waitFor(() -> Assets.state == Assets.GameState.Egg));
    }

    @Test
    public void eggFlipsItsFramesWithMusicAndSound() throws InterruptedException {
        launchPastSplash(Assets.GameState.Egg);
        // Seeing egga, then eggb, then egga again shows the frames alternate rather than stopping
        // on one.
        assertTrue(frameShows("drawable/egga "));
        assertTrue(ScreenShadow.frame.contains("drawable/background "));
        assertTrue(ScreenShadow.frame.contains("drawable/option "));
        assertTrue(frameShows("drawable/eggb "));
        assertTrue(frameShows("drawable/egga "));
        assertTrue(waitFor(() -> Assets.mp != null && Assets.mp.isPlaying() && Assets.mp.isLooping()));
        MediaPlayer music = Assets.mp;
        Thread.sleep(100);
        // After 100 ms the same player is still in Assets.mp, so the thread does not replace a
        // player that is already playing.
        assertSame("the music plays on", music, Assets.mp);
        assertTrue(shadowOf(Assets.soundPool).wasResourcePlayed(R.raw.egg_sound));
        assertFalse(shadowOf(Assets.soundPool).wasResourcePlayed(R.raw.happy_sound));

        // With the music switched off, no new player is made.
        PreferenceManager.getDefaultSharedPreferences(app.get()).edit()
                .putBoolean("prefs_music_enabled", false).commit();
        Thread.sleep(100);
        Assets.mp = null;
        Thread.sleep(100);
        assertNull(Assets.mp);
        // Switching the music off leaves the game stage as it was.
        assertEquals(Assets.GameState.Egg, Assets.state);

        // Pausing first stops the render thread, so the sound count no longer grows while it is
        // read.
        app.pause();
        app = null;
        float eggSeconds = now() - Assets.gameTimer;
        int sounds = shadowOf(Assets.soundPool).getResourcePlaybacks(R.raw.egg_sound).size();
        // A flip at most every 0.25 s bounds the count; e.g. 2 s of egg allows 2 / 0.25 + 2 = 10
        // sounds, the 2 leaving room for the first flip and timing slack.
        assertTrue("one sound a frame flip, 0.25 s apart", sounds <= eggSeconds / 0.25f + 2);
    }

    @Test
    public void eggHatchesAfterTenSecondsAndGetsHungryTwentyLater() throws InterruptedException {
        launchPastSplash(Assets.GameState.Egg);
        // 200 ms into the egg stage nothing has hatched, and creatureBorn still holds the false
        // set in setUp.
        Thread.sleep(200);
        assertEquals(Assets.GameState.Egg, Assets.state);
        assertFalse(Assets.creatureBorn);
        hatch();
        assertTrue(Assets.creatureBorn);
        // The hunger time must be 20 s after the hatching, within 1 s.
        assertEquals(now() + 20.0f, Assets.timeWhenHungry, 1.0f);
    }

    @Test
    public void happyWalksUntilHungerTimeThenTurnsHungry() throws InterruptedException {
        launchHappy();
        assertTrue(frameShows("drawable/walka "));
        assertTrue(frameShows("drawable/walkb "));
        assertTrue(shadowOf(Assets.soundPool).wasResourcePlayed(R.raw.happy_sound));
        // A hunger time of now counts as reached at the render thread's next frame.
        Assets.timeWhenHungry = now();
        assertTrue(waitFor(() -> Assets.state == Assets.GameState.Hungry));
        assertTrue(frameShows("drawable/walkahungry "));
        assertTrue(frameShows("drawable/walkbhungry "));
        assertTrue(shadowOf(Assets.soundPool).wasResourcePlayed(R.raw.hungry_sound));
    }

    @Test
    public void foodTapFeedsOnlyOnTheButtonWhileHappyOrHungry() throws InterruptedException {
        launchPastSplash(Assets.GameState.Egg);
        // (890, 178) is the tap these tests use for the food button; in Egg it does not feed.
        tap(890, 178);
        assertEquals("no feeding in Egg", Assets.GameState.Egg, Assets.state);

        hatch();
        Assets.timeWhenHungry = now();
        assertTrue(waitFor(() -> Assets.state == Assets.GameState.Hungry));
        // (540, 1500) is off the button: the pressed image still appears, but the state stays
        // Hungry.
        tap(540, 1500);
        assertTrue(frameShows("drawable/food_pressed "));
        assertEquals("a tap off the button does not feed", Assets.GameState.Hungry, Assets.state);

        tap(890, 178);
        assertTrue(waitFor(() -> Assets.state == Assets.GameState.Eating));
        assertTrue(frameShows("drawable/eata "));
        assertTrue(frameShows("drawable/eatb "));
        assertTrue(shadowOf(Assets.soundPool).wasResourcePlayed(R.raw.eating_sound));
        // Feeding moves the hunger time to 20 s ahead.
        assertEquals(now() + 20.0f, Assets.timeWhenHungry, 1.0f);
        // Without a trailing space, "drawable/food" matches both food and food_pressed, so this
        // waits until neither is drawn.
        assertTrue("the pressed image goes after 0.5 s", waitFor(() -> !ScreenShadow.frame.contains("drawable/food")));

        float eatingSince = Assets.gameTimer;
        tap(890, 178);
        assertTrue(frameShows("drawable/food_pressed "));
        // An unchanged gameTimer shows that a tap during Eating does not restart the eating stage,
        // even though the pressed image shows.
        assertEquals("no feeding in Eating", eatingSince, Assets.gameTimer, 0.0f);

        // Eating lasts 5 s; moving its start back 5 s returns the creature to Happy.
        Assets.gameTimer -= 5.0f;
        assertTrue(waitFor(() -> Assets.state == Assets.GameState.Happy));

        // A hunger time over 120 s away stays, with a toast; the creature still eats.
        float later = now() + 200.0f;
        Assets.timeWhenHungry = later;
        tap(890, 178);
        assertTrue(waitFor(() -> "Over Food".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(Assets.GameState.Eating, Assets.state);
        // Exact equality shows the far hunger time was kept, not moved to 20 s ahead.
        assertEquals(later, Assets.timeWhenHungry, 0.0f);
    }

    @Test
    public void optionsTapOpensTheSettingsWithTheMusicSwitch() throws InterruptedException {
        launchPastSplash(Assets.GameState.Egg);
        // (134, 156) is the tap these tests use for the options button.
        tap(134, 156);
        assertTrue(waitFor(() -> shadowOf(app.get()).peekNextStartedActivity() != null));
        Intent started = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), started.getComponent().getClassName());

        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, started).setup().get();
        CheckBoxPreference music = (CheckBoxPreference) prefs.findPreference("prefs_music_enabled");
        // The music switch starts on; unchecking it writes false to the default shared preferences
        // under prefs_music_enabled.
        assertTrue(music.isChecked());
        music.setChecked(false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("prefs_music_enabled", true));
    }

    @Test
    public void bornCreatureIsRememberedByTheNextLaunch() throws InterruptedException {
        launchHappy();
        // Clearing creatureBorn after destroy means only what the game saved can bring the next
        // launch past the egg to Happy.
        app.pause().stop().destroy();
        app = null;
        Assets.creatureBorn = false;
        launchPastSplash(Assets.GameState.Happy);
    }

    @Test
    public void pauseArmsTheHungerNotificationAndResumeCancelsIt() throws InterruptedException {
        launch();
        MainActivity activity = app.get();
        // Launching first sends GatorService an ACTION_KILL_NOTIFY request.
        assertEquals(GatorService.ACTION_KILL_NOTIFY, shadowOf(activity).getNextStartedService().getAction());
        // A hunger time 1 s away keeps the service's wait short while still letting the test see
        // no notification before it.
        Assets.timeWhenHungry = now() + 1.0f;
        app.pause();
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(GatorService.ACTION_START, start.getAction());

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        GatorService service = Robolectric.buildService(GatorService.class, start).create().startCommand(0, 1).get();
        Thread.sleep(100);
        assertTrue("no notification before the hunger time", shadowOf(manager).getAllNotifications().isEmpty());
        assertTrue(waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1));
        // The notification is posted under id 1, and its content intent opens MainActivity.
        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("I want food to be happy :-(", shadowOf(n).getContentText().toString());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // An intent with any other action leaves the posted notification in place.
        service.onHandleIntent(new Intent("other"));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // Resuming sends a kill request; handling it removes the notification.
        app.resume();
        service.onHandleIntent(shadowOf(activity).getNextStartedService());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // A START while another waits returns at once.
        Assets.serviceIsProcessing = true;
        service.onHandleIntent(start);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void ringingReleasesMusicAndPausesTheGameUntilAnswered() throws InterruptedException {
        launchPastSplash(Assets.GameState.Egg);
        assertTrue(waitFor(() -> Assets.mp != null));
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing stops the render thread and releases the music, leaving Assets.mp null; the
        // asserts run right after setCallState.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(app.get().v.thread.isAlive());
        assertNull(Assets.mp);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // v.thread is read again after off-hook, and the thread it names is alive.
        assertTrue(app.get().v.thread.isAlive());
    }

    @Test
    public void focusReappliesTheImmersiveFlags() {
        launch();
        View decor = app.get().getWindow().getDecorView();
        // Clearing all flags first means the three checked below can only come back through the
        // focus handler.
        decor.setSystemUiVisibility(0);
        app.windowFocusChanged(true);
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only the three immersive bits are compared, so other flags on the decor view do not
        // matter.
        assertEquals(flags, decor.getSystemUiVisibility() & flags);
    }
}
