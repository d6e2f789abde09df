package com.pridatra.utils;

import android.content.Context;

/**
 * Holds what a post's image tags need: the context, the cache name and the forum's base URL.
 * YYContentAdapter keeps one; nothing else is called on it.
 */
public class ImageTagHandler {
	private Context mContext;
	private String mCacheName;
	private String mBaseUrl;

	public ImageTagHandler(Context context, String cacheName, String baseUrl) {
		mContext = context;
		mCacheName = cacheName;
		mBaseUrl = baseUrl;
	}
}
