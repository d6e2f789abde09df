package com.pridatra.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.Date;

import org.apache.http.cookie.Cookie;

/**
 * One AsyncHttpClient for the whole app. Its cookie store is a PersistentCookieStore, so the
 * cookie a login sets is sent with later requests and survives a restart.
 */
public class HttpUtils {
	private static AsyncHttpClient sClient = new AsyncHttpClient();
	private static boolean sHasCookieStore = false;

	public static AsyncHttpClient getClient() {
		return sClient;
	}

	private static void initCookieStore(Context context) {
		if (!sHasCookieStore) {
			sClient.setCookieStore(new PersistentCookieStore(context.getApplicationContext()));
			sHasCookieStore = true;
		}
	}

	public static void get(Context context, String url, AsyncHttpResponseHandler handler) {
		initCookieStore(context);
		sClient.get(context, url, handler);
	}

	public static void post(Context context, String url, RequestParams params,
			AsyncHttpResponseHandler handler) {
		initCookieStore(context);
		sClient.post(context, url, params, handler);
	}

	/**
	 * True while no unexpired cookie is stored.
	 */
	public static boolean isExpired(Context context) {
		Date now = new Date();
		for (Cookie c : new PersistentCookieStore(context.getApplicationContext()).getCookies()) {
			if (!c.isExpired(now)) {
				return false;
			}
		}
		return true;
	}
}
