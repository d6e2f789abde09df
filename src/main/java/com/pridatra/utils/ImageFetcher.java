package com.pridatra.utils;

/**
 * Image getter slot of YYContentAdapter; the adapter only declares it.
 */
public class ImageFetcher {
}
