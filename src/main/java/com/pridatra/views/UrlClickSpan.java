/*
 * Holds a thread ID, and its second constructor also builds menu labels: first one to open the
 * thread by ID, then one per image URL in imgs order. onClick and onItemClick take no action.
 */
package com.pridatra.views;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public class UrlClickSpan extends ClickableSpan implements AdapterView.OnItemClickListener {

	private String tid;
	private Context mContext;

	private ArrayList<String> imgs = null,  allImgs = null;
	private ArrayList<String> data = null;
	public UrlClickSpan(Context c, String tid) {
		this.tid = tid;
		mContext = c;
	}
	
	/**
	 * Label 0 is for the thread, and label i+1 is for imgs.get(i), so adapter position p maps to
	 * image p-1; two images give three labels. imgs must not be null, since its size is read.
	 */
	public UrlClickSpan(Context c, String tid, ArrayList<String> imgs, ArrayList<String> allImgs) {
		mContext = c;
		this.tid = tid;
		this.imgs = imgs;
		this.allImgs = allImgs;
		data = new ArrayList<String>();
		data.add("打开ID为 " + tid + " 的龙空帖子");
		for (int i = 0, len = imgs.size(); i < len; i++) {
			Log.d("data url",imgs.get(i));
			data.add("打开图片\n" + imgs.get(i));
		}
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	}
}
