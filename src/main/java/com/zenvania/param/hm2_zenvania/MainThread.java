/*
 * Runs the drawing loop: while running, it locks the surface canvas, renders one frame for
 * Assets.state and posts it. render is a state machine: Start loads and scales every bitmap and
 * sound, SplashScreen shows the title for 5 s, Egg animates for 10 s and then hatches, Happy lasts
 * until timeWhenHungry, Hungry lasts until the creature is fed, and Eating returns to Happy after
 * 5 s. Taps come from another thread through setXY under a shared lock and are consumed once, at
 * the end of each frame. Toasts and activity launches are posted to a Handler instead of running
 * on this thread.
 */
package com.zenvania.param.hm2_zenvania;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.widget.Toast;

public class MainThread extends Thread {
    private SurfaceHolder holder;
    /**
     * Checked once per loop pass; setting it false ends run after the frame in progress.
     */
    private boolean isRunning = false;
    Context context;
    /**
     * Static, so it is shared by every MainThread instance.
     */
    private final static Object lock = new Object();
    int touchx, touchy;
    boolean touched;
    Paint paint;
    /**
     * Time of the previous animated frame; the gap to the current frame is added to imageTime.
     */
    float animateTimer;
    /**
     * Absolute time until which the pressed food image is drawn; each tap sets it to now plus 0.5
     * s.
     */
    float foodButtonPressedTimer;
    private Handler handler;
    /**
     * Seconds gathered since the last frame flip; imageFrame is always 0 or 1.
     */
    float imageTime = 0f;
    int imageFrame = 0;

    public MainThread(SurfaceHolder surfaceHolder, Context context) {
        this.holder = surfaceHolder;
        this.context = context;
        // The Handler is bound to the Looper of the thread that constructs this object, not to
        // this drawing thread.
        this.handler = new Handler();

        touched = false;
        foodButtonPressedTimer = 0.0f;

        imageTime = 0.0f;
    }

    public void setRunning(boolean run) {
        this.isRunning = run;
    }

    /**
     * Keeps only the latest tap; several taps between two frames collapse into the last one.
     */
    public void setXY(int x, int y) {
        synchronized (lock) {
            touchx = x;
            touchy = y;
            touched = true;
        }
    }

    @Override
    public void run() {
        Canvas c;
        while (this.isRunning) {
            // lockCanvas returns null while the surface is unavailable; the loop then skips
            // drawing and tries again.
            c = holder.lockCanvas();
            if (c != null) {
                render(c);
                holder.unlockCanvasAndPost(c);
            }
        }
    }

    /**
     * Decodes all images, scales them from the canvas size and rebuilds the sound pool; it must
     * run before any drawing state, since the other cases use these bitmaps and sound ids.
     */
    private void loadData(Canvas c) {
        paint = new Paint();
        Assets.bmp_egg = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.egga);
        Assets.bmp_happy  = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.walka);
        Assets.bmp_hungry = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.walkahungry);
        Assets.bmp_eating = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.eata);
        Assets.bmp_egg1 = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.eggb);
        Assets.bmp_happy1  = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.walkb);
        Assets.bmp_hungry1 = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.walkbhungry);
        Assets.bmp_eating1 = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.eatb);
        Assets.bmp_Prefs = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.option);

        // All eight creature frames take the egg's size. For example, a 1080-wide canvas and a
        // 400x500 egg give width 540, ratio 1.35 and height 675.
        int scaledWidth = (int)(c.getWidth() * 0.5f);
        float ratio = (float) scaledWidth / Assets.bmp_egg.getWidth();
        int scaledHeight= (int)(Assets.bmp_egg.getHeight() * ratio);

        Assets.bmp_egg = Bitmap.createScaledBitmap(Assets.bmp_egg, scaledWidth, scaledHeight, false);
        Assets.bmp_happy = Bitmap.createScaledBitmap(Assets.bmp_happy, scaledWidth, scaledHeight, false);
        Assets.bmp_hungry = Bitmap.createScaledBitmap(Assets.bmp_hungry, scaledWidth, scaledHeight, false);
        Assets.bmp_eating = Bitmap.createScaledBitmap(Assets.bmp_eating, scaledWidth, scaledHeight, false);

        Assets.bmp_egg1 = Bitmap.createScaledBitmap(Assets.bmp_egg1, scaledWidth, scaledHeight, false);
        Assets.bmp_happy1 = Bitmap.createScaledBitmap(Assets.bmp_happy1, scaledWidth, scaledHeight, false);
        Assets.bmp_hungry1 = Bitmap.createScaledBitmap(Assets.bmp_hungry1, scaledWidth, scaledHeight, false);
        Assets.bmp_eating1 = Bitmap.createScaledBitmap(Assets.bmp_eating1, scaledWidth, scaledHeight, false);

        Assets.bmp_food = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.food);
        Assets.bmp_food_pressed = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.food_pressed);
        // The food buttons are square at 33 percent of canvas width, so 356 px on a 1080-wide
        // canvas.
        scaledWidth = (int)(c.getWidth() * 0.33f);
        Assets.bmp_food = Bitmap.createScaledBitmap(Assets.bmp_food, scaledWidth, scaledWidth, false);
        Assets.bmp_food_pressed = Bitmap.createScaledBitmap(Assets.bmp_food_pressed, scaledWidth, scaledWidth, false);

        // The options icon is square at 21 percent of width, so 226 px on a 1080-wide canvas.
        scaledWidth = (int)(c.getWidth() * 0.21f);
        Assets.bmp_Prefs = Bitmap.createScaledBitmap(Assets.bmp_Prefs, scaledWidth, scaledWidth, false);

        // Sounds are loaded once per fresh start, like the bitmaps.
        if (Assets.soundPool != null) {
            // Any earlier pool is released before a new one replaces it.
            Assets.soundPool.release();
        }
        // Up to four sounds can play at the same time on the music stream.
        Assets.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        Assets.sound_egg = Assets.soundPool.load(this.context, R.raw.egg_sound, 1);
        Assets.sound_happy = Assets.soundPool.load(this.context, R.raw.happy_sound, 1);
        Assets.sound_hungry = Assets.soundPool.load(this.context, R.raw.hungry_sound, 1);
        Assets.sound_eating = Assets.soundPool.load(this.context, R.raw.eating_sound, 1);
    }

    private void loadBackground(Canvas c, int bg) {
        Assets.bmp_background = BitmapFactory.decodeResource(this.context.getResources(), bg);
        // Stretched to the exact canvas size, so the image's aspect ratio is not kept.
        Assets.bmp_background = Bitmap.createScaledBitmap(Assets.bmp_background, c.getWidth(), c.getHeight(), false);
    }

    private void render(Canvas c) {
        switch(Assets.state) {
            case Start:
                // If Start is reached with startingFresh false, the frame draws nothing and the
                // state stays Start.
                if (Assets.startingFresh) {
                    Assets.state = Assets.GameState.SplashScreen;
                    Assets.startingFresh = false;
                    // The splash timer starts before loading, so loading time counts toward the
                    // 5-second splash.
                    Assets.gameTimer = System.nanoTime() / 1000000000.0f;
                    loadData(c);
                    loadBackground(c, R.drawable.title);
                    // Taken after loading, so the first animated frame does not count the loading
                    // time as elapsed.
                    animateTimer = System.nanoTime() / 1000000000.0f;
                }
                break;

            case SplashScreen:
                c.drawBitmap(Assets.bmp_background, 0, 0, null);
                float curTime = System.nanoTime() / 1000000000.0f;
                if (curTime - Assets.gameTimer >= 5.0f) {
                    loadBackground(c, R.drawable.background);
                    // The saved hatched flag decides the next stage; only the egg needs a fresh
                    // gameTimer, for its 10-second phase.
                    if (!Assets.creatureBorn) {
                        Assets.state = Assets.GameState.Egg;
                        Assets.gameTimer = System.nanoTime() / 1000000000.0f;
                        break;
                    } else {
                        Assets.state = Assets.GameState.Happy;
                    }
                }
                break;

            case Egg:
                // The looping music starts once and plays on; it is made again only after a release
                // (a ringing call or a finish).
                if (Assets.mp == null) {
                    playAudio(R.raw.background_sound);
                }

                c.drawBitmap(Assets.bmp_background, 0, 0, null);

                curTime = System.nanoTime() / 1000000000.0f;
                float elapsedTime = curTime - animateTimer;
                animateTimer = curTime;
                imageTime = imageTime + elapsedTime;
                // Frames alternate 0, 1, 0 about every 0.25 s; resetting to zero drops the
                // overshoot, so each frame lasts at least 0.25 s. Each flip plays the sound once.
                if (imageTime >= 0.25f) {
                    // Left and right volume 1, priority 1, no loop and normal rate; the hungry
                    // sound uses rate 0.5, half speed.
                    Assets.soundPool.play(Assets.sound_egg,1,1,1,0,1);
                    imageFrame = (imageFrame + 1) % 2;
                    imageTime = 0.0f;
                }

                // Integer division happens before the float conversion; a 1080x1920 canvas and a
                // 540x675 bitmap give x 270 and y 623.
                float x = (c.getWidth() / 2 - Assets.bmp_egg.getWidth() / 2);
                float y = (c.getHeight() / 2 - Assets.bmp_egg.getHeight() / 2);
                if (imageFrame == 0) {
                    c.drawBitmap(Assets.bmp_egg, x, y, null);
                } else if (imageFrame == 1) {
                    c.drawBitmap(Assets.bmp_egg1, x, y, null);
                }
                // Both offsets come from the canvas width; OptionsTouched uses the same position
                // for its hit test.
                c.drawBitmap(Assets.bmp_Prefs, c.getWidth() * 0.02f, c.getWidth() * 0.04f, null);

                curTime = System.nanoTime() / 1000000000.0f;
                // The creature hatches 10 s into the egg phase, and hunger is due 20 s after that.
                if (curTime - Assets.gameTimer >= 10.0f) {
                    //Mickey Mouse is born!
                    Assets.state = Assets.GameState.Happy;
                    Assets.creatureBorn = true;
                    Assets.timeWhenHungry = System.nanoTime() / 1000000000.0f + 20.0f;
                }
                break;

            case Happy:
                c.drawBitmap(Assets.bmp_background, 0, 0, null);
                curTime = System.nanoTime() / 1000000000.0f;
                elapsedTime = curTime - animateTimer;
                animateTimer = curTime;
                imageTime = imageTime + elapsedTime;
                if (imageTime >= 0.25f) {
                    Assets.soundPool.play(Assets.sound_happy, 1f, 1f, 1, 0, 1.0f);
                    imageFrame = (imageFrame + 1) % 2;
                    imageTime = 0.0f;
                }

                x = (c.getWidth() / 2 - Assets.bmp_happy.getWidth() / 2);
                y = (c.getHeight() / 2 - Assets.bmp_happy.getHeight() / 2);

                if (imageFrame == 0) {
                    c.drawBitmap(Assets.bmp_happy, x, y, null);
                } else if (imageFrame == 1) {
                    c.drawBitmap(Assets.bmp_happy1, x, y, null);
                }
                curTime = System.nanoTime() / 1000000000.0f;
                // The pressed food image shows for 0.5 s after any tap.
                if (foodButtonPressedTimer > curTime) {
                    c.drawBitmap(Assets.bmp_food_pressed, c.getWidth() * 0.66f, 0.0f, null);
                } else {
                    c.drawBitmap(Assets.bmp_food, c.getWidth() * 0.66f, 0.0f, null);
                }
                c.drawBitmap(Assets.bmp_Prefs, c.getWidth() * 0.02f, c.getWidth() * 0.04f, null);

                curTime = System.nanoTime() / 1000000000.0f;
                // Hungry has no timed exit; only a food tap leaves it.
                if (curTime >= Assets.timeWhenHungry) {
                    Assets.state = Assets.GameState.Hungry;
                }
                break;

            case Hungry:
                c.drawBitmap(Assets.bmp_background, 0, 0, null);
                curTime = System.nanoTime() / 1000000000.0f;
                elapsedTime = curTime - animateTimer;
                animateTimer = curTime;
                imageTime = imageTime + elapsedTime;
                if (imageTime >= 0.25f) {
                    Assets.soundPool.play(Assets.sound_hungry, 1f, 1f, 1, 0, 0.5f);
                    imageFrame = (imageFrame + 1) % 2;
                    imageTime = 0.0f;
                }

                x = (c.getWidth() / 2 - Assets.bmp_hungry.getWidth() / 2);
                y = (c.getHeight() / 2 - Assets.bmp_hungry.getHeight() / 2);
                if (imageFrame == 0) {
                    c.drawBitmap(Assets.bmp_hungry, x, y, null);
                } else if (imageFrame == 1) {
                    c.drawBitmap(Assets.bmp_hungry1, x, y, null);
                }
                curTime = System.nanoTime() / 1000000000.0f;
                if (foodButtonPressedTimer > curTime) {
                    c.drawBitmap(Assets.bmp_food_pressed, c.getWidth() * 0.66f, 0.0f, null);
                } else {
                    c.drawBitmap(Assets.bmp_food, c.getWidth() * 0.66f, 0.0f, null);
                }
                c.drawBitmap(Assets.bmp_Prefs, c.getWidth() * 0.02f, c.getWidth() * 0.04f, null);
                break;

            case Eating:
                c.drawBitmap(Assets.bmp_background, 0, 0, null);
                curTime = System.nanoTime() / 1000000000.0f;
                elapsedTime = curTime - animateTimer;
                animateTimer = curTime;
                imageTime = imageTime + elapsedTime;
                if (imageTime >= 0.25f) {
                    Assets.soundPool.play(Assets.sound_eating, 1, 1, 1, 0, 1.0f);
                    imageFrame = (imageFrame + 1) % 2;
                    imageTime = 0.0f;
                }

                x = (c.getWidth() / 2 - Assets.bmp_eating.getWidth() / 2);
                y = (c.getHeight() / 2 - Assets.bmp_eating.getHeight() / 2);
                if (imageFrame == 0) {
                    c.drawBitmap(Assets.bmp_eating, x, y, null);
                } else if (imageFrame == 1) {
                    c.drawBitmap(Assets.bmp_eating1, x, y, null);
                }
                curTime = System.nanoTime() / 1000000000.0f;
                // During Eating the food button appears only while it is shown as pressed.
                if (foodButtonPressedTimer > curTime) {
                    c.drawBitmap(Assets.bmp_food_pressed, c.getWidth() * 0.66f, 0.0f, null);
                }
                c.drawBitmap(Assets.bmp_Prefs, c.getWidth() * 0.02f, c.getWidth() * 0.04f, null);

                curTime = System.nanoTime() / 1000000000.0f;
                // gameTimer was set by the food tap, so Eating lasts 5 s from that tap.
                if (curTime - Assets.gameTimer >= 5.0f) {
                    Assets.state = Assets.GameState.Happy;
                }
                break;
        }

        // Touches are handled after drawing, so a state change shows on the next frame. The tap
        // is taken under the lock, so its flag and coordinates come from the same setXY.
        boolean tapped;
        int tapx, tapy;
        synchronized (lock) {
            tapped = touched;
            touched = false;
            tapx = touchx;
            tapy = touchy;
        }
        if (tapped) {
            // Set for any tap, even one outside the food button.
            foodButtonPressedTimer = System.nanoTime() / 1000000000.0f + 0.5f;

            if (FoodTouched(c, tapx, tapy)) {

                // Feeding resets hunger to 20 s from now when hunger is due within the next 120 s.
                // For example, at now 100 with hunger at 115, 115 < 220, so hunger moves to 120.
                if(Assets.timeWhenHungry < (System.nanoTime() / 1000000000.0f) + 120.0f) {
                    Assets.timeWhenHungry = System.nanoTime() / 1000000000.0f + 20.0f;
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Over Food", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // Reached on either branch, so any accepted food tap starts the Eating phase.
                Assets.state = Assets.GameState.Eating;
                Assets.gameTimer = System.nanoTime() / 1000000000.0f;
            }

            // Checked in every state, unlike the food button.
            if(OptionsTouched(c, tapx, tapy)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the Handler's thread rather than the drawing thread.
                        context.startActivity(new Intent(context, PrefsActivity.class));
                    }
                });
            }
        }
    }

    /**
     * Replaces any current player with a new looping one for the resource, but only when the music
     * preference is on (it defaults to on); otherwise Assets.mp is left as it was.
     */
    public void playAudio(int resid) {
        boolean music = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("prefs_music_enabled", true);

        if(music) {
            if (Assets.mp != null) {
                Assets.mp.release();
                Assets.mp = null;
            }

            Assets.mp = MediaPlayer.create(context, resid);
            // Errors from starting are printed and ignored, and the player stays assigned.
            try {
                Assets.mp.start();
                Assets.mp.setLooping(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Circular hit test around the centre of the options icon, with a radius of half its width. On
     * a 1080-wide canvas with a 226 px icon the centre is (134.6, 156.2) and the radius is 113.
     */
    private boolean OptionsTouched(Canvas c, int touchx, int touchy) {
        boolean b = false;
        float px = c.getWidth() * 0.02f + Assets.bmp_Prefs.getWidth() / 2;
        float py = c.getWidth() * 0.04f + Assets.bmp_Prefs.getHeight() / 2;
        float d = (float) Math.sqrt((touchx - px) * (touchx - px) + (touchy - py) * (touchy - py));
        if (d <= Assets.bmp_Prefs.getWidth() / 2) {
            b = true;
        }
        return b;
    }

    /**
     * Only Happy and Hungry accept food; in every other state the result is false. On a 1080-wide
     * canvas with a 356 px button the centre is (890.8, 178), so a tap at (900, 200) lies about
     * 23.9 away and hits.
     */
    public boolean FoodTouched(Canvas c, int touchx, int touchy) {
        boolean b = false;
        float px = c.getWidth() * 0.66f + Assets.bmp_food.getWidth() / 2;
        float py = 0f + Assets.bmp_food.getHeight() / 2;
        if (Assets.state == Assets.GameState.Happy || Assets.state == Assets.GameState.Hungry) {
            float d = (float) Math.sqrt((touchx - px) * (touchx - px) + (touchy - py) * (touchy - py));
            if (d <= Assets.bmp_food.getWidth() / 2) {
                b = true;
            }
        }
        return b;
    }
}
