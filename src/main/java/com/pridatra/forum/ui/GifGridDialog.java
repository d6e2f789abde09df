/*
 * Shows a floating grid of the face images in the assets' gif folder. Tapping one sends message
 * 1000 with "gif/" plus the file name to the caller's Handler and closes the dialog.
 */
package com.pridatra.forum.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pridatra.forum.adapters.GifGridAdapter;
import com.pridatra.forum.yys5.R;

import java.io.IOException;

public class GifGridDialog extends Dialog {
	public static final String YYBBS = "http://bbs.yys5.com";
	private Context mContext;
	private Handler mHandler;
	private String[] mFaceUrls;

	public GifGridDialog(Context context, Handler h) {
		super(context, R.style.Theme_FloatDialog);
		mContext = context;
		mHandler = h;
		setContentView(R.layout.gif_grid);
		loadGifData();
	}

	private void loadGifData() {
		AssetManager am = mContext.getAssets();
		try {
			// These names back both the grid adapter and the click lookup, so grid positions index
			// straight into mFaceUrls.
			mFaceUrls = am.list("gif");
		} catch (IOException e) {
			e.printStackTrace();
		}
		GridView grid = (GridView) findViewById(R.id.gridGif);
		grid.setAdapter(new GifGridAdapter(mContext, mFaceUrls));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String url = "gif/" + mFaceUrls[position];
				// ForumPostActivity's handler expects exactly this message code and path form.
				mHandler.sendMessage(mHandler.obtainMessage(1000, url));
				GifGridDialog.this.dismiss();
			}
		});
	}
}
