/*
 * A TextView that shows the text built by HtmlDataParser and swaps its image placeholders for real
 * pictures. setSpannableText must run first: it stores the parser, whose image URL list and
 * position list share indexes, and sets the text with link movement so spans react to taps.
 * loadImage then walks the URLs. It decodes disk-cached files directly or asks the shared
 * ImageLoader, whose callbacks to this view place placeholder, bitmap or error spans at the
 * recorded positions.
 */
package com.pridatra.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pridatra.forum.yys5.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BaseSpannableTextView extends TextView implements ImageLoadingListener {

	/**
	 * This is set only by setSpannableText, and loadImage, both setSpan methods and getImages all
	 * read it.
	 */
	private HtmlDataParser parser;
	private Editable editor;
	private int off;
	private boolean isLoaded = false;
	/**
	 * Options for ImageLoader: an empty-URI drawable, disk caching, exact scaling, RGB_565 bitmaps
	 * and a 300 ms fade. Both constructors build the same options.
	 */
	private DisplayImageOptions mOptions = null;
	private Context context;

	public BaseSpannableTextView(Context _context) {
		super(_context);
		context = _context;
		mOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
	}

	public BaseSpannableTextView(Context _context, AttributeSet attrs) {
		super(_context, attrs);
		context = _context;
		init(_context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
	}

	/**
	 * Applies a span with the same drawable at every position holding this URL, since the same
	 * image can appear more than once and one span object holds only one position.
	 */
	private void setSpan(String url, ImageSpan span) {
		for (int j = 0; j < parser.getImages().size(); j++) {
			if (parser.getImages().get(j).equals(url)) {
				int pos[] = parser.getImagesPosition().get(j);
				((Spannable) getText()).setSpan(new ImageSpan(span.getDrawable()), pos[0], pos[1],
						Spanned.SPAN_COMPOSING);
			}
		}
	}

	/**
	 * Puts the span at the position recorded for index pos, relying on the URL and position lists
	 * lining up one to one.
	 */
	private void setSpan(String url, int pos, ImageSpan span) {
		int poss[] = parser.getImagesPosition().get(pos);
		((Spannable) getText()).setSpan(span, poss[0], poss[1],
				Spanned.SPAN_COMPOSING);
	}

	public void loadImage() {
		// pos counts iterations so that each URL's index matches its position entry. For a cached
		// file only that single occurrence is replaced, while loader callbacks go through the
		// URL-based setSpan and fill every occurrence.
		int pos = 0;
		for (String url : parser.getImages()) {
			File cacheFile = ImageLoader.getInstance().getDiskCache().get(url);
			if(cacheFile != null && cacheFile.exists()) {					
				try (FileInputStream in = new FileInputStream(cacheFile)) {
					setSpan(url, pos, new ImageSpan(context, BitmapFactory.decodeStream(in)));
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// The view itself is the listener, so results arrive through the onLoading methods
				// below.
				ImageLoader.getInstance().loadImage(url, mOptions, this);
			}
			pos ++; 
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {

		this.setSpan(imageUri, new ImageSpan(context, R.drawable.picture));
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
		this.setSpan(imageUri, new ImageSpan(context, bitmap));
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		this.setSpan(imageUri, new ImageSpan(context, R.drawable.picture_error));
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		// While a load is running, the picture drawable marks the spot; the same drawable is used
		// when a load is cancelled.
		this.setSpan(imageUri, new ImageSpan(context, R.drawable.picture));
	}

	public void setSpannableText(HtmlDataParser _parser) {
		parser = _parser;

		// LinkMovementMethod passes taps to the ClickableSpans in the text, such as ImageClickSpan
		// and LinkClickSpan.
		this.setMovementMethod(LinkMovementMethod.getInstance());
		super.setText(_parser.getResult());
	}

	public ArrayList<String> getImages() {
		return this.parser.getImages();
	}
}
