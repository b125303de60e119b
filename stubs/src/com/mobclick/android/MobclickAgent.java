package com.mobclick.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics and feedback SDK, which is not served: it only logs what the app
 * reports, and the feedback screen it would open is not there.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onError(Context context) {
		Log.d(TAG, "onError " + context);
	}

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context);
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context);
	}

	public static void onEvent(Context context, String event) {
		Log.d(TAG, "onEvent " + event);
	}

	public static void onEvent(Context context, String event, String label) {
		Log.d(TAG, "onEvent " + event + ": " + label);
	}

	public static void enterPage(Context context, String page) {
		Log.d(TAG, "enterPage " + page);
	}

	public static void openFeedbackActivity(Context context) {
		Log.d(TAG, "openFeedbackActivity " + context);
	}
}
