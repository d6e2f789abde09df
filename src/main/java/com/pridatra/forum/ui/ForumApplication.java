/*
 * Application-wide holder, reached through getApplicationContext, for the parsed forum index and
 * three reload flags. One screen sets a flag; another checks it in onResume, clears it and
 * reloads, as ContentActivity does with the content flag.
 */
package com.pridatra.forum.ui;

import android.app.Application;

import com.pridatra.forum.beans.ForumDesc;
import com.pridatra.utils.DocHelper;

import org.jsoup.nodes.Document;

public class ForumApplication extends Application {
	
	private ForumDesc mForum;
	private boolean mReloadSubForum = false;
	/**
	 * Kept in memory only; it starts false in each new process.
	 */
	private boolean mReloadContent = false;
	private boolean mReloadMain = false;

	@Override
    public void onCreate() {
        super.onCreate();
    }
	
	public boolean isReloadSubForum() {
		return mReloadSubForum;
	}

	public void setReloadSubForum(boolean reloadSubForum) {
		this.mReloadSubForum = reloadSubForum;
	}
	
	public boolean isReloadContent() {
		return mReloadContent;
	}

	public void setReloadContent(boolean reloadContent) {
		this.mReloadContent = reloadContent;
	}
	
	public boolean isReloadMain() {
		return mReloadMain;
	}

	public void setReloadMain(boolean reloadMain) {
		this.mReloadMain = reloadMain;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Replaces the stored forum description with the one DocHelper.getForum builds from the
	 * document.
	 */
	public void setForumIndexData(Document doc)
	{
		mForum = DocHelper.getForum(doc);
	}
	
	public ForumDesc getForum()
	{
		return mForum;
	}
}
