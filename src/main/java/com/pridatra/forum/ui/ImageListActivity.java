/*
 * Shows a swipeable gallery of the image URLs passed in the launching intent. It opens on the page
 * of the chosen URL, or on the page saved before the activity was recreated. onCreate reads the
 * intent extras, builds one set of display options and attaches an inner pager adapter. The
 * adapter inflates one page per URL, starts an asynchronous load with a spinner, and adds a save
 * button that copies the image's disk-cache file through FileUtils. The current page index is
 * stored in and read back from the saved-instance Bundle under STATE_POSITION.
 */
package com.pridatra.forum.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pridatra.forum.beans.TabInfo;
import com.pridatra.forum.yys5.R;
import com.pridatra.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageListActivity extends Activity {

	/**
	 * Set only by showProgress; it stays null until then, which is why dismissDlg checks it before
	 * dismissing.
	 */
	ProgressDialog mDlg;

	private static final String STATE_POSITION = "STATE_POSITION";

	/**
	 * Each call builds a new dialog and overwrites mDlg, so dismissDlg can then reach only the
	 * dialog shown last.
	 */
	void showProgress() {
		mDlg = new ProgressDialog(this);
		mDlg.setIndeterminate(true);
		mDlg.setCancelable(true);
		mDlg.show();
	}

	void dismissDlg() {
		if (mDlg != null)
			mDlg.dismiss();
	}

	/**
	 * Built once in onCreate and shared by every page load, so all pages use the same
	 * placeholders, disk caching, RGB_565 decoding and 300 ms fade-in.
	 */
	DisplayImageOptions mOptions;
	private PagerAdapter mImgAdapter;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Replaced in onCreate by the intent's "urls" list; the adapter reads it for the page count
	 * and for each page's URL.
	 */
	List<String> mImageUrls = new ArrayList<String>();
	ViewPager mPager;
	private TabInfo mTab;
	private List<TabInfo> mTabs;

	/**
	 * Index of the page to open: read from the saved Bundle on recreation, otherwise the position
	 * of the intent's url in the list.
	 */
	int mPagerPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view_pager);
		// Configures the shared singleton loader with defaults before any page calls displayImage
		// on it.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		mImageUrls = getIntent().getStringArrayListExtra("urls");
		mCurImg = getIntent().getStringExtra("url");
		mImgAdapter = new ImagePagerAdapter();
		if (savedInstanceState != null) {
			mPagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}
		mOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				// resource or drawable
				.showImageOnFail(R.drawable.ic_error) // resource or drawable
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mImgAdapter);
		// indexOf gives -1 when "url" is not in the list, and the pager then stays on page 0. For
		// urls [a, b, c] with url b, the pager opens on page 1. A recreated activity keeps its page.
		if (savedInstanceState == null)
			mPagerPosition = mImageUrls.indexOf(mCurImg);
		if (mPagerPosition >= 0)
			mPager.setCurrentItem(mPagerPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the page actually shown, so a recreated activity reopens on it instead of working
		// it out again from the intent's url.
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}

	/**
	 * ViewPager builds pages on demand: instantiateItem adds a view to the container and returns
	 * that same view as the page key, which isViewFromObject compares and destroyItem removes.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater inflater = getLayoutInflater();

		ImagePagerAdapter() {
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return mImageUrls.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Inflated with attachToRoot false so the view can be added by hand below and returned
			// as the page key.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view,
					false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loadingpg);

			TextView txtInfo = (TextView) imageLayout.findViewById(R.id.txtInfo);
			// The counter is one-based: position 0 of 5 URLs shows 1/5.
			txtInfo.setText((position + 1) + "/" + mImageUrls.size());

			TextView txtSave = (TextView) imageLayout.findViewById(R.id.btnSave);
			txtSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds this page's URL, set below before loading, and serves as the
					// disk-cache key for finding the downloaded file.
					String imgUrl = imageView.getTag().toString();
					if (imgUrl != null) {
						File f = imageLoader.getDiskCache().get(imgUrl);
						// Any exception thrown in this block shows the failure toast instead of
						// the success one.
						try {
							FileUtils.saveFile(ImageListActivity.this, f.getAbsolutePath());
							Toast.makeText(ImageListActivity.this, R.string.save_successful, Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							Toast.makeText(ImageListActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			imageView.setTag(mImageUrls.get(position));

			// The load runs asynchronously; the listener shows and hides this page's own spinner
			// and turns a failure type into a short toast.
			imageLoader.displayImage(mImageUrls.get(position), imageView,
					mOptions, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							String message = null;
							switch (failReason.getType()) {
							case IO_ERROR:
								message = "Input/Output error";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "Out Of Memory error";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
							}
							Toast.makeText(ImageListActivity.this, message,
									Toast.LENGTH_SHORT).show();

							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});

			// Added at index 0 of the container; the pager tracks pages by the returned object,
			// not by child order.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * The adapter saves and restores no state; the activity keeps the page position itself.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	private static final int LOAD_WEBDATA = 0 ; 
	private String mNextUrl = "";
	private int mInitialIdx = 1;
	/**
	 * Set from the intent's "url" extra in onCreate and used to find the starting page.
	 */
	private String mCurImg = "";

}
