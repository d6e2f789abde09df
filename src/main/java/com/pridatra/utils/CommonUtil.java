/*
 * Static helpers shared by the app. They check stored login credentials and detect the welcome
 * text on a login reply. They keep per-tab lists of URLs and per-tab next-page URLs in
 * process-wide maps. They also report Wi-Fi and network state and turn site-relative links into
 * absolute URLs.
 */
package com.pridatra.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommonUtil {
	public static final String YYBBS_LOGIN_URL = "http://bbs.yys5.com/logging.php?action=login";

	private static HashMap<String, List<String>> sUrlMap = new HashMap<String, List<String>>();
	private static HashMap<String, String> sNxtUrlMap = new HashMap<String, String>();
	
	
	/**
	 * True only when both the saved user and password are non-empty and HttpUtils does not report
	 * the session as expired.
	 */
	public static boolean hasAccount(Context c){
		SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(c);
		String user = prefs.getString("user", "");
		String pass = prefs.getString("pass", "");
		return !user.equals("") && !pass.equals("") && !HttpUtils.isExpired(c);
	}
	
	/**
	 * A wrong name or password comes back as a page without the welcome.
	 */
	public static boolean isLoginWelcome(byte[] page){
		return new String(page, Charset.forName("gbk")).contains("欢迎您回来");
	}
	
	/**
	 * Appends to the tab's existing list, keeping duplicates; the caller's list is copied, not
	 * stored.
	 */
	public static void putUrls(String tabName, List<String> lUrls){
		if(sUrlMap.containsKey(tabName)){
			List<String> lTmp = sUrlMap.get(tabName);
			for(String s : lUrls){
				lTmp.add(s);
			}
		}else{
			List<String> lTmp = new ArrayList<String>();
			for(String s : lUrls){
				lTmp.add(s);
			}
			sUrlMap.put(tabName, lTmp);
		}
	}
	
	/**
	 * Returns the stored list itself, so changes by the caller affect the map. An unknown tab gets
	 * a fresh empty list that is not stored.
	 */
	public static List<String> getUrls(String tabName){
		if(sUrlMap.get(tabName) != null){
			return sUrlMap.get(tabName);			
		}else{
			return new ArrayList<String>();
		}
	}
	
	public static void removeUrls(String tabName){
		if(sUrlMap.containsKey(tabName)){
			sUrlMap.remove(tabName);
		}
	}
	
	public static boolean hasUrls(String tabName){
		return !((sUrlMap.get(tabName) == null) || (sUrlMap.get(tabName).size() == 0));
	}
	
	public static void putNxtUrl(String tabName, String url){
		sNxtUrlMap.put(tabName, url);
	}
	
	public static String getNxtUrl(String tabName){
		return sNxtUrlMap.get(tabName);
	}
	
	public static void removeNxtUrl(String tabName){
		if(sNxtUrlMap.containsKey(tabName)){
			sNxtUrlMap.remove(tabName);
		}
	}
	
	/**
	 * A stored empty string counts as having no next URL, the same as a missing entry.
	 */
	public static boolean hasNxtUrl(String tabName){
		return !(sNxtUrlMap.get(tabName) == null || sNxtUrlMap.get(tabName).equals(""));
	}
	
	public static boolean isWifiConnected(Context context){
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // getNetworkId is -1 when Wi-Fi is on but not associated with a network, so that case
        // returns false.
        if (wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getNetworkId() != -1) {
			return true;
		}else {
			return false;
		}
	}
	
	public static boolean isNetworkAvailable(Context context){
		ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        return conn.getActiveNetworkInfo()==null?false:conn.getActiveNetworkInfo().isConnected();  
	}
	
	/**
	 * A url containing "http" anywhere, or containing mainUrl, is returned unchanged, and so is a
	 * null url. Otherwise the two are joined with exactly one slash: base "B" with "/x" or "x"
	 * gives "B/x", and base "B/" with "/x" gives "B/x". With no trailing slash, an empty url gives
	 * "B/".
	 */
	public static String getAbsUrl(String mainUrl, String url){
		if(url != null && url.indexOf("http") < 0 && url.indexOf(mainUrl) < 0){
			if(mainUrl.lastIndexOf("/") != mainUrl.length() - 1){
				/**
				 1. 以http://翻译开头的直接用
				 2. 以yys5.com翻译开头的直接用
				 3. 以/开头的翻译成yys5.com后加在url后
				 4. 其它的直接加在url后
				 */
				if(url.startsWith("/")){
					url = mainUrl + url;
				}else{
					url = mainUrl + "/" + url;
				}
				
			}else{
				if(url != null && url.length() > 0){
					if(url.substring(0, 1).equals("/")){
						url = mainUrl + url.substring(1);
					}else{
						url = mainUrl + url;
					}
				}else{
					url = mainUrl;
				}
			}
		}
		
		return url;
	}
}
