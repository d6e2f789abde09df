/*
 * Reads tab definitions from the tab_infos.xml asset with a pull parser, builds TabInfo objects
 * and groups them into lists by type. START_TAG handling fills the current tab's string fields
 * from element text, opens a map when login_info, filter_info or query_info begins, and puts any
 * other element into whichever maps are open. END_TAG handling attaches those maps to the tab and
 * files the finished tab into its group. The current tab and the three maps are state carried
 * across events, so sections must nest inside a tab_info element.
 */
package com.pridatra.utils;

import android.content.Context;
import android.util.Xml;

import com.pridatra.forum.beans.TabInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class TabHelper {
	/**
	 * The outer list follows the order in which each type first appears, and inner lists keep
	 * document order. Exceptions from opening the asset or from parsing propagate to the caller.
	 */
	public static List<List<TabInfo>> getTabInfos(Context context) throws Exception {
		InputStream input = context.getAssets().open("tab_infos.xml");
		List<List<TabInfo>> result = new ArrayList<List<TabInfo>>();
		
		TabInfo tab = null;
		Map<String, String> loginMap = null, queryMap = null, filterMap = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(input, "UTF-8");
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch(event) {
			case XmlPullParser.START_TAG:
				// Elements before the first tab_info or between tabs are ignored, because tab is
				// null there.
				if("tab_info".equals(parser.getName())) {
					tab = new TabInfo();
				}
				
				if(tab != null) {
					// nextText leaves the parser on the element's END_TAG, which the next() at the
					// loop end steps past, so END_TAG handling never sees these simple fields.
					if("name".equals(parser.getName())) {
						tab.name = parser.nextText();
						break;
					}
					
					if("cnname".equals(parser.getName())) {
						tab.cnname = parser.nextText();
						break;
					}
					
					if("type".equals(parser.getName())) {
						tab.type = parser.nextText();
						break;
					}
					
					if("encoding".equals(parser.getName())) {
						tab.encoding = parser.nextText();
						break;
					}
					
					if("base_url".equals(parser.getName())) {
						tab.base_url = parser.nextText();
						break;
					}
					
					if("login_url".equals(parser.getName())) {
						tab.login_url = parser.nextText();
						break;
					}
					
					if("query_url".equals(parser.getName())) {
						tab.query_url = parser.nextText();
						break;
					}
					
					if("second_query_url".equals(parser.getName())) {
						tab.second_query_url = parser.nextText();
						break;
					}
					
					if("pre_content_replace_regex".equals(parser.getName())) {
						tab.pre_content_replace_regex = parser.nextText();
						break;
					}
					
					if("pre_content_replace_char".equals(parser.getName())) {
						tab.pre_content_replace_char = parser.nextText();
						break;
					}
					
					if("content_replace_regex".equals(parser.getName())) {
						tab.content_replace_regex = parser.nextText();
						break;
					}
					
					if("content_replace_char".equals(parser.getName())) {
						tab.content_replace_char = parser.nextText();
						break;
					}
					
					if("post_content_replace_regex".equals(parser.getName())) {
						tab.post_content_replace_regex = parser.nextText();
						break;
					}
					
					if("post_content_replace_char".equals(parser.getName())) {
						tab.post_content_replace_char = parser.nextText();
						break;
					}
					
					// Opening a section only creates its map; the child elements reach the put
					// calls below on later START_TAG events.
					if("login_info".equals(parser.getName())) {
						loginMap = new HashMap<String, String>();
						break;
					}
					
					if("filter_info".equals(parser.getName())) {
						filterMap = new HashMap<String, String>();
						break;
					}
					
					if("query_info".equals(parser.getName())) {
						queryMap = new HashMap<String, String>();
						break;
					}
					
					
					// An unrecognised element inside an open section becomes a key with its text
					// as the value, and a repeated name overwrites the earlier value.
					if(loginMap != null) {
						loginMap.put(parser.getName(), parser.nextText());
					}
					
					if(filterMap != null) {
						filterMap.put(parser.getName(), parser.nextText());
					}
					
					if(queryMap != null) {
						queryMap.put(parser.getName(), parser.nextText());
					}
				}
				break;
			
			case XmlPullParser.END_TAG:
				// Closing a section hands its map to the tab and clears the variable, so later
				// elements stop going into it.
				if("login_info".equals(parser.getName())) {
					tab.loginInfo = loginMap;
					loginMap = null;
				}
				
				if("filter_info".equals(parser.getName())) {
					tab.filterInfo = filterMap;
					filterMap = null;
				}
				
				if("query_info".equals(parser.getName())) {
					tab.queryInfo = queryMap;
					queryMap = null;
				}
				
				// group tabs of the same type into one list
				if("tab_info".equals(parser.getName())) {
					// Finds an existing group by comparing type with the first tab in each list,
					// so every tab needs a type element. For example, types forum, news, forum
					// give [[forum, forum], [news]].
					int index = -1;
					for(int i=0; i<result.size(); i++) {
						if(result.get(i).get(0).type.equals(tab.type)) {
							index = i;
							break;
						}
					}
					if(index != -1) {
						List<TabInfo> tmp = result.get(index);
						tmp.add(tab);
					} else {
						List<TabInfo> tmp = new ArrayList<TabInfo>();
						tmp.add(tab);
						result.add(tmp);
					}
					tab = null;
				}
				break;
			}
			
			event = parser.next();
		}
		input.close();
		return result;
	}

	
}
