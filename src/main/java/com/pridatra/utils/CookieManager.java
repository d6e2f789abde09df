/*
 * Keeps three kinds of saved state. Per-tab lists of image URLs live in a static map. Searched
 * book titles live in the "search_books" preferences. Login cookies live in preferences named
 * after the package. setCookie writes a cookie store as name/value pairs plus the reserved keys
 * "domain" and "expired_date", and getCookie rebuilds a BasicCookieStore from them. hasCookieInfo
 * and syncCookie both read through getCookie; syncCookie copies the cookies into the WebView
 * cookie manager.
 */
package com.pridatra.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class CookieManager {
	private static Map<String, ArrayList<String>> sTabUrlList
		= new HashMap<String, ArrayList<String>>();
	public static String mCurBook = "";
	
	public static void clearImgUrl(String tabName) {
		// Stores null rather than removing the key, so getImgUrls returns null until storeImgUrl
		// creates a new list.
		sTabUrlList.put(tabName, null);
	}
	
	public static void storeImgUrl(String tabName, String url) {
		ArrayList<String> tmp = sTabUrlList.get(tabName);
		
		if(tmp == null){
			tmp = new ArrayList<String>();
			sTabUrlList.put(tabName, tmp);
		}
		
		// Linear scan keeps each URL once per tab; a repeat is ignored.
		for (int i = 0;i < tmp.size();i ++) {
			if(url.equals(tmp.get(i))){
				return;
			}
		}
		
		tmp.add(url);
	}
	
	public static ArrayList<String> getImgUrls(String tabName){
		return sTabUrlList.get(tabName);
	}
	
	//for search book------------------------------------------------------------------------------
	public static List<String> getBookTitles(Context context) {
		// Titles are the keys of the preference file, sorted; Arrays.asList gives a fixed-size
		// list backed by the array.
		SharedPreferences pref = context.getSharedPreferences("search_books", Context.MODE_PRIVATE);
		Map<String, String> mapBooks = (Map<String, String>) pref.getAll();
		String[] ss = new String[mapBooks.size()];
		int i = 0;
		for(String t : mapBooks.keySet()){
			ss[i] = t;
			i ++;
		}
		Arrays.sort(ss);
		return Arrays.asList(ss);
	}
	
	public static void saveBook(Context context, String book) {
		SharedPreferences pref = context.getSharedPreferences("search_books", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// The title is both key and value, so saving the same title twice keeps one entry.
		editor.putString(book, book);
		editor.apply();
	}

	public static void deleteBook(Context context, String book) {
		SharedPreferences pref = context.getSharedPreferences("search_books", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(book);
		editor.apply();
	}
	
	//for saving cookie--------------------------------------------------------------------
	public static CookieStore getCookie(Context context){
		// Every key other than the two reserved ones becomes a cookie, so this preference file
		// must hold only the entries setCookie writes.
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		Map<String, String> mapCookie = (Map<String, String>) pref.getAll();
		CookieStore cookies = new BasicCookieStore();
		String dt = "";
		String domain = "";
		for(String k : mapCookie.keySet()){
			if("expired_date".equals(k)){
				dt = mapCookie.get(k);
			}else if("domain".equals(k)){
				domain = mapCookie.get(k);
			}else{
				Cookie c = new BasicClientCookie(k, mapCookie.get(k)); 
				cookies.addCookie(c);
			}
		}
		
		// One saved domain is applied to every cookie.
		if(!TextUtils.isEmpty(domain)){
			for(int i = 0;i < cookies.getCookies().size();i ++){
				BasicClientCookie c = (BasicClientCookie)cookies.getCookies().get(i);
				try {
					c.setDomain(domain);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Every cookie gets the same expiry, the earliest one stored by setCookie.
		if(!TextUtils.isEmpty(dt)){
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for(int i = 0;i < cookies.getCookies().size();i ++){
				BasicClientCookie c = (BasicClientCookie)cookies.getCookies().get(i);
				try {
					Date d = df.parse(dt);
					c.setExpiryDate(d);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return cookies;
	}
	
	public static void setCookie(Context context, String domain, CookieStore cks){
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Clearing first replaces any previously saved cookies with exactly this store's contents.
		editor.clear();
		Date smallDt = null;
		for(Cookie c : cks.getCookies()){
			editor.putString(c.getName(), c.getValue());
			
			if(c.getExpiryDate() != null){
				if(smallDt == null){
					smallDt = c.getExpiryDate();
				}else{
					// Keeps the earliest expiry date, so the saved session ends when its first
					// cookie would expire.
					if(smallDt.compareTo(c.getExpiryDate()) > 0){
						smallDt = c.getExpiryDate();
					}
				}
			}
			
			// Only one domain is kept; the last cookie that has a domain wins.
			if(c.getDomain() != null){
				editor.putString("domain", c.getDomain());
			}
		}
		
		if(smallDt != null){
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String s = df.format(smallDt);
			editor.putString("expired_date", s);
		}
		
		editor.apply();
	}
	
	public static boolean hasCookieInfo(Context context){
		CookieStore cookies = getCookie(context);
		
		// No cookies gives false. Cookies without a saved expiry give true. Otherwise the result
		// is whether the shared expiry, checked on the first cookie that has one, is still in the
		// future.
		boolean hasCookie = cookies.getCookies().size() > 0;
		if(hasCookie){
			for(int i = 0;i < cookies.getCookies().size();i ++){
				BasicClientCookie c = (BasicClientCookie)cookies.getCookies().get(i);
				if(c.getExpiryDate() != null){
					return c.getExpiryDate().compareTo(new Date()) > 0;
				}
			}
			
			return true;
		}else{
			return false;
		}
	}
	
	public static void syncCookie(Context context, String domain, String url){
		CookieSyncManager.createInstance(context);
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Session and expired cookies are cleared from the WebView store before the saved ones are
        // set for url.
        cookieManager.removeSessionCookie();
        cookieManager.removeExpiredCookie();
		for(Cookie c : CookieManager.getCookie(context).getCookies()){
			String cookie = c.getName()  + "=" + c.getValue();
			cookieManager.setCookie(url, cookie);
		}
        CookieSyncManager.getInstance().sync();
	}
}
