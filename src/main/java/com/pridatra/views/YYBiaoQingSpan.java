package com.pridatra.views;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

public class YYBiaoQingSpan extends DynamicDrawableSpan{
	private Drawable drawable;
	private String file, path;
	private static final String phizPath = "phiz/";
	private static final int width = 70, height = 70;
	
	/**
	 * path is "phiz/" plus the file name. For example, "em12.gif" gives "phiz/em12.gif".
	 */
	public YYBiaoQingSpan(String file) {
		this.file = file;
		this.path = phizPath+file;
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
		// Always returns an empty string.
		return String.format("");
	}
}
