/*
 * Runs GameActivity under Robolectric through GameLauncher, which launches the activity and steps
 * frames, and checks what the game received by reading the native call log: logMark takes a
 * position, logSince returns the text after it, and calls keeps only the lines with given
 * prefixes. Input and broadcasts are sent on the test thread, but the game sees them only when a
 * frame runs, so most checks come after frame(). Each test launches its own activity, and several
 * change Robolectric's display before or after launching to steer size and orientation choices.
 */
package com.dalletor.hexblockspuzzle;

import static com.dalletor.hexblockspuzzle.GameLauncher.frame;
import static com.dalletor.hexblockspuzzle.GameLauncher.frames;
import static com.dalletor.hexblockspuzzle.GameLauncher.launch;
import static com.dalletor.hexblockspuzzle.GameLauncher.logMark;
import static com.dalletor.hexblockspuzzle.GameLauncher.logSince;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalletor.common.LogView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
        // occurrences even when text ends with part; Pattern.quote makes part literal, e.g.
        // counting "f()" in "f()f()" gives 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** The lines of the game's log since mark that start with one of the prefixes **/
    private static String calls(int mark, String... prefixes) {
        StringBuilder sb = new StringBuilder();
        // Only whole lines starting with a prefix are kept, each followed by a newline, so
        // expected strings end in a newline.
        for (String line : logSince(mark).split("\n"))
            for (String p : prefixes)
                if (line.startsWith(p))
                    sb.append(line).append('\n');
        return sb.toString();
    }

    private static MotionEvent touch(int action, float... xy) {
        // xy holds x,y pairs, one per pointer, and pointer i gets id i; four numbers give two
        // pointers with ids 0 and 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Both times are 0 and the meta, button, device, edge, source and flag values are 0 with
        // precisions of 1; only action, pointer count and coordinates matter to these tests.
        return MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast to registered receivers before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean keepsScreenOn(GameActivity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void launchShowsSplashInitsGameAndClosesSplashOnce() throws Exception {
        // Cleared first, so the assertion below proves launch filled it from the g_back string.
        GameStrings.s_back = null;
        int mark = logMark();
        GameActivity a = launch();
        Dialog splash = a.loading_dialog;
        assertTrue(splash.isShowing());
        String dir = a.getFilesDir().getAbsolutePath();
        // The expected init line carries the files directory twice, the device language, the logo
        // name and scale and a color built from Color.rgb(69, 75, 138).
        String init = "init(35, " + dir + ", " + dir + ", " + Locale.getDefault().getLanguage()
                + ", 0, logo_300.png, 1, " + Color.rgb(69, 75, 138) + ")";
        assertEquals(init + "\n", calls(mark, "init("));
        assertEquals(a.getString(R.string.g_back), GameStrings.s_back);

        long start = a.splashViewStart;
        assertTrue(start > 0);
        mark = logMark();
        // Up to 300 frames for the splash to close; it must stay up longer than 1330 ms from its
        // start, and five more frames check that its fade-out fires only once.
        for (int i = 0; i < 300 && a.splashView != null; i++)
            frame();
        assertNull(a.splashView);
        assertTrue(System.currentTimeMillis() - start > 1330);
        assertFalse(splash.isShowing());
        frames(5);
        assertEquals(1, count(logSince(mark), "fireSplashFadout()"));
    }

    /** Screen size category by diagonal (with the squarer-than-1.55 rule) and the logo's choice and scale **/
    @Test
    public void screenSizeCategoryAndLogoFollowTheDisplay() throws Exception {
        // e.g. 2560x1600 at 300 dpi has a diagonal of about 3019 px, 10.06 inches, and expects
        // category 2 with logo scale 3, while 3000x2000 at 200 dpi is about 18.03 inches and
        // expects category 3 with scale 4.
        int[][] cases = { // width, height, dpi, category, logo scale
                {800, 480, 160, 1, 1}, {1536, 2048, 326, 2, 2}, {1920, 1200, 300, 1, 2},
                {1800, 1350, 300, 1, 2}, {2560, 1600, 300, 2, 3}, {3000, 2000, 200, 3, 4}};
        for (int[] c : cases) {
            ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
            display.setWidth(c[0]);
            display.setHeight(c[1]);
            display.setXdpi(c[2]);
            display.setYdpi(c[2]);
            int mark = logMark();
            launch();
            // Every case here expects logo_600.png, unlike the default display in the splash test,
            // which gets logo_300.png.
            assertTrue(c[0] + "x" + c[1], logSince(mark).contains(", " + c[3] + ", logo_600.png, " + c[4] + ", "));
        }
    }

    @Test
    public void touchesAndKeysReachGameInOrderOnNextFrame() throws Exception {
        GameActivity a = launch();
        int mark = logMark();
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        // Pointer index 1 is packed into the action's index bits, so the second pointer goes down
        // as pointer id 1.
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 6));
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 7, 8));
        // The back key is taken at once; the repeat (repeat count 1), the volume key and the media
        // key add nothing to the game's log.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        // Nothing reaches the game until a frame runs; queued input is then delivered in arrival
        // order.
        assertEquals("", calls(mark, "onTouch", "onKey"));
        frame();
        // The cancel reaches the game as an end at the cancel's coordinates, and back arrives as
        // key code 4 down and up.
        assertEquals("onTouchBegin(10, 20, 0)\nonTouchBegin(30, 40, 1)\nonTouchMove(11, 21, 0)\nonTouchMove(31, 41, 1)\n"
                + "onTouchEnd(31, 41, 1)\nonTouchEnd(12, 22, 0)\nonTouchBegin(5, 6, 0)\nonTouchEnd(7, 8, 0)\n"
                + "onKeyDown(4)\nonKeyUp(4)\n", calls(mark, "onTouch", "onKey", "onApp"));

        // paused mid-gesture: move and up leave the game paused, key down and touch down resume it
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 2));
        frame();
        mark = logMark();
        broadcast(Intent.ACTION_SCREEN_OFF);
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 3, 4));
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 3, 4));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        frame();
        // Move and up are delivered while paused without resuming; the key down resumes the game
        // first and is then delivered.
        assertEquals("onAppPaused()\nonTouchMove(3, 4, 0)\nonTouchEnd(3, 4, 0)\nonAppResumed()\nonKeyDown("
                + KeyEvent.KEYCODE_A + ")\n", calls(mark, "onTouch", "onKey", "onApp"));
        broadcast(Intent.ACTION_SCREEN_OFF);
        mark = logMark();
        // After another screen-off, a touch down resumes the game before its begin is delivered.
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 7, 8));
        frame();
        assertEquals("onAppResumed()\nonTouchBegin(7, 8, 0)\n", calls(mark, "onTouch", "onApp"));
    }

    @Test
    public void stopAndScreenOffPauseOnceResumeAndUserPresentResumeOnce() throws Exception {
        GameActivity a = launch();
        int mark = logMark();
        broadcast(Intent.ACTION_SCREEN_OFF);
        broadcast(Intent.ACTION_SCREEN_OFF);
        GameLauncher.controller.pause().stop();
        // Two screen-offs plus pause and stop give a single onAppPaused.
        assertEquals("onAppPaused()\n", calls(mark, "onApp"));

        // In restricted input mode, as on a lock screen, resuming the activity leaves the game
        // paused; only USER_PRESENT resumes it, and only once.
        shadowOf(a.getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(true);
        GameLauncher.controller.restart().start().resume();
        assertEquals("onAppPaused()\n", calls(mark, "onApp"));
        broadcast(Intent.ACTION_USER_PRESENT);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertEquals("onAppPaused()\nonAppResumed()\n", calls(mark, "onApp"));

        mark = logMark();
        GameLauncher.controller.pause();
        broadcast(Intent.ACTION_SCREEN_OFF);
        broadcast(Intent.ACTION_USER_PRESENT);
        // While the activity is paused, USER_PRESENT does not resume the game; the activity's
        // resume does, and a second resume adds nothing.
        assertEquals("onAppPaused()\n", calls(mark, "onApp"));
        shadowOf(a.getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(false);
        GameLauncher.controller.resume();
        GameLauncher.controller.resume();
        assertEquals("onAppPaused()\nonAppResumed()\n", calls(mark, "onApp"));
    }

    /** The GL thread polls the UI thread every 61 frames; 3 unanswered polls make a stall **/
    @Test
    public void mainThreadWatchdogReportsStallStartAndEnd() throws Exception {
        launch();
        int mark = logMark();
        Throwable[] failure = new Throwable[1];
        // Frames run on a separate thread acting as the GL thread while the main looper is not
        // idled, so its polls go unanswered; 200 frames make 3 polls at 61-frame intervals, enough
        // for one stall.
        Thread gl = new Thread(() -> {
            try {
                for (int i = 0; i < 200; i++)
                    GameLauncher.host().drawFrame();
            } catch (Throwable th) {
                failure[0] = th;
            }
        });
        gl.start();
        gl.join();
        assertNull(failure[0]);
        assertEquals("onStallStarted()\n", calls(mark, "onStall"));
        // Idling the main looper answers the pending polls, and within 12 frames the end of the
        // stall is reported.
        shadowOf(Looper.getMainLooper()).idle();
        frames(12);
        assertEquals("onStallStarted()\nonStallEnded()\n", calls(mark, "onStall"));
    }

    @Test
    public void dimmingIsOffWhileInputComesAndBackAfterAMinuteOrOnEnable() throws Exception {
        GameActivity a = launch();
        assertFalse(keepsScreenOn(a));
        GameActivity.disableDimming();
        // disableDimming takes effect on the next frame by setting FLAG_KEEP_SCREEN_ON.
        frame();
        assertTrue(keepsScreenOn(a));
        // a minute passes without input
        java.lang.reflect.Field last = GameActivity.class.getDeclaredField("lastInputMillis");
        last.setAccessible(true);
        // Moving the last input time back 60001 ms, just over a minute, makes the next frame clear
        // the flag.
        last.setLong(a, System.currentTimeMillis() - 60001);
        frame();
        assertFalse(keepsScreenOn(a));
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        frame();
        assertTrue(keepsScreenOn(a));
        GameActivity.enableDimming();
        // enableDimming clears the flag at once, without a frame, and later input does not set it
        // again.
        assertFalse(keepsScreenOn(a));
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        frame();
        assertFalse(keepsScreenOn(a));
    }

    @Test
    public void autoOrientationHandsOverOrLocksCurrentOne() throws Exception {
        GameActivity a = launch();
        GameActivity.setAutoOrientationEnabled(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());
        GameActivity.setAutoOrientationEnabled(false);
        // Disabling auto orientation locks the current one: portrait on the default display,
        // sensor landscape once the display is 480x480.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setWidth(480);
        display.setHeight(480);
        GameActivity.setAutoOrientationEnabled(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
    }

    @Test
    public void openUrlShareRatingAndBack() throws Exception {
        GameActivity a = launch();
        GameActivity.openURL("http://127.0.0.1/x");
        // Each helper's intent is read back from Robolectric's record of started activities.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/x"), view.getData());

        GameActivity.share("Subject", "Text", "http://u");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text http://u", send.getStringExtra(Intent.EXTRA_TEXT));

        GameActivity.showRatingDialog();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button closes the dialog and starts nothing; the positive one opens the
        // store page for this package.
        rating.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rating.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        GameActivity.showRatingDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + a.getPackageName()),
                shadowOf(a).getNextStartedActivity().getData());

        assertFalse(shadowOf(a).isTaskMovedToBack());
        // invokeBack moves the task to the back.
        GameActivity.invokeBack();
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void privacyDialogShowsVersionAndPolicyAndBackClosesIt_alertShowsString() throws Exception {
        GameActivity a = launch();
        GameActivity.showPrivacy();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        String text = ((TextView) privacy.findViewById(R.id.privacy_text_view)).getText().toString();
        // The privacy text begins with the app name and version and ends with the policy string.
        assertTrue(text, text.startsWith("Hex Blocks Puzzle, 1.0(1)"));
        assertTrue(text, text.endsWith(a.getString(R.string.privacy_policy)));
        privacy.findViewById(R.id.privacy_back_button).performClick();
        assertFalse(privacy.isShowing());

        a.showAlert(R.string.rating_question);
        assertEquals(a.getString(R.string.rating_question),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void loadConfigUrlHandsTextToGameAndUnreadableUrlNothing() throws Exception {
        GameActivity a = launch();
        File config = new File(a.getFilesDir(), "config.txt");
        Files.write(config.toPath(), "a=1\r\nb=2".getBytes("UTF-8"));
        int mark = logMark();
        // The missing file must produce no callback; only the readable file's text reaches the
        // game, exactly once.
        GameActivity.loadConfigURL(new File(a.getFilesDir(), "missing.txt").toURI().toString());
        GameActivity.loadConfigURL(config.toURI().toString());
        long end = System.currentTimeMillis() + 10000;
        // Loading happens off the main thread, so frames are stepped for up to 10 s of wall time
        // until the callback shows up.
        while (!logSince(mark).contains("onTextURLComplete") && System.currentTimeMillis() < end)
            frame();
        // Three extra frames give a late second callback time to appear before counting.
        frames(3);
        // CRLF breaks arrive as LF and a newline is added after the last line, so "a=1\r\nb=2"
        // becomes "a=1\nb=2\n".
        assertTrue(logSince(mark).contains("onTextURLComplete(a=1\nb=2\n)\n"));
        assertEquals(1, count(logSince(mark), "onTextURLComplete("));
    }

    @Test
    public void javaMemIsHeapTotal() {
        long before = Runtime.getRuntime().totalMemory();
        long mem = GameActivity.getJavaMem();
        // totalMemory can change between the two reads, so either value is accepted.
        assertTrue(mem == before || mem == Runtime.getRuntime().totalMemory());
    }

    @Test
    public void logViewShowsLogOnceLetsTouchesThroughAndSharesLogFile() throws Exception {
        GameActivity a = launch();
        ViewGroup content = a.findViewById(android.R.id.content);
        int children = content.getChildCount();
        GameActivity.show_log();
        GameActivity.show_log();
        // Two show_log calls add one view, because add_self only adds the overlay while it has no
        // parent.
        assertEquals(children + 1, content.getChildCount());
        LogView log = (LogView) content.getChildAt(children);
        JNILib.add_to_log_view("line for the log view");
        // 40 frames leave time for the overlay's 500 ms refresh to pick up the new line.
        frames(40);
        assertTrue(log.getText().toString().contains("line for the log view"));

        int mark = logMark();
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        frame();
        // The overlay takes the touch, so nothing reaches the game until deactivate_log lets
        // touches through.
        assertEquals("", calls(mark, "onTouch"));
        GameActivity.deactivate_log();
        a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 6, 7));
        frame();
        assertEquals("onTouchBegin(6, 7, 0)\n", calls(mark, "onTouch"));

        String text = JNILib.get_log_view_text();
        // The log is written to a file in the files directory and shared as a content URI of the
        // app's provider with read permission granted; the file's contents must equal the log view
        // text.
        GameActivity.share_log("");
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dalletor.hexblockspuzzle.provider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File file = new File(a.getFilesDir(), uri.getLastPathSegment());
        assertEquals(text, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
