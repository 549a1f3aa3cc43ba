/*
 * Process-wide static state shared by the activity, the drawing thread and the hunger service: the
 * current game state, the scaled bitmaps, the sound ids and music player, and timers in seconds
 * taken from System.nanoTime.
 */
package com.zenvania.param.hm2_zenvania;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class Assets {
    /**
     * Flow: Start, then SplashScreen, then Egg or Happy; Happy becomes Hungry when hunger is due;
     * a food tap in Happy or Hungry gives Eating, which returns to Happy.
     */
    enum GameState {
        Start,
        SplashScreen,
        Egg,
        Happy,
        Hungry,
        Eating
    };
    public static GameState state;
    static Bitmap bmp_egg;
    static Bitmap bmp_eating;
    static Bitmap bmp_happy;
    static Bitmap bmp_hungry;
    static Bitmap bmp_egg1;
    static Bitmap bmp_eating1;
    static Bitmap bmp_happy1;
    static Bitmap bmp_hungry1;
    static Bitmap bmp_background;
    static Bitmap bmp_food;
    static Bitmap bmp_food_pressed;
    static Bitmap bmp_Prefs, bmp_options;
    static SoundPool soundPool;
    static int  sound_egg, sound_hungry,sound_eating,sound_happy;

    static MediaPlayer mp;

    static float gameTimer;
    /**
     * Absolute seconds on the System.nanoTime scale, read by both the drawing thread and the
     * service.
     */
    public static float timeWhenHungry;

    public static boolean creatureBorn;
    public static boolean startingFresh;

    /**
     * Volatile because the service worker thread writes it and a later service instance reads it.
     */
    public static volatile boolean serviceIsProcessing = false;
}
