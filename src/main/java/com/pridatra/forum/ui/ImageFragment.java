/*
 * Scrapes a forum tab's web pages for image URLs and shows the images in a vertical pager, one per
 * page. loadImages decides whether to fetch. getWebImage then requests either the tab's query URL
 * or the stored next-page URL. The response goes through finishLoading to parseDoc, which uses
 * Jsoup to pick out the next-page link and the image sources. Both results are stored in
 * CommonUtil under the tab's cnname, and the pager adapter reads its count and URLs from that same
 * store. Selecting the last page fetches the next page, and a Timer posts to mHandler to hide each
 * page's save button again.
 */
package com.pridatra.forum.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pridatra.forum.beans.TabInfo;
import com.pridatra.forum.yys5.R;
import com.pridatra.utils.CommonUtil;
import com.pridatra.utils.FileUtils;
import com.pridatra.utils.FragmentDataLoader;
import com.pridatra.utils.HttpUtils;
import com.pridatra.utils.PLog;
import com.pridatra.views.PagerAdapter;
import com.pridatra.views.VerticalViewPager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ImageFragment  extends Fragment implements LoaderManager.LoaderCallbacks<Document> {
	/**
	 * Bundle key that onCreateView reads to restore the pager position.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	private static final int LOAD_WEBDATA = 0;
	/**
	 * Message code posted by a timer task; the handler hides the view carried in msg.obj.
	 */
	private static final int HIDE_SAVE_BTN = 1;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	VerticalViewPager mPager;
	DisplayImageOptions mOptions;
	LinearLayout mLoading,mReloadLayout;
	/**
	 * Last selected page, used to spot a scroll settling on page 0 while page 0 was already
	 * selected, and reapplied after each parse.
	 */
	int mPagerPosition = 0;
	private ImagePagerAdapter mImgAdapter ;
	private TabInfo mTab;
	/**
	 * True once parsing leaves no next-page URL; while it is true, getWebImage sends no request.
	 */
	private boolean mLast = false;
	private TextView mTxtMsg;
	private Button mBtnLoad;
	/**
	 * Set by finishLoading whatever the outcome and cleared by a forced reload.
	 */
	private boolean mAlreadyLoaded = false;
	/**
	 * Created for each view in onCreateView and cancelled in onDestroyView, so it lives only as
	 * long as the view.
	 */
	private Timer timer;
	private TimerTask timeTask = null; 
	/**
	 * True from the start of an HTTP request until its callback runs; while it is true, loadImages
	 * ignores every call, even a forced one.
	 */
	private boolean isLoading = false;
	ProgressDialog mDlg;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
 
			switch (msg.what) {
			case HIDE_SAVE_BTN:
				((View)msg.obj).setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	
	void showLoading() {
		mPager.setVisibility(View.GONE);
		mLoading.setVisibility(View.VISIBLE);
		mReloadLayout.setVisibility(View.GONE);
	}
	
	void showPager() {
		mPager.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.GONE);
		mReloadLayout.setVisibility(View.GONE);
	}
	
	/**
	 * With no URLs stored for the tab, the full error layout replaces the pager; otherwise the
	 * pager stays up and only a toast appears, so a failed next-page fetch keeps the images
	 * already shown.
	 */
	void showMsg(int msg, boolean showBtn) {
		if(!CommonUtil.hasUrls(mTab.cnname)) {
			mPager.setVisibility(View.GONE);
			mLoading.setVisibility(View.GONE);
			mReloadLayout.setVisibility(View.VISIBLE);
			mTxtMsg.setText(msg);
			if(showBtn) mBtnLoad.setVisibility(View.VISIBLE);
			else mBtnLoad.setVisibility(View.GONE);
		}else{
			mPager.setVisibility(View.VISIBLE);
			mLoading.setVisibility(View.GONE);
			mReloadLayout.setVisibility(View.GONE);
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Always shows the error layout; onCreateView uses it to restore a saved message text.
	 */
	void showMsg(String msg, boolean showBtn) {
		mPager.setVisibility(View.GONE);
		mLoading.setVisibility(View.GONE);
		mReloadLayout.setVisibility(View.VISIBLE);
		mTxtMsg.setText(msg);
		if(showBtn) mBtnLoad.setVisibility(View.VISIBLE);
		else mBtnLoad.setVisibility(View.GONE);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 
		View contextView = inflater.inflate(R.layout.image_view_pager, container, false);
		// The arguments must hold a TabInfo under "tab"; every later step reads mTab.cnname.
		mTab = getArguments().getParcelable("tab");
		timer = new Timer("display_" + mTab.cnname);
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		mImgAdapter = new ImagePagerAdapter();
		if (savedInstanceState != null) {
			mPagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}
		// Disk caching is needed by the save button, which reads the image file from the loader's
		// disk cache.
		mOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		
		mLoading = (LinearLayout)contextView.findViewById(R.id.loading);
		mReloadLayout = (LinearLayout)contextView.findViewById(R.id.reloadLayout);
		mTxtMsg = (TextView)contextView.findViewById(R.id.txtMsg);
		mBtnLoad = (Button) contextView.findViewById(R.id.btnLoad);
		mBtnLoad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadImages(true);
				
			}
		});
		mPager = (VerticalViewPager)contextView.findViewById(R.id.pager);
		mPager.setAdapter(mImgAdapter);
		mPager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) { 
				// Example: with 10 stored URLs, selecting index 9 fetches the next page, unless
				// mLast is already set.
				if(pos == CommonUtil.getUrls(mTab.cnname).size() - 1) {
					getWebImage(); 
				}
				mPagerPosition = pos; 
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// idle on the first page again: reload from the start
				if(state == VerticalViewPager.SCROLL_STATE_IDLE 
						&& mPager.getCurrentItem() == 0 && mPager.getCurrentItem() == mPagerPosition){
					loadImages(true); 
				} 
			}
		});
		 
		// Stored URLs for the tab outlast the view, so a recreated view shows them at once.
		// Otherwise a saved error message is restored, with the reload button only when the text
		// matches the fetch-failure string.
		if(CommonUtil.hasUrls(mTab.cnname)) {
			showPager();
		}else if(savedInstanceState != null) {
			PLog.log("saved state:" + savedInstanceState.getString("errmsg") + "/loaded:" + mAlreadyLoaded);
			if(!TextUtils.isEmpty(savedInstanceState.getString("errmsg"))) {
				String s = getActivity().getResources().getString(R.string.faile_to_get_doc);
				boolean showBtn = s.equals(savedInstanceState.getString("errmsg"));
				showMsg(savedInstanceState.getString("errmsg"), showBtn);
			}else {
				// With no saved message the fragment stays unloaded, so onResume's
				// loadImages(false) fetches again.
				mAlreadyLoaded = false;
			}
		}
		
		return contextView;
	}
	 

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops pending hide tasks once the view is gone; a cancelled Timer cannot be reused, so
		// onCreateView creates a new one.
		timer.cancel();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putBoolean("loaded", mAlreadyLoaded);
		// The text of mTxtMsg is saved only while the error layout shows; otherwise the empty text
		// means no message, so onCreateView shows none and onResume loads again.
		bundle.putString("errmsg", mReloadLayout.getVisibility() == View.VISIBLE
				? mTxtMsg.getText().toString() : "");
	}
	
	/**
	 * 加载图片
	 * @param force 所有url清空重新加载
	 */
	public void loadImages(boolean force) {
		
		if(!isLoading) {
			// A forced reload drops the stored URLs and the next URL, so getWebImage starts again
			// from query_url.
			if(force) {
				mAlreadyLoaded = false;
				mLast = false;
				CommonUtil.removeUrls(mTab.cnname);
				CommonUtil.removeNxtUrl(mTab.cnname);
				getWebImage();
			}else if(!CommonUtil.hasUrls(mTab.cnname) ) {
				if(mReloadLayout.getVisibility() == View.GONE) {
					PLog.log("start reading doc:/tab:" + mTab.cnname);
					getWebImage();
				}
					
			}
		}
	}
	
	public String getTabName() {
		// Placeholder returned before onCreateView has set mTab.
		return mTab != null ? mTab.cnname : "Not created";
	}
	@Override
	public void onResume() {
		super.onResume();
		loadImages(false);
	}
	
	private void getWebImage() {
		Bundle bundle = new Bundle();//用于保存查询信息
      
    	bundle.putString("baseUrl", mTab.base_url);
     	// The stored next-page URL takes priority, so after the first page each request continues
     	// the pagination; only "url" is read back here.
     	if(!CommonUtil.hasNxtUrl(mTab.cnname))
     		bundle.putString( "url", mTab.query_url);
     	else bundle.putString( "url", CommonUtil.getNxtUrl(mTab.cnname));
     	 
    	// Once mLast is set, this returns without any request or change to the loading view.
    	if(!mLast) {
	    	showLoading();
	    	isLoading = true;
	    	HttpUtils.get(getActivity().getBaseContext(), bundle.getString("url"), new AsyncHttpResponseHandler()  {
	    		@Override
	    		public void onStart() {
	    			super.onStart();
	    		}
	    		@Override
	    		public void onFinish() {
	    			super.onFinish();
	    		}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					// A 404 counts as success with no document, giving the no_data message without
					// a reload button; any other failure shows the fetch-failure message with the
					// button.
					if(statusCode == 404) {
						finishLoading(null, true);
					}else
						finishLoading(null, false);
					isLoading = false;
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					try {
						// The body is always decoded as UTF-8. If decoding throws, finishLoading
						// is not called, but isLoading is still cleared.
						finishLoading(Jsoup.parse(new String(responseBody, "utf-8")), true);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					isLoading = false;
				}
	    		
	    	});
    	}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	/**
	 * Three outcomes: a parsed document, a success with no document (no data), or a failure that
	 * offers a reload.
	 */
	void finishLoading(Document doc, boolean success) {
		mAlreadyLoaded = true;
		if(success) {
			if(doc != null) {
				parseDoc(doc);
				PLog.log("finished reading doc:/tab:" + mTab.cnname);
			}else {
				showMsg(R.string.no_data, false);
			}
		}else {
			showMsg(R.string.faile_to_get_doc, true); 
		}
	}
	private void parseDoc(Document doc) {
    	try{
        	
    		// Starts from the URL that was just fetched, which also serves as the base for a page
    		// counter.
    		String sNextUrl = "";
    		if(CommonUtil.hasNxtUrl(mTab.cnname))
    			sNextUrl = CommonUtil.getNxtUrl(mTab.cnname);
    		try {
	    		//解析下一页
				String sNextFilter = mTab.filterInfo.get("next_filter");
				if(!TextUtils.isEmpty(sNextFilter)) {
					// next_filter works in two modes. Without query_url inside it, it is a CSS
					// selector for the next link; with query_url inside it, the text from
					// query_url onward is a prefix to which a page number is appended.
					int idx = sNextFilter.indexOf(mTab.query_url);
					if(idx < 0) {
						Element element = doc.select(sNextFilter).first();
						sNextUrl = "";
						// Takes href from the matched element, else from its first descendant
						// link; if neither exists the next URL is empty, which ends the
						// pagination.
						if(element != null && element.hasAttr("href")) {
							sNextUrl = CommonUtil.getAbsUrl(mTab.base_url, element.attr("href"));
						}else if(element != null) {
							Element link = element.select("a[href]").first();
							if(link != null) {
								sNextUrl = CommonUtil.getAbsUrl(mTab.base_url, link.attr("href"));
							}
						}
					}else {
						int pos = 1;
						// Example: stored "list?page=3" gives pageText "3" and pos 4; an empty
						// stored URL keeps pos 1. Only the first "=" counts, so an earlier "="
						// yields non-numeric text and pos stays 1.
						if(!"".equals(sNextUrl) && sNextUrl.indexOf("=") > 0) {
							String pageText = sNextUrl.substring(sNextUrl.indexOf("=") + 1, sNextUrl.length());
							try{
								pos = Integer.valueOf(pageText) + 1;
							}catch(Exception ex) {ex.printStackTrace();}
						}
						sNextUrl = sNextFilter.substring(idx, sNextFilter.length()) + pos;
						
					}
				}
				
			}catch(Exception ne) {
				// Any failure while finding the next link is swallowed, so images are still parsed
				// with whatever sNextUrl holds.
				ne.printStackTrace();
			}
    		PLog.log("next url:" + sNextUrl);
    		CommonUtil.putNxtUrl(mTab.cnname, sNextUrl);
    		// Once no next URL is held, mLast stays true and getWebImage issues no more requests,
    		// until a forced reload sets it back to false.
    		if(!CommonUtil.hasNxtUrl(mTab.cnname))
    			mLast = true;
    		//解析数据
    		try {
    			// Each selected element's src is made absolute against the tab's base URL.
    			Elements es = doc.select(mTab.filterInfo.get("item_filter"));
    			ArrayList<String> tmpList = new ArrayList<String>();
    			for (Element e : es ){
    				String url = CommonUtil.getAbsUrl(mTab.base_url, e.attr("src"));
    				tmpList.add(url);
    			}
    			// The second selector is tried only when the first finds nothing and the tab
    			// defines it.
    			if(tmpList.size() <=0 && mTab.filterInfo.get("item_filter_2") != null) {
    				es = doc.select(mTab.filterInfo.get("item_filter_2"));
	    			for (Element e : es ){
	    				String url = CommonUtil.getAbsUrl(mTab.base_url, e.attr("src"));
	    				tmpList.add(url); 
	    			}
    			}
    			

				CommonUtil.putUrls(mTab.cnname,  tmpList); 
				// The adapter reads its count from the store, so it must be notified after
				// putUrls; the saved position is then reapplied.
				mImgAdapter.notifyDataSetChanged();
				mPager.setCurrentItem(mPagerPosition);
				if(CommonUtil.getUrls(mTab.cnname).size() == 0) 
					showMsg(R.string.no_data, false);
				else 
					showPager();
			}catch(Exception ne) {
				ne.printStackTrace();
			}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
	}
    
	/**
	 * Builds each page from the stored URL list and tags the ImageView with its URL, which the
	 * reload and save buttons read back later.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		ImagePagerAdapter() {
			inflater = getActivity().getLayoutInflater();
		}
		 
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		@Override
		public int getCount() {
			// Read live from the store on every call, not kept in the adapter.
			return CommonUtil.getUrls(mTab.cnname).size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final TextView txtSave = (TextView) imageLayout.findViewById(R.id.txtSave);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loadingpg);
			final LinearLayout errLayout = (LinearLayout) imageLayout.findViewById(R.id.errLayout);
			final TextView txtErrmsg = (TextView) imageLayout.findViewById(R.id.txtError);
			final Button btnReload = (Button) imageLayout.findViewById(R.id.btnReload);
 
			
			// The same listener serves the first display and any retry from the reload button.
			final ImgLoadingListener listener= new ImgLoadingListener(spinner,  errLayout, txtErrmsg);
			btnReload.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 errLayout.setVisibility(View.GONE);
					 imageLoader.displayImage(
							imageView.getTag().toString(), imageView, mOptions,
							listener);
				}
			});
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A tap toggles the save button; each show schedules a hide 2000 ms later, and
					// the timeTask field keeps only the most recent task.
					if(txtSave.getVisibility() == View.GONE)
					{
						txtSave.setVisibility(View.VISIBLE);
						// hide the save button again after two seconds
						timeTask = new TimerTask() {
							
							@Override
							public void run() {
								Message hideMsg = Message.obtain(mHandler);
								hideMsg.what = HIDE_SAVE_BTN;
								hideMsg.obj = txtSave;
								hideMsg.sendToTarget();
								
							}
						};
						timer.schedule(timeTask, 2000);
					}
					else txtSave.setVisibility(View.GONE);
					
				}
			});
			
			txtSave.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag is set below before the page is added, so it holds this page's URL.
					// A missing cache file makes the call fail inside the try block, which shows
					// the save_failed toast.
					String imageTag = imageView.getTag().toString();
					if(imageTag != null) {
						final File f = imageLoader.getDiskCache().get(imageTag);
						try {
							FileUtils.saveFile(getActivity(), f.getAbsolutePath());
							Toast.makeText(getActivity(), R.string.save_successful, Toast.LENGTH_SHORT).show();
						}catch(Exception e) {
							Toast.makeText(getActivity(), R.string.save_failed, Toast.LENGTH_SHORT).show();
						}
						txtSave.setVisibility(View.GONE);
					}
				}
			});
			imageView.setTag(CommonUtil.getUrls(mTab.cnname).get(position));
			imageLoader.displayImage(CommonUtil.getUrls(mTab.cnname).get(position), imageView, mOptions, listener);
			// The page view itself is the key object that isViewFromObject compares against.
			view.addView(imageLayout, 0);
			return imageLayout;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
			
		/**
		 * Nothing is restored here; pages are rebuilt from the stored URL list.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}
		@Override
		public Parcelable saveState() {
			return null;
		}
		

	}
	

	/**
	 * Shows the spinner while an image loads, hides it when loading ends, and shows the page's
	 * error layout on failure.
	 */
	private class ImgLoadingListener extends SimpleImageLoadingListener {
		private ProgressBar mPg;
		private LinearLayout mErrLayout;
		private TextView mTxtErr;
		
		ImgLoadingListener(ProgressBar pg,LinearLayout errLayout, TextView txtErr) {
			mPg = pg;
			mErrLayout = errLayout;
			mTxtErr = txtErr;
		}
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			mPg.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			mPg.setVisibility(View.GONE);
			mErrLayout.setVisibility(View.VISIBLE);
			mTxtErr.setText(R.string.cannot_load_image);
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			mPg.setVisibility(View.GONE);
			mErrLayout.setVisibility(View.GONE);
		}
	}
	@Override
	public Loader<Document> onCreateLoader(
			int id, Bundle args) {

		// FragmentDataLoader receives the arguments bundle unchanged.
		return new FragmentDataLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(
			Loader<Document> loader, Document doc) {
		// A finished load goes through finishLoading as a success, so a null document shows
		// no_data.
		finishLoading(doc, true);
	}

	@Override
	public void onLoaderReset(Loader<Document> loader) {
		
	}
}
