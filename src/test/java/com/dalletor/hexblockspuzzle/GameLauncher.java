package com.dalletor.hexblockspuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start: builds GameActivity with Robolectric as the launcher would and plays the host's part
 * (draws the splash once, gives the GL view its surface and steps frames) while the native
 * stand-in prints the game's log, marked [game]. Run with `mvn -q test -Dtest=GameLauncher`;
 * -Dlauncher.seconds sets how long it runs. Tests start the game through launch() and step it
 * through frame().
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    static ActivityController<GameActivity> controller;

    /** Starts the game as the launcher would and returns its activity, initialized and stepping **/
    public static GameActivity launch() throws InterruptedException {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        System.out.println("[launcher] application and activity created");
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Robolectric never calls onDraw: draw the splash once, as the screen would
        Bitmap screen = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        activity.splashView.draw(new Canvas(screen));
        System.out.println("[launcher] splash drawn");
        while (activity.mView == null) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        host().createSurface(dm.widthPixels, dm.heightPixels);
        System.out.println("[launcher] surface created at " + dm.widthPixels + "x" + dm.heightPixels);
        return activity;
    }

    /** The game's log from a mark taken with logMark() on **/
    static String logSince(int mark) {
        return JNILib.get_log_view_text().substring(mark);
    }

    static int logMark() {
        return JNILib.get_log_view_text().length();
    }

    static ShadowGLSurfaceView host() {
        return Shadow.extract(controller.get().mView);
    }

    /** One frame of about 16 ms: the UI thread's due work, then the GL thread's frame **/
    public static void frame() throws InterruptedException {
        Thread.sleep(16);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        host().drawFrame();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++)
            frame();
    }

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        GameActivity activity = launch();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("launcher.seconds", 3);
        int frames = 0;
        boolean splashShown = true;
        while (System.currentTimeMillis() < end) {
            frame();
            frames++;
            if (splashShown && activity.splashView == null) {
                splashShown = false;
                System.out.println("[launcher] splash dismissed after " + frames + " frames");
            }
        }
        System.out.println("[launcher] " + frames + " frames stepped");
    }
}
