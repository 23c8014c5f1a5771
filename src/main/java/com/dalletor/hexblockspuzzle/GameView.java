/*
 * A full-screen OpenGL ES 2.0 view hands touch, key and frame events to a native game engine
 * through JNILib. UI-thread callbacks push touches and keys into a synchronized, reused event
 * pool, and the GL thread drains that pool once per frame before it calls JNILib.step(). The
 * Renderer starts the native side once the surface exists, then each frame it runs timed ticks on
 * the UI thread, runs a watchdog that detects when the UI thread is stalled, and dismisses the
 * splash screen. ContextFactory and ConfigChooser must be installed before the renderer so that
 * GLSurfaceView creates a version 2 context on an EGL config picked by a series of ever looser
 * matching passes.
 */
package com.dalletor.hexblockspuzzle;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalletor.common.GoogleGameServices;
import com.dalletor.common.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * State here is shared between the UI thread, which builds the view and delivers input, and the GL
 * thread, which runs the Renderer callbacks.
 */
class GameView extends GLSurfaceView {

    /**
     * Last nonzero-or-zero surface size seen by onSurfaceChanged. It stays 0 until the first size
     * arrives, so an onSurfaceCreated before any resize hands 0 x 0 to native code.
     */
    public int initWidth = 0;
    public int initHeight = 0;

    /**
     * Stays true until initThroughJNIIfNeeded has run once. Until then onDrawFrame returns at once
     * and no native step happens.
     */
    public boolean needInit = true;

    /**
     * Absolute path of the app's internal files directory, passed to JNILib.init.
     */
    public String filePath;
    /**
     * Starts equal to filePath and is replaced by the app-specific external directory only when
     * the constructor finds both the permission and a non-null directory.
     */
    public String externalFilePath;
    /**
     * ISO language code of the default locale at construction, for example "en", passed to
     * JNILib.init.
     */
    public String language;

    private AssetManager assetManager;

    /**
     * One pooled input record. For key events x and y are 0 and id holds the Android key code. For
     * touch events id holds the pointer id, not the pointer index.
     */
    private static class InputEvent {
        public float x;
        public float y;
        public int id;
        public int type; // 0=touch_begin, 1=touch_end, 2=touch_move, 3=key_down, 4=key_up
    }

    /**
     * Grows to the largest number of events queued between two frames and never shrinks, so after
     * warm-up no InputEvent is allocated per touch.
     */
    private final ArrayList<InputEvent> inputEventPool = new ArrayList<>();
    /**
     * Index of the last filled slot in the pool, or -1 when the queue is empty. Slots 0 through
     * this index are pending, and later slots hold stale data that is overwritten on reuse.
     */
    private int lastActiveInputEvent = -1;

    /**
     * Called on the UI thread and locked on this view together with processInputEvents, so the GL
     * thread never reads a slot while it is half written. Example: three pushes from an empty
     * queue fill slots 0, 1 and 2 and leave the index at 2.
     */
    private synchronized void pushInputEvent(float x, float y, int id, int type) {
        try {
            lastActiveInputEvent++;
            InputEvent inputEvent;
            // The pool is full up to the new index, so a new record is appended. Because the index
            // only ever moves up by one, the append lands exactly at that index.
            if (lastActiveInputEvent >= inputEventPool.size()) {
                inputEvent = new InputEvent();
                inputEventPool.add(inputEvent);
            } else {
                inputEvent = inputEventPool.get(lastActiveInputEvent);
            }
            inputEvent.x = x;
            inputEvent.y = y;
            inputEvent.id = id;
            inputEvent.type = type;
        } catch (Throwable e) {
            Utils.printException(e);
        }
    }

    /**
     * Runs on the GL thread from onDrawFrame and drains every queued event into JNILib in arrival
     * order. Holding the lock for the whole loop makes UI-thread pushes wait until the batch is
     * done, so no event can slip in between dispatch and the reset.
     */
    private synchronized void processInputEvents() {
        try {
            boolean someInput_called = false;

            for (int i = 0; i <= lastActiveInputEvent; i++) {

                // GameActivity.someInput is called at most once per drained batch, and only when
                // the batch is not empty.
                if (!someInput_called) {
                    GameActivity.someInput();
                    someInput_called = true;
                }

                InputEvent inputEvent = inputEventPool.get(i);
                switch (inputEvent.type) {
                    // Touch begin and key down call JNIResume before the native handler, so native
                    // code is resumed before it sees a new gesture or key. Moves and ends do not
                    // do this.
                    case 0:
                        GameActivity.single.JNIResume();
                        JNILib.onTouchBegin(inputEvent.x, inputEvent.y, inputEvent.id);
                        break;
                    case 1:
                        JNILib.onTouchEnd(inputEvent.x, inputEvent.y, inputEvent.id);
                        break;
                    case 2:
                        JNILib.onTouchMove(inputEvent.x, inputEvent.y, inputEvent.id);
                        break;
                    case 3: // key down
                        GameActivity.single.JNIResume();
                        JNILib.onKeyDown(inputEvent.id);
                        break;
                    case 4: // key up
                        JNILib.onKeyUp(inputEvent.id);
                        break;
                }

            }
            // Marks every slot free for reuse. The records stay in the pool, so the next push
            // writes into slot 0 again.
            lastActiveInputEvent = -1;
        } catch (Throwable e) {
            Utils.printException(e);
        }
    }

    /**
     * Works out the file paths and language later passed to JNILib.init, logs screen and audio
     * facts, then installs the EGL factory, config chooser and renderer. Each step has its own try
     * block, so a failure in one still lets the others run.
     */
    public GameView(Context context) {
        super(context);

        try {
            filePath = context.getFilesDir().getAbsolutePath();

            externalFilePath = filePath; // default value
            // Checks the permission this process holds, not a runtime request. Without it the
            // internal path already stored is kept and a debug note is logged.
            if (this.getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                File externalFilesDir = context.getExternalFilesDir(null);
                if (externalFilesDir != null) {
                    externalFilePath = externalFilesDir.getAbsolutePath();
                }
                else {
                    externalFilePath = filePath;
                }
            }
            else {
                Utils.printDebug("WRITE_EXTERNAL_STORAGE not granted, hence using internal files dir instead of the external one!");
            }
        } catch (Throwable e) {
            Utils.printException(e);
        }

        try {
            language = Locale.getDefault().getLanguage();
            Configuration configuration = context.getResources().getConfiguration();
            // Masks screenLayout down to its size bits. Any size other than the four listed
            // produces no log line.
            int screenSize = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            switch (screenSize) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    Utils.printInfo("Device reports screen as SMALL");
                    break;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    Utils.printInfo("Device reports screen as NORMAL");
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    Utils.printInfo("Device reports screen as LARGE");
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    Utils.printInfo("Device reports screen as XLARGE");
                    break;
            }

            // These sample rate lines only log device facts. None of these values is stored or
            // passed to native code.
            Utils.printInfo("Native sampling rate STREAM_ALARM:" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_ALARM)); 
            Utils.printInfo("Native sampling rate STREAM_DTMF:" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_DTMF));
            Utils.printInfo("Native sampling rate STREAM_MUSIC:" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC));
            Utils.printInfo("Native sampling rate STREAM_NOTIFICATION:" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_NOTIFICATION));
            Utils.printInfo("Native sampling rate STREAM_RING:" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_RING));
            Utils.printInfo("Native sampling rate STREAM_SYSTEM:" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM));
            Utils.printInfo("Native sampling rate STREAM_VOICE_CALL:" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL));
        } catch (Throwable e) {
            Utils.printException(e);
        }

        // never let this view receive key input
        try {
            this.setFocusable(false); 
        } catch (Throwable e) { Utils.printException(e); }
        
        try {
            // Ask for a GLContext that will be preserved after pause/resume.
            this.setPreserveEGLContextOnPause(true);
        } catch (Throwable e) { Utils.printException(e); }
        
        // Must stay the last step, because GLSurfaceView only accepts a context factory and config
        // chooser before setRenderer starts the GL thread.
        init(0, 0); // r8 g8 b8 a0 depth0 stencil0
    }
    
    /**
     * Turns each MotionEvent into queued touch records and always returns true, so Android keeps
     * sending the rest of the gesture to this view.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        try {
            int maskedAction = ev.getAction() & MotionEvent.ACTION_MASK;
            // Extracts which pointer a DOWN or UP belongs to. Example: action 0x0105 is
            // POINTER_DOWN (5) and gives (0x0105 & 0xff00) >> 8 = 1, so pointer index 1. For plain
            // ACTION_DOWN and ACTION_UP it is 0.
            int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The index is checked against the pointer count so a malformed event is dropped
                // instead of throwing inside getX.
                if (pointerIndex >= 0 && pointerIndex < ev.getPointerCount()) {
                    pushInputEvent(ev.getX(pointerIndex), ev.getY(pointerIndex), ev.getPointerId(pointerIndex), 0);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                if (pointerIndex >= 0 && pointerIndex < ev.getPointerCount()) {
                    pushInputEvent(ev.getX(pointerIndex), ev.getY(pointerIndex), ev.getPointerId(pointerIndex), 1);
                }
                break;
            }
            // A cancelled gesture is reported to native code as a plain touch end (type 1) for
            // every pointer still down. Native code then sees no separate cancel event.
            case MotionEvent.ACTION_CANCEL:
                for (int p = 0; p < ev.getPointerCount(); p++) {
                    pushInputEvent(ev.getX(p), ev.getY(p), ev.getPointerId(p), 1);
                }
                break;
            // Each move event queues one record per pointer with its latest position only.
            // Intermediate historical samples batched into the event are not forwarded.
            case MotionEvent.ACTION_MOVE:
                for (int p = 0; p < ev.getPointerCount(); p++) {
                    pushInputEvent(ev.getX(p), ev.getY(p), ev.getPointerId(p), 2);
                }
                break;
            }
        } catch (Throwable e) {
            Utils.printException(e);
        }
        return true;
    }

    /**
     * Queues a key down without the repeat filter that doKeyDown applies, so callers that
     * synthesize keys get one event per call.
     */
    public void doDoKeyDown(int keyCode) {
        try {
            pushInputEvent(0,0, keyCode, 3);
        } catch (Throwable e) { Utils.printException(e); }
    }

    /**
     * Only the first press of a held key is queued. Auto-repeat events have a repeat count above 0
     * and are dropped, so native code sees one down per physical press.
     */
    public void doKeyDown(final int keyCode, final KeyEvent keyEvent) {
        try {
            if (keyEvent.getRepeatCount() == 0) {
                doDoKeyDown(keyCode);
            }
        } catch (Throwable e) { Utils.printException(e); }
    }

    /**
     * Queues a key up without any repeat check, mirroring doDoKeyDown.
     */
    public void doDoKeyUp(int keyCode) {
        try {
            pushInputEvent(0,0, keyCode, 4);
        } catch (Throwable e) { Utils.printException(e); }
    }

    /**
     * Same repeat-count filter as doKeyDown, applied to key releases.
     */
    public void doKeyUp(final int keyCode, final KeyEvent keyEvent) {
        try {
            if (keyEvent.getRepeatCount() == 0) {
                doDoKeyUp(keyCode);
            }
        } catch (Throwable e) { Utils.printException(e); }
    }

    /**
     * Runs the one-time native setup on the GL thread from onSurfaceCreated or onSurfaceChanged,
     * whichever comes first. Later calls return at once. The result is true on every path, so
     * callers always go on to forward surface events.
     */
    public boolean initThroughJNIIfNeeded() {
        if (!needInit) return true;
        try {
            assetManager = GameActivity.single.getAssets();
            // Passes the SDK level, asset manager, both storage paths, language, and the splash
            // settings read from GameActivity.single. GameActivity.single must already be set when
            // the surface is first created or changed.
            JNILib.init(Build.VERSION.SDK_INT, assetManager, filePath, externalFilePath, language, GameActivity.single.screenSizeCategory, GameActivity.single.splashFileName, GameActivity.single.splashScale, GameActivity.single.splashColor);
        } catch (Throwable e) { Utils.printException(e);
            Utils.printError("Failure to initialize JNI: quitting");
            // finishAffinity only asks the activity task to close. The code below still runs and
            // needInit still becomes false.
            GameActivity.single.finishAffinity(); }
        try {
            // Tells native code that a Google Play Games login was already tried before the engine
            // existed, so it does not miss that notice.
            if (GoogleGameServices.madeLoginAttempt) {
                Utils.printDebugWithTag("[GAPI]", "GameActivity.madeGAPILoginAttempt = true");
                JNILib.onGPSLoginAttempt();
            }
            else Utils.printDebugWithTag("[GAPI]", "GameActivity.madeGAPILoginAttempt = false");
        } catch (Throwable e) { Utils.printException(e); }
        // Set even after a failed init, so a failure is not retried on the next surface callback.
        needInit = false;
        return true;
    }

    /**
     * Runs on the GL thread and owns the per-frame order of work, the UI-thread watchdog and the
     * splash dismissal state. All of its fields below are touched only from that thread, except
     * mainThreadTicker_.
     */
    private class Renderer implements GLSurfaceView.Renderer {
        /**
         * Frame order: report fully drawn once, tick ads, post timed UI-thread ticks, tick the
         * activity, drain input, step the engine, hand over pending saved data, run the watchdog,
         * then handle the splash. Input is drained before JNILib.step so touches queued since the
         * last frame take effect in this step.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            // Nothing is drawn or stepped until native init has run.
            if (needInit) return;
            // The first frame that gets past the init check triggers reportFullyDrawn once,
            // marshalled to the UI thread.
            if (!fully_drawn_reported_)
                report_fully_drawn_();
            GameAds.tick();
            if (GameActivity.single == null) return;
            try {
                // While the UI thread is judged stalled, no more 330 ms or 1000 ms ticks are
                // posted, so they do not pile up in its queue.
                if (!in_stall_) {
                    long t = System.currentTimeMillis();
                    if (t - lastMillis_330 >= 330) {
                        GameActivity.single.runOnUiThread(runnable_330);
                        // The timestamp resets to the current time, not to the due time. Example:
                        // a check at 345 ms after the last tick sets the base to 345, so the
                        // intervals drift to at least 330 ms rather than staying exact.
                        lastMillis_330 = t;
                    }
                    if (t - lastMillis_1000 >= 1000) {
                        GameActivity.single.runOnUiThread(runnable_1000);
                        lastMillis_1000 = t;
                    }
                }
            } catch (Throwable e) { Utils.printException(e); }
            // Every frame also runs the activity's GL-thread tick, whether or not a stall is in
            // progress.
            GameActivity.single.tick();
            GameView.this.processInputEvents();
            int step_result = 0; try { step_result = JNILib.step(); } catch (Throwable e) { Utils.printException(e); }
            // Saved game data waits until the step result reaches 3 or more before it is handed to
            // native code. It is handed over only once, because the pending flag is cleared right
            // after.
            if (GameActivity.single.savedDataPending && (step_result >= 3)) {
                try { JNILib.onRemoteDataReceived(GameActivity.single.savedGameData); } catch (Throwable e) { Utils.printException(e); }
                GameActivity.single.savedDataPending = false;
            }
            // watchdog: detects a stalled main thread by polling it every few frames
            if (GameActivity.single.inittedOnce) {
                // The watchdog runs only after the activity reports it has initialised once.
                watchdogFrames++;
                // Polls about every 61 frames normally and every 11 frames during a stall, so the
                // end of a stall is noticed sooner. At 60 frames per second that is roughly once a
                // second versus about 5 times a second.
                if (watchdogFrames > (in_stall_ ? 10 : 60)) { try {
                    watchdogFrames = 0;
                    // The posted poller bumps the ticker when the UI thread runs it. The value
                    // read right after posting therefore shows whether earlier polls have run, not
                    // this one.
                    GameActivity.single.runOnUiThread(mainThreadPollerRunnable_);
                    int tickVal = mainThreadTicker_.get();
                    // An unchanged ticker means no poll ran since the last check. Three unchanged
                    // checks in a row, about 3 seconds at 60 fps, start a stall, and
                    // onStallStarted fires only on the change into the stall.
                    if (tickVal == lastMainThreadTicker_) {
                        numPollsEqual_++;
                        if ((numPollsEqual_ >= 3) && !in_stall_) {
                            JNILib.onStallStarted();
                            in_stall_ = true;
                        }
                    } else {
                        // Any ticker change ends a stall and resets the equal count. The last seen
                        // value only moves when it changes.
                        if (in_stall_) {
                            JNILib.onStallEnded();
                            in_stall_ = false;
                        }
                        lastMainThreadTicker_ = tickVal;
                        numPollsEqual_ = 0;
                    }
                } catch (Throwable e) { Utils.printException(e); } }
            }
            try {
                if (!dismissed_) {
                    if (GameActivity.single.inittedOnce && (GameActivity.single.splashViewStart != 0)) {
                        // The splash is dismissed once native code has drawn more than 10 frames,
                        // the step result exceeds 5, and more than 1330 ms have passed since
                        // splashViewStart. A splashViewStart of 0 means no splash timing, so
                        // dismissal never happens.
                        if (JNILib.getFrameCount() > 10 && step_result > 5 && (System.currentTimeMillis() - GameActivity.single.splashViewStart > 1330)) {
                            dismissed_ = true;
                            GameActivity.single.dismissSplash();
                        }
                    }
                }
            } catch (Throwable e) { Utils.printException(e); }
            try {
                if (dismissed_) {
                    // After dismissal, the first frame that finds the loading dialog present but
                    // hidden clears the reference and starts the native fade. Clearing the
                    // reference keeps fireSplashFadout from firing twice.
                    if (GameActivity.single.loading_dialog != null && !GameActivity.single.loading_dialog.isShowing()) {
                        GameActivity.single.loading_dialog = null;
                        JNILib.fireSplashFadout();
                    }
                }
            } catch (Throwable e) { Utils.printException(e); }
        }

        /**
         * Set once the splash has been dismissed and never cleared, so dismissSplash runs at most
         * once per Renderer.
         */
        private boolean dismissed_ = false;
        /**
         * Frames counted since the last watchdog poll. It resets to 0 whenever a poll is posted.
         */
        private int watchdogFrames = 0;
        /**
         * Atomic because the UI thread increments it while the GL thread reads it.
         */
        private final AtomicInteger mainThreadTicker_ = new AtomicInteger(0);
        /**
         * Ticker value at the last poll where it had changed, compared against each new read.
         */
        private int lastMainThreadTicker_ = 0;
        /**
         * Number of polls in a row that found the ticker unchanged. Three or more start a stall.
         */
        private int numPollsEqual_ = 0;
        /**
         * True between onStallStarted and onStallEnded. It also stops the timed UI-thread ticks
         * and speeds up polling.
         */
        private boolean in_stall_ = false;

        /**
         * A single instance is reused for every poll. Each run proves the UI thread is processing
         * its queue and lets the activity do its own UI-thread tick.
         */
        private class MainThreadPollerRunnable implements Runnable {
            @Override
            public void run() {
                if (GameActivity.single != null)
                    GameActivity.single.mainThreadTick();
                mainThreadTicker_.incrementAndGet();
            }
        }

        private final MainThreadPollerRunnable mainThreadPollerRunnable_ = new MainThreadPollerRunnable();

        /**
         * Both timestamps start when the Renderer is built, so the first 330 ms and 1000 ms ticks
         * come only after those intervals have passed.
         */
        long lastMillis_1000 = System.currentTimeMillis();
        long lastMillis_330 = System.currentTimeMillis();

        /**
         * These dereference GameActivity.single when they run on the UI thread, not when they are
         * posted.
         */
        private final Runnable runnable_330 = () -> GameActivity.single.tick_MainThread_330();
        private final Runnable runnable_1000 = () -> GameActivity.single.tick_MainThread_1000();

        /**
         * Guards report_fully_drawn_ so reportFullyDrawn is requested only once.
         */
        private boolean fully_drawn_reported_ = false;

        /**
         * Carries the new surface size to the UI thread, where GameAds.onResize runs.
         */
        private class AdResizeRunnable implements Runnable {
            private final int width_;
            private final int height_;

            AdResizeRunnable(int width, int height) {
                width_ = width;
                height_ = height;
            }

            @Override
            public void run() {
                try {
                    GameAds.onResize(width_, height_);
                } catch (Throwable e) { Utils.printException(e); }
            }
        }

        /**
         * The flag is set before posting, so even if no activity exists the report is never tried
         * again.
         */
        private void report_fully_drawn_() {
            try {
                fully_drawn_reported_ = true;
                final Activity a = GameActivity.single;
                if (a != null)
                    a.runOnUiThread(() -> { try {
                        a.reportFullyDrawn();
                    } catch (Throwable e) { Utils.printException(e); } });
            } catch (Throwable e) { Utils.printException(e); }
        }
        
        /**
         * Forwards only real size changes, to initialise native code and to resize ads. Example: a
         * repeated 1080 x 1920 report is ignored.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Utils.printDebug("onSurfaceChanged()...");
            try {
                // The new size is stored even when the width is 0. A zero-width report is then
                // neither forwarded nor retried until a different size arrives.
                if ((initWidth != width) || (initHeight != height)) {
                    initWidth = width;
                    initHeight = height;
                    if (width != 0) {
                        if (initThroughJNIIfNeeded()) {
                            JNILib.onSurfaceChanged(initWidth, initHeight);
                        }
                        // Ad layout is UI work, so the resize is posted to the UI thread instead
                        // of running on the GL thread.
                        GameActivity.single.runOnUiThread(new AdResizeRunnable(width, height));
                    }
                }
            } catch (Throwable e) { Utils.printException(e); }
        }

        /**
         * GLSurfaceView calls this before onSurfaceChanged and again whenever the context is
         * recreated. The size passed is therefore 0 x 0 the first time and the last known size
         * afterwards.
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            Utils.printDebug("onSurfaceCreated()...");
            if (initThroughJNIIfNeeded()) {
                JNILib.onSurfaceCreated(initWidth, initHeight);
            }
        }
    }
    
    /**
     * Requests 8-bit RGB, no alpha, and the given depth and stencil sizes. It also installs the ES
     * 2.0 context factory, and all of this must happen before setRenderer.
     */
    private void init(int depthSize, int stencilSize) {
        setEGLContextFactory(new ContextFactory());
        setEGLConfigChooser(new ConfigChooser(8, 8, 8, 0, depthSize, stencilSize));
        setRenderer(new Renderer());
    }

    /**
     * Logs every pending EGL error, not just the first. Each eglGetError call returns and clears
     * one error, so the loop ends once EGL_SUCCESS comes back.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        try {
            int error;
            while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
                Utils.printError(String.format("%s: EGL error: 0x%x", prompt, error));
            }
        } catch (Throwable e) { Utils.printException(e); }
    }

    /**
     * Creates contexts that ask for OpenGL ES client version 2 and shares them with no other
     * context.
     */
    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        public EGLContext createContext(EGL10 egl, EGLDisplay display,
                EGLConfig eglConfig) {
            Utils.printInfo("creating OpenGL ES 2.0 context");
            checkEglError("Before eglCreateContext", egl);
            // The attribute list holds one key-value pair asking for client version 2, ended by
            // EGL_NONE as EGL requires.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, eglConfig,
                    EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("After eglCreateContext", egl);
            return context;
        }

        public void destroyContext(EGL10 egl, EGLDisplay display,
                EGLContext context) {
            // Called by GLSurfaceView when it drops the context. Since the constructor asks to
            // preserve the context on pause, this is not expected on every pause.
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Picks one EGL config from those that are ES2-renderable with at least 4 bits per color
     * channel. It runs five passes, each looser than the one before, and the first match in EGL's
     * returned order wins.
     */
    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

        /* This EGL config specification is used to specify 2.0 rendering.
         * We use a minimum size of 4 bits for red/green/blue, but will
         * perform actual matching in chooseConfig() below.
         */
        private final static int EGL_OPENGL_ES2_BIT = 4;

        /**
         * Minimal filter handed to eglChooseConfig. The requested exact sizes are applied
         * afterwards in chooseConfig(egl, display, configs).
         */
        private final static int[] s_configAttribs2 =
        {
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        };

        /**
         * Single-element output buffer reused by every attribute lookup, so lookups must not
         * overlap.
         */
        private final int[] mValue;

        /**
         * The sizes given here become the targets of every matching pass.
         */
        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
            mValue = new int[1];

            mRedSize = r;
            mGreenSize = g;
            mBlueSize = b;
            mAlphaSize = a;
            mDepthSize = depth;
            mStencilSize = stencil;

            // Kept at 0, so every pass that checks multisampling accepts only configs with no
            // sample buffers and 0 samples.
            mAA_SampleCount = 0;
        }

        /**
         * Returns the attribute value, or the default when the query fails or throws. Callers
         * therefore treat an unreadable attribute as 0, or as no caveat for EGL_CONFIG_CAVEAT.
         */
        private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) { 
            try {
                if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                    return mValue[0];
                }
            } catch (Throwable e) { Utils.printException(e); }
            return defaultValue;
        }

        /**
         * Uses the usual two calls: first it asks only for the count of matches, then it allocates
         * an array of that size and fills it.
         */
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

            /* Get the number of minimally matching EGL configurations
            */
            int[] num_config = new int[1];
            // A null output array with size 0 makes EGL report only the number of matching configs
            // in num_config.
            egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

            int numConfigs = num_config[0];

            if (numConfigs<=0) {
                Utils.printError("chooseConfig: no matching configs found!");
                GameActivity.single.finishAffinity();
            }

            /* Allocate then read the array of minimally matching EGL configs
            */
            EGLConfig[] configs = new EGLConfig[numConfigs];
            // Fills configs with up to numConfigs matches, in the order EGL ranks them.
            egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

            return chooseConfig(egl, display, configs);
        }

        /**
         * Bundles the display handle and the config under test so the logging and matching code
         * can pass one object. The config field is reassigned for each candidate.
         */
        private static class ConfigData {
            public EGL10 egl;
            public EGLDisplay display;
            public EGLConfig config;
        };

        /**
         * For logging only. On any failure it gives "[ERROR]".
         */
        private String printCfgBrief(ConfigData D) {
            String s;
            try {
                int d = findConfigAttrib(D.egl, D.display, D.config,
                        EGL10.EGL_DEPTH_SIZE, 0);
                int s_ = findConfigAttrib(D.egl, D.display, D.config,
                        EGL10.EGL_STENCIL_SIZE, 0);
                int r = findConfigAttrib(D.egl, D.display, D.config,
                        EGL10.EGL_RED_SIZE, 0);
                int g = findConfigAttrib(D.egl, D.display, D.config,
                        EGL10.EGL_GREEN_SIZE, 0);
                int b = findConfigAttrib(D.egl, D.display, D.config,
                        EGL10.EGL_BLUE_SIZE, 0);
                int a = findConfigAttrib(D.egl, D.display, D.config,
                        EGL10.EGL_ALPHA_SIZE, 0);

                int am = findConfigAttrib(D.egl, D.display, D.config,
                        EGL10.EGL_ALPHA_MASK_SIZE, 0);

                int mssb = findConfigAttrib(D.egl, D.display, D.config,
                        EGL10.EGL_SAMPLE_BUFFERS, 0);
                int mss = findConfigAttrib(D.egl, D.display, D.config,
                        EGL10.EGL_SAMPLES, 0);

                int cav = findConfigAttrib(D.egl, D.display, D.config,
                        EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE);

                // Example output for the default request on a typical match:
                // d=0,s=0,rgba=8:8:8:0,ms=0:0,am=0,cav= followed by the raw EGL caveat integer.
                s = String.format("d=%d,s=%d,rgba=%d:%d:%d:%d,ms=%d:%d,am=%d,cav=%d", d, s_, r, g, b, a, mssb, mss, am, cav);
            } catch (Throwable e) { Utils.printException(e); s = "[ERROR]"; }
            return s;
        }

        /**
         * The passes loosen in this order: exact everything with no alpha mask; then an alpha mask
         * is allowed; then color sizes may exceed the request; then depth and stencil may too; and
         * last, multisampling and caveats are ignored. Example: for 8:8:8:0 with depth 0, an
         * 8:8:8:8 config with depth 24 is first accepted by the fourth pass, while an RGB565
         * config never matches and could only be the final fallback.
         */
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
                EGLConfig[] configs) {

            Utils.printDebug(String.format("EGL: chooseConfig: looking for d=%d,s=%d,rgba=%d:%d:%d:%d",
                    mDepthSize, mStencilSize, mRedSize, mGreenSize, mBlueSize, mAlphaSize));

            EGLConfig result = null;

            // An empty array returns null before any logging or matching.
            if (configs.length <= 0) {
                return result;
            }

            ConfigData D = new ConfigData();
            D.egl = egl;
            D.display = display;

            // Logs every candidate first, so the pick can be checked against the full list.
            try { for (EGLConfig config: configs) { D.config = config;
                Utils.printDebug("EGL: chooseConfig: we have " + printCfgBrief(D));
            } } catch (Throwable e) { Utils.printException(e); }

            // exact match, no alpha mask, no caveat
            try { for (EGLConfig config: configs) { D.config = config;
                int d = findConfigAttrib(D.egl, D.display, D.config,
                        EGL10.EGL_DEPTH_SIZE, 0);
                int s = findConfigAttrib(D.egl, D.display, D.config,
                        EGL10.EGL_STENCIL_SIZE, 0);

                // Pass 1 needs exact depth and stencil first, so most attribute reads are skipped
                // for configs that fail this cheap test.
                if ((d == mDepthSize) && (s == mStencilSize)) {

                    int mssb = findConfigAttrib(D.egl, D.display, D.config,
                            EGL10.EGL_SAMPLE_BUFFERS, 0);
                    int mss = findConfigAttrib(D.egl, D.display, D.config,
                            EGL10.EGL_SAMPLES, 0);

                    int am = findConfigAttrib(D.egl, D.display, D.config,
                            EGL10.EGL_ALPHA_MASK_SIZE, 0);
                    int cav = findConfigAttrib(D.egl, D.display, D.config,
                            EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE);

                    // With mAA_SampleCount 0 this branch demands a config with no multisampling. A
                    // positive count would instead demand sample buffers with at least that many
                    // samples.
                    if ((mAA_SampleCount > 0) ? ((mss >= mAA_SampleCount) && (mssb>0)) : ((mss == 0) && (mssb == 0))) {
                        // Pass 1 also rejects any alpha mask buffer and any caveat, such as slow
                        // or non-conformant configs.
                        if ((am<=0) && (cav == EGL10.EGL_NONE)) {

                            int r = findConfigAttrib(D.egl, D.display, D.config,
                                    EGL10.EGL_RED_SIZE, 0);
                            int g = findConfigAttrib(D.egl, D.display, D.config,
                                    EGL10.EGL_GREEN_SIZE, 0);
                            int b = findConfigAttrib(D.egl, D.display, D.config,
                                    EGL10.EGL_BLUE_SIZE, 0);
                            int a = findConfigAttrib(D.egl, D.display, D.config,
                                    EGL10.EGL_ALPHA_SIZE, 0);

                            // Colors must match exactly. With the default request, an 8:8:8:8
                            // config fails here only because its alpha is 8 rather than 0.
                            if ((r == mRedSize) && (g == mGreenSize) && (b == mBlueSize) && (a == mAlphaSize)) {
                                result = config;
                                break;
                            }
                        }
                    }
                }
            } } catch (Throwable e) { Utils.printException(e); }

            // exact match, no caveat
            if (result == null) {
                // Pass 2 repeats pass 1 but stops reading the alpha mask size, so configs with an
                // alpha mask buffer are now accepted.
                try { for (EGLConfig config: configs) { D.config = config;
                    int d = findConfigAttrib(D.egl, D.display, D.config,
                            EGL10.EGL_DEPTH_SIZE, 0);
                    int s = findConfigAttrib(D.egl, D.display, D.config,
                            EGL10.EGL_STENCIL_SIZE, 0);

                    if ((d == mDepthSize) && (s == mStencilSize)) {

                        int mssb = findConfigAttrib(D.egl, D.display, D.config,
                                EGL10.EGL_SAMPLE_BUFFERS, 0);
                        int mss = findConfigAttrib(D.egl, D.display, D.config,
                                EGL10.EGL_SAMPLES, 0);

                        int cav = findConfigAttrib(D.egl, D.display, D.config,
                                EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE);

                        if ((mAA_SampleCount > 0) ? ((mss >= mAA_SampleCount) && (mssb>0)) : ((mss == 0) && (mssb == 0))) {
                            if (cav == EGL10.EGL_NONE) {

                                int r = findConfigAttrib(D.egl, D.display, D.config,
                                        EGL10.EGL_RED_SIZE, 0);
                                int g = findConfigAttrib(D.egl, D.display, D.config,
                                        EGL10.EGL_GREEN_SIZE, 0);
                                int b = findConfigAttrib(D.egl, D.display, D.config,
                                        EGL10.EGL_BLUE_SIZE, 0);
                                int a = findConfigAttrib(D.egl, D.display, D.config,
                                        EGL10.EGL_ALPHA_SIZE, 0);

                                if ((r == mRedSize) && (g == mGreenSize) && (b == mBlueSize) && (a == mAlphaSize)) {
                                    result = config;
                                    break;
                                }
                            }
                        }
                    }
                } } catch (Throwable e) { Utils.printException(e); }
            }

            // exact depth/stencil, at least the requested color sizes, no caveat
            if (result == null) {
                try { for (EGLConfig config: configs) { D.config = config;
                    int d = findConfigAttrib(D.egl, D.display, D.config,
                            EGL10.EGL_DEPTH_SIZE, 0);
                    int s = findConfigAttrib(D.egl, D.display, D.config,
                            EGL10.EGL_STENCIL_SIZE, 0);

                    if ((d == mDepthSize) && (s == mStencilSize)) {

                        int mssb = findConfigAttrib(D.egl, D.display, D.config,
                                EGL10.EGL_SAMPLE_BUFFERS, 0);
                        int mss = findConfigAttrib(D.egl, D.display, D.config,
                                EGL10.EGL_SAMPLES, 0);

                        int cav = findConfigAttrib(D.egl, D.display, D.config,
                                EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE);

                        if ((mAA_SampleCount > 0) ? ((mss >= mAA_SampleCount) && (mssb>0)) : ((mss == 0) && (mssb == 0))) {
                            if (cav == EGL10.EGL_NONE) {

                                int r = findConfigAttrib(D.egl, D.display, D.config,
                                        EGL10.EGL_RED_SIZE, 0);
                                int g = findConfigAttrib(D.egl, D.display, D.config,
                                        EGL10.EGL_GREEN_SIZE, 0);
                                int b = findConfigAttrib(D.egl, D.display, D.config,
                                        EGL10.EGL_BLUE_SIZE, 0);
                                int a = findConfigAttrib(D.egl, D.display, D.config,
                                        EGL10.EGL_ALPHA_SIZE, 0);

                                // Pass 3 accepts color channels at or above the requested sizes.
                                // Example: 8:8:8:8 now satisfies a request of 8:8:8:0.
                                if ((r >= mRedSize) && (g >= mGreenSize) && (b >= mBlueSize) && (a >= mAlphaSize)) {
                                    result = config;
                                    break;
                                }
                            }
                        }
                    }
                } } catch (Throwable e) { Utils.printException(e); }
            }

            // at least the requested sizes, no caveat
            if (result == null) {
                try { for (EGLConfig config: configs) { D.config = config;
                    int d = findConfigAttrib(D.egl, D.display, D.config,
                            EGL10.EGL_DEPTH_SIZE, 0);
                    int s = findConfigAttrib(D.egl, D.display, D.config,
                            EGL10.EGL_STENCIL_SIZE, 0);

                    // Pass 4 also lets depth and stencil exceed the request. Example: depth 24 and
                    // stencil 8 satisfy a request of 0 and 0.
                    if ((d >= mDepthSize) && (s >= mStencilSize)) {

                        int mssb = findConfigAttrib(D.egl, D.display, D.config,
                                EGL10.EGL_SAMPLE_BUFFERS, 0);
                        int mss = findConfigAttrib(D.egl, D.display, D.config,
                                EGL10.EGL_SAMPLES, 0);

                        int cav = findConfigAttrib(D.egl, D.display, D.config,
                                EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_NONE);

                        if ((mAA_SampleCount > 0) ? ((mss >= mAA_SampleCount) && (mssb>0)) : ((mss == 0) && (mssb == 0))) {
                            if (cav == EGL10.EGL_NONE) {

                                int r = findConfigAttrib(D.egl, D.display, D.config,
                                        EGL10.EGL_RED_SIZE, 0);
                                int g = findConfigAttrib(D.egl, D.display, D.config,
                                        EGL10.EGL_GREEN_SIZE, 0);
                                int b = findConfigAttrib(D.egl, D.display, D.config,
                                        EGL10.EGL_BLUE_SIZE, 0);
                                int a = findConfigAttrib(D.egl, D.display, D.config,
                                        EGL10.EGL_ALPHA_SIZE, 0);

                                if ((r >= mRedSize) && (g >= mGreenSize) && (b >= mBlueSize) && (a >= mAlphaSize)) {
                                    result = config;
                                    break;
                                }
                            }
                        }
                    }
                } } catch (Throwable e) { Utils.printException(e); }
            }

            // at least the requested sizes, anything else goes
            if (result == null) {
                try { for (EGLConfig config: configs) { D.config = config;
                    int d = findConfigAttrib(D.egl, D.display, D.config,
                            EGL10.EGL_DEPTH_SIZE, 0);
                    int s = findConfigAttrib(D.egl, D.display, D.config,
                            EGL10.EGL_STENCIL_SIZE, 0);

                    // Pass 5 drops the multisample and caveat checks, keeping only the minimum
                    // depth, stencil and color sizes.
                    if ((d >= mDepthSize) && (s >= mStencilSize)) {

                                int r = findConfigAttrib(D.egl, D.display, D.config,
                                        EGL10.EGL_RED_SIZE, 0);
                                int g = findConfigAttrib(D.egl, D.display, D.config,
                                        EGL10.EGL_GREEN_SIZE, 0);
                                int b = findConfigAttrib(D.egl, D.display, D.config,
                                        EGL10.EGL_BLUE_SIZE, 0);
                                int a = findConfigAttrib(D.egl, D.display, D.config,
                                        EGL10.EGL_ALPHA_SIZE, 0);

                                if ((r >= mRedSize) && (g >= mGreenSize) && (b >= mBlueSize) && (a >= mAlphaSize)) {
                                    result = config;
                                    break;
                                }
                    }
                } } catch (Throwable e) { Utils.printException(e); }
            }

            // When no pass matches, the first config EGL returned is used, so a non-empty list
            // always yields a config.
            if (result == null) {
                if (configs.length <= 0) {
                    return null;
                }
                else result = configs[0];
            }

            D.config = result;
            Utils.printDebug("EGL: chooseConfig: we chose: " + printCfgBrief(D));

            return result;
        }

        /**
         * Requested channel and buffer sizes in bits, set once by the constructor and only read
         * afterwards.
         */
        protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        protected int mDepthSize;
        protected int mStencilSize;

        /**
         * Minimum multisample count. The value 0 means multisampled configs are rejected in passes
         * 1 to 4.
         */
        protected int mAA_SampleCount;
    }
}
