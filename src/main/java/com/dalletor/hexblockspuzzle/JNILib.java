/*
 * Declares the static native entry points between the Java side and the native game library. They
 * cover start-up and the per-frame step, purchase, reward and ad events, app lifecycle, music, log
 * text, remote data and input. The class loads that library when it is first initialized.
 */
package com.dalletor.hexblockspuzzle;

import android.content.res.AssetManager;

public class JNILib
{

	static
	{
		// On Android this loads libgame.so from the app's native libraries before any native
		// method here can be called; a missing library makes class initialization throw
		// UnsatisfiedLinkError.
		System.loadLibrary("game");
	}


	public native static int init(int api,
								AssetManager am, String path, String runPath, String locale,
								int dpi, String android_id, float horDpi, int bits);
	
	public native static int step();

	public native static void onSkuDetails(String price, String currency);

	public native static void onItem(String itemId, int howMuch);

	public native static void onReward(int reward);
	
	public native static void onClosedInterstitial();
	public native static void forceLoad();

	public native static void onConnectingStarted();
	public native static void onConnectingEnded();
	
	public native static void add_to_log_view(String line);
	public native static String get_log_view_text();
	
	public native static void onAppPaused();
	public native static void onAppResumed();
	
	public native static void openAdStart();
	public native static void openAdEnd();
	
	public native static void onTextURLComplete(String rawUrl);
	
	public native static void fadeoutMusic();
	public native static void fadeinMusic();
	
	public native static void achievementReportedCallback(String achievementId, int result);
	
	public native static void onGPSLoginAttempt();
	
	public native static void onRemoteDataReceived(byte[] data);

	public native static void close();
	
	public native static void onStallStarted();
	public native static void onStallEnded();
	
	public native static long getTotalRAMInKbs();

	public native static int shouldDoSnapshots();

	public native static void fireSplashFadout();

	public native static int getFrameCount();
	
	public native static String getLevelInfo(AssetManager am);

	//Touch etc stuff

	public static native void onSurfaceCreated(int sx, int sy);
	public static native void onSurfaceChanged(int sx, int sy);
	public static native void onKeyUp(int key);
	public static native void onKeyDown(int key);

	public static native void onTouchMove(float x, float y, int index);
	public static native void onTouchBegin(float x, float y, int index);
	public static native void onTouchEnd(float x, float y, int index);
}
