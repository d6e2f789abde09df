/*
 * Maps a parsed Jsoup document to a ForumDesc for the forum screens. getForum is the only method
 * and the entry point; it does not read any fields of the document.
 */
package com.pridatra.utils;

import com.pridatra.forum.beans.ForumDesc;

import org.jsoup.nodes.Document;

public class DocHelper {
	private static final String FORUM_CHILD_TITLE_FILTER = "";
	private static final String FORUM_CHILD_LINK_FILTER = "";
	private static final String FORUM_CHILD_DESC_FILTER = "";
	
	private static final String FORUM_CHILD_FILTER = "";
	
	private static final String FORUM_CHILD_ITEM_FILTER = "";
	private static final String FORUM_CHILD_ITEM_TITLE_FILTER = "";
	private static final String FORUM_CHILD_ITEM_LINK_FILTER = "";
	private static final String FORUM_CHILD_ITEM_AUTHOR_FILTER = "";
	private static final String FORUM_CHILD_ITEM_TIME_FILTER = "";
	
	private static final String FORUM_CHILD_ITEM_NEXT_FILTER = "";
	
	private static final String FORUM_CHILD_ITEM_CONTENT_ITEM_FILTER = "";
	
	private static final String FORUM_CHILD_ITEM_CONTENT_NEXT_FILTER = "";
	
	private static final String FORUM_CHILD_FOCUS_FILTER = "";
	private static final String FORUM_CHILD_FOCUS_TITLE_FILTER = "";
	private static final String FORUM_CHILD_FOCUS_LINK_FILTER = "";
	private static final String FORUM_CHILD_FOCUS_AUTHOR_FILTER = "";
	private static final String FORUM_CHILD_FOCUS_FORUM_FILTER = "";
	
	
	/**
	 * Returns null for a null document, after logging the case through PLog. Otherwise it returns
	 * a newly built ForumDesc with none of its fields set, so callers must handle both null and a
	 * blank result.
	 */
	public static ForumDesc getForum(Document doc){
		if(doc == null){
			PLog.log("Doc is null in DocHelper.getForum");
			return null;
		}
		ForumDesc desc = new ForumDesc();
		
		return desc;
	}
}
