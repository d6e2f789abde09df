/*
 * Feeds a grid with one cell per name in the array given to the constructor, each cell showing a
 * bitmap decoded from the app assets under the gif folder. Every bind reads and decodes the asset
 * on the calling thread, then tags the ImageView with the asset path it came from.
 */
package com.pridatra.forum.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pridatra.forum.yys5.R;

import java.io.InputStream;

public class GifGridAdapter extends BaseAdapter {
	private Context mContext;
	private String[] mUrls;
    private LayoutInflater mInflater;
    
    public GifGridAdapter(Context context, String[] urls) {
    	this.mContext = context;
    	this.mInflater = LayoutInflater.from(context);
    	this.mUrls = urls;
    }

	@Override
	public int getCount() {
		// A null array counts as an empty grid instead of throwing.
		return mUrls != null ? mUrls.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.gif_item, null);
        }
        
        ImageView img = (ImageView) v.findViewById(R.id.imageGif);
        String url = "gif/" + mUrls[position];
        // The try-with-resources closes the stream; if opening or decoding throws, the exception
        // is dropped and the ImageView keeps whatever bitmap it held, though its tag is still
        // updated.
        try (InputStream in = mContext.getAssets().open(url)) {
			Bitmap bmp = BitmapFactory.decodeStream(in);
			img.setImageBitmap(bmp);
		}
		catch (Exception e) {}
        img.setTag(url);
        
		return v;
	}
}
