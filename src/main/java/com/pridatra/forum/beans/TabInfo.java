/*
 * Holds one tab's settings: names, encoding, login and query URLs with their parameter maps, and
 * three regex and replacement pairs. It flattens these into a Parcel and rebuilds them from one.
 * writeToParcel and the private Parcel constructor must handle fields in the same order: five
 * strings, the login map, two URL strings, the query map, the filter map, then seven trailing
 * strings. Each map is sent as a count followed by key and value string pairs, and CREATOR is the
 * hook Android calls to rebuild an instance.
 */
package com.pridatra.forum.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class TabInfo implements Parcelable
{
	public String name;
	public String cnname;
	public String type;
	public String encoding;
	public String login_url;
	public Map<String, String> loginInfo;
	public String base_url;
	public String query_url;
	public Map<String, String> queryInfo;
	public Map<String, String> filterInfo;
	/**
	 * LOGIN_URL and QUERY_URL are never written to the parcel, so a rebuilt instance gets these
	 * initializer values again.
	 */
	public String LOGIN_URL = "login_url";
	public String QUERY_URL = "query_url";
	
	public String pre_content_replace_regex;
	/**
	 * The replacement strings start empty, but the parcel constructor overwrites them with
	 * whatever was written, including null.
	 */
	public String pre_content_replace_char = "";
	
	public String content_replace_regex;
	public String content_replace_char = "";
	
	public String post_content_replace_regex;
	public String post_content_replace_char = "";
	
	public String second_query_url;
	
	/**
	 * Leaves every map null and every unset string null until the caller fills them.
	 */
	public TabInfo()
	{
		
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. A change on one side must be
	 * mirrored on the other, or every later read shifts onto the wrong field.
	 */
	private TabInfo(Parcel in) {
        name = in.readString();
        cnname = in.readString();
        type = in.readString();
        encoding = in.readString();
        login_url = in.readString();
        /* loginInfo */
        int iCnt = 0;
        String key, value;
        // Each map is rebuilt as a new HashMap. A null map that was written as count 0 therefore
        // comes back empty rather than null.
        iCnt = in.readInt();
        loginInfo = new HashMap<String, String>();
        for (int i = 0; i < iCnt; i ++) {
            key = in.readString();
            value = in.readString();
            loginInfo.put(key, value);
        }
        
        base_url = in.readString();
        query_url = in.readString();
        /* queryInfo */
        iCnt = in.readInt();
        queryInfo = new HashMap<String, String>();
        for (int i = 0; i < iCnt; i ++) {
            key = in.readString();
            value = in.readString();
            queryInfo.put(key, value);
        }
        /* filterInfo */
        iCnt = in.readInt();
        filterInfo = new HashMap<String, String>();
        for (int i = 0; i < iCnt; i ++) {
            key = in.readString();
            value = in.readString();
            filterInfo.put(key, value);
        }
        
        pre_content_replace_regex = in.readString();
        pre_content_replace_char = in.readString();
        content_replace_regex = in.readString();
        content_replace_char = in.readString();
        post_content_replace_regex = in.readString();
        post_content_replace_char = in.readString();
        second_query_url = in.readString();   
    }
	
	@Override
	public int describeContents() {
		// Nothing in the parcel is a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(cnname);
        dest.writeString(type);
        dest.writeString(encoding);
        dest.writeString(login_url);

        // A null map is written as count 0 so the reader's loop runs zero times and the following
        // fields stay aligned.
        if (loginInfo != null) {
            dest.writeInt(loginInfo.size());
            // Key order follows the map's own iteration. The reader doesn't depend on it because
            // it rebuilds the map by key.
            for(String key:loginInfo.keySet()) {
                String value = loginInfo.get(key);
                dest.writeString(key);
                dest.writeString(value);
            }
        } else {
            dest.writeInt(0);
        }
        
        dest.writeString(base_url);
        dest.writeString(query_url);
        
        if (queryInfo != null) {
            dest.writeInt(queryInfo.size());
            for(String key:queryInfo.keySet()) {
                String value = queryInfo.get(key);
                dest.writeString(key);
                dest.writeString(value);
            }
        } else {
            dest.writeInt(0);
        }
        
        if (filterInfo != null) {
            dest.writeInt(filterInfo.size());
            for(String key:filterInfo.keySet()) {
                String value = filterInfo.get(key);
                dest.writeString(key);
                dest.writeString(value);
            }
        } else {
            dest.writeInt(0);
        }
        
        dest.writeString(pre_content_replace_regex);
        dest.writeString(pre_content_replace_char);
        dest.writeString(content_replace_regex);
        dest.writeString(content_replace_char);
        dest.writeString(post_content_replace_regex);
        dest.writeString(post_content_replace_char);
        dest.writeString(second_query_url);
	}
	
	/**
	 * Android looks up this static field by name to rebuild instances. createFromParcel delegates
	 * to the private constructor, and newArray supplies typed arrays.
	 */
	public static final Parcelable.Creator<TabInfo> CREATOR = new Parcelable.Creator<TabInfo>() {
		public TabInfo createFromParcel(Parcel in) {
			return new TabInfo(in);
		}

		public TabInfo[] newArray(int size) {
			return new TabInfo[size];
		}
	};
}
