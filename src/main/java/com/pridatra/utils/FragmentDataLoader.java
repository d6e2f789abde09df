package com.pridatra.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Loads the page named by the "url" argument; a failed fetch gives null.
 */
public class FragmentDataLoader extends AsyncTaskLoader<Document> {
	private Bundle mArgs;

	public FragmentDataLoader(Context context, Bundle args) {
		super(context);
		mArgs = args;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public Document loadInBackground() {
		try {
			return Jsoup.connect(mArgs.getString("url")).get();
		} catch (IOException e) {
			return null;
		}
	}
}
