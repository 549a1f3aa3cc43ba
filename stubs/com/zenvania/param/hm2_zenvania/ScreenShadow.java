package com.zenvania.param.hm2_zenvania;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's screen, not part of the app. Robolectric's SurfaceView holder gives no
 * canvas, so this shadow's holder hands out a Canvas over a 1080x1920 Bitmap; a post keeps what the
 * frame drew, as Robolectric describes it, in frame and waits for the next frame of a 60 Hz display.
 */
@Implements(SurfaceView.class)
public class ScreenShadow extends ShadowSurfaceView {
    private static Bitmap screen;
    /** What the last posted frame drew: one line a bitmap, with its resource, size and place. */
    public static volatile String frame = "";

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            if (screen == null) {
                screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            }
            shadowOf(screen).setDescription("");
            return new Canvas(screen);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frame = shadowOf(screen).getDescription();
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Resetter
    public static void reset() {
        frame = "";
    }
}
