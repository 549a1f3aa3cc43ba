package com.zenvania.param.hm2_zenvania;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The game's screen: a SurfaceView drawn by a MainThread that runs between resume and pause, and
 * whose touches go to that thread.
 */
public class MainView extends SurfaceView {
    MainThread thread;

    public MainView(Context context) {
        super(context);
    }

    /**
     * Called on the main thread, so the new MainThread's Handler binds to it.
     */
    public void resume() {
        thread = new MainThread(getHolder(), getContext());
        thread.setRunning(true);
        thread.start();
    }

    /**
     * Stops the render thread and waits until it has ended.
     */
    public void pause() {
        thread.setRunning(false);
        boolean retry = true;
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            thread.setXY((int) event.getX(), (int) event.getY());
        }
        return true;
    }
}
