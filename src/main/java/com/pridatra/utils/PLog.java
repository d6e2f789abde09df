/*
 * Sends debug messages to the Android log under one fixed tag.
 */
package com.pridatra.utils;

import android.util.Log;

public class PLog {
	private static String LOG_TAG = "YYS5";
	public static void log(String text) {
		Log.d(LOG_TAG, text);
	}
}
