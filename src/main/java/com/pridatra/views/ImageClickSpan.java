/*
 * A clickable span on an inline image that opens ImageListActivity, passing the clicked URL as
 * "url" and the view's full image list as "urls". onClick casts the tapped view to
 * BaseSpannableTextView, so the span works only inside that view. The list given to the
 * constructor is stored, but onClick reads the list from the view.
 */
package com.pridatra.views;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.pridatra.forum.ui.ImageListActivity;

import java.util.ArrayList;

public class ImageClickSpan extends ClickableSpan{

	public ImageClickSpan(Context c, String url, ArrayList<String> imgs) {
		this.url = url;
		this.images = imgs;
		mContext = c;
	}

	private String url;
	private ArrayList<String> images;
	private Context mContext;
	
	public String getUrl() {
		return url;
	}
	
	@Override
	public void onClick(View view) {
		Intent intent = new Intent(mContext, ImageListActivity.class);
		intent.putExtra("url", url);
		intent.putStringArrayListExtra("urls", ((BaseSpannableTextView)view).getImages());
		mContext.startActivity(intent);
	}
}
