package com.pridatra.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import com.pridatra.forum.yys5.R;

import java.io.IOException;
import java.io.InputStream;

public class YYBiaoQingSpan extends DynamicDrawableSpan{
	private Drawable drawable;
	private String file, path;
	private static final String phizPath = "phiz/";
	private static final int width = 70, height = 70;
	
	/**
	 * path is "phiz/" plus the file name. For example, "em12.gif" gives "phiz/em12.gif". The
	 * drawable is that asset, or picture_error where it is missing, at width x height.
	 */
	public YYBiaoQingSpan(Context context, String file) {
		this.file = file;
		this.path = phizPath+file;
		try (InputStream in = context.getAssets().open(path)) {
			drawable = Drawable.createFromStream(in, path);
		} catch (IOException e) {
			drawable = context.getResources().getDrawable(R.drawable.picture_error);
		}
		drawable.setBounds(0, 0, width, height);
	}
	
	@Override
	public Drawable getDrawable() {
		return drawable;
	}
	
	public String getFile() {
		return file;
	}
	
	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return "";
	}
}
