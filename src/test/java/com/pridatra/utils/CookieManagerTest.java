/*
 * Checks three stores of CookieManager: the login cookie, which counts only until its expiry; the
 * saved search books, which come back sorted and shrink on delete; and the image URLs kept under a
 * key, each URL once in the order first stored, with null once the key is cleared.
 */
package com.pridatra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CookieManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Saves one auth cookie for bbs.yys5.com that expires expiresInMs from now; a negative value
	 * gives a cookie that has already expired.
	 */
	private void saveCookie(long expiresInMs) {
		BasicClientCookie c = new BasicClientCookie("auth", "token");
		c.setDomain("bbs.yys5.com");
		c.setExpiryDate(new Date(System.currentTimeMillis() + expiresInMs));
		BasicCookieStore store = new BasicCookieStore();
		store.addCookie(c);
		CookieManager.setCookie(context, "bbs.yys5.com", store);
	}

	@Test
	public void savedCookieCountsUntilItExpires() {
		assertFalse(CookieManager.hasCookieInfo(context));
		saveCookie(3600000);
		Cookie c = CookieManager.getCookie(context).getCookies().get(0);
		assertEquals("auth", c.getName());
		assertEquals("token", c.getValue());
		assertEquals("bbs.yys5.com", c.getDomain());
		assertTrue(CookieManager.hasCookieInfo(context));

		// Saving again replaces the stored cookie, so an expiry an hour ago turns hasCookieInfo
		// false.
		saveCookie(-3600000);
		assertFalse(CookieManager.hasCookieInfo(context));
	}

	@Test
	public void searchBooksAreListedSortedUntilDeleted() {
		CookieManager.saveBook(context, "星河纪");
		CookieManager.saveBook(context, "北境");
		// The titles come back sorted rather than in saving order: 北境 was saved second but is
		// listed first.
		assertEquals(Arrays.asList("北境", "星河纪"), CookieManager.getBookTitles(context));
		CookieManager.deleteBook(context, "北境");
		assertEquals(Arrays.asList("星河纪"), CookieManager.getBookTitles(context));
	}

	@Test
	public void imageUrlsAreKeptOnceEach() {
		CookieManager.storeImgUrl("图片", "http://pic.example/img/red.png");
		CookieManager.storeImgUrl("图片", "http://pic.example/img/red.png");
		CookieManager.storeImgUrl("图片", "http://pic.example/img/blue.png");
		assertEquals(Arrays.asList("http://pic.example/img/red.png", "http://pic.example/img/blue.png"),
				CookieManager.getImgUrls("图片"));
		CookieManager.clearImgUrl("图片");
		// After clearing, the key gives null rather than an empty list.
		assertNull(CookieManager.getImgUrls("图片"));
	}
}
