/*
 * Shows one sub-forum as a pull-to-refresh list of topics, fetched page by page from the URL
 * passed in the launching intent. loadAllData resets the list and points mUrl back at the first
 * page. getNextData requests mUrl through HttpUtils, and parseDoc decodes the reply as GBK.
 * parseDoc then takes the next-page link into mUrl and the posting link into mPostUrl, and appends
 * topic rows to mItems, the same list the adapter displays. isLoading keeps requests from
 * overlapping: pulling down reloads from the start, and reaching the last row fetches the next
 * page. The ViewFlipper child 0 is the loading screen, child 1 the list and child 2 the message
 * screen.
 */
package com.pridatra.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pridatra.forum.adapters.YYSubForumAdapter;
import com.pridatra.forum.beans.TopicItem;
import com.pridatra.forum.yys5.R;
import com.pridatra.utils.CommonUtil;
import com.pridatra.utils.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SubForumActivity extends BaseActivity implements View.OnClickListener{
	public static final String YYBBS = "http://bbs.yys5.com";
	private ViewFlipper mFlipper;
	LinearLayout mLoadingLayout;
	LinearLayout mReloadLayout;
	YYSubForumAdapter mAdapter;
	PullToRefreshListView mListView;
	private TextView mTxtMsg;
	private Button mBtnLoad;
	private SlidingMenu slidingMenu = null;
	/**
	 * Set true just before a request is sent and false in either response callback, so at most one
	 * page request is in flight.
	 */
	private boolean isLoading = false;
	private View mFooterView;
	
	/**
	 * The adapter is built on this very list, so parseDoc adds rows to it directly and then calls
	 * notifyDataSetChanged.
	 */
	List<TopicItem> mItems = new ArrayList<TopicItem>();
	
	/**
	 * Page to fetch next; null once a parsed page had no next-page link, which stops paging until
	 * the next reload.
	 */
	private String mUrl;
	/**
	 * First page's URL, kept so loadAllData can restart paging after mUrl has moved on.
	 */
	private String mOrgUrl = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_sub);
		
		mUrl = getIntent().getStringExtra("url");
		mOrgUrl = mUrl;
		
		findViewById(R.id.bNew).setOnClickListener(this);
		findViewById(R.id.bPersonal).setOnClickListener(this);
		
		((TextView)findViewById(R.id.txtTitleX)).setText(getIntent().getStringExtra("sub_title"));
		
		mFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		mLoadingLayout = (LinearLayout) findViewById(R.id.loading);
		mReloadLayout = (LinearLayout) findViewById(R.id.reloadLayout);
		
		mTxtMsg = (TextView) findViewById(R.id.txtMsg);
		mBtnLoad = (Button) findViewById(R.id.btnLoad);
		mBtnLoad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadAllData();
			}
		});
		
		// Inflated with no parent and kept hidden; it is shown only while the end of the list is
		// loading.
		mFooterView = getLayoutInflater().inflate(R.layout.list_footer_view, null);
		mFooterView.setVisibility(View.GONE);
		
		mAdapter = new YYSubForumAdapter(this, mItems);
		mListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mListView.getRefreshableView().setAdapter(mAdapter);
		// Only pull-down is enabled, so onPullUpToRefresh is never triggered; paging comes from
		// the last-item listener instead.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView.getRefreshableView().addFooterView(mFooterView);
		
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadAllData();
			}
			public void onPullUpToRefresh( PullToRefreshBase<ListView> refreshView) {
			}
		});
		
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			public void onLastItemVisible() {
				mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading_data));
				
				mFooterView.setVisibility(View.VISIBLE);
				// The footer is still shown while a request is running, and parseDoc hides it when
				// that request finishes.
				if(!isLoading)
					getNextData();
			}
		});
		
		loadAllData();
	}
	
	protected void onResume() {
		super.onResume();
		
		// The flag is cleared before reloading so that later resumes do not reload again.
		if(mApp.isReloadSubForum()){
			mApp.setReloadSubForum(false);
			loadAllData();
		}
	}
		
	void showLoadingLayout() {
		mFlipper.setDisplayedChild(0);
	}

	void showList() {
		mFlipper.setDisplayedChild(1);
	}

	void showErrMsgLayout(int msg, boolean showBtn) {
		mFlipper.setDisplayedChild(2);
	}
	
	@Override
	public void loadAllData(){
		// A reload asked for while a page is loading is dropped, not queued.
		if(!isLoading){
			mItems.clear();
			mUrl = mOrgUrl;
			getNextData();
		}
	}
	
	private void getNextData(){
		// A null mUrl means the last parsed page had no next link, so only the loading indicators
		// are stopped.
		if(mUrl == null){
			mFooterView.setVisibility(View.GONE);
            mListView.onRefreshComplete();
            showList();
		}else{
			// The full-screen loading view is used only for the first page; later pages load under
			// the visible list.
			if(mItems.size() == 0){
				showLoadingLayout();
			}
			isLoading = true;
			HttpUtils.get(getBaseContext(), mUrl, new AsyncHttpResponseHandler() {
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					// parseDoc(null) shows the error screen when the list is empty, or a toast
					// when rows are already shown.
					parseDoc(null);
					isLoading = false;
				}
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						// Response bytes are decoded as GBK before Jsoup parses them.
						parseDoc(Jsoup.parse(new String(responseBody, "gbk")));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					isLoading = false;
				}
			});
		}
	}

	private void parseDoc(Document doc){
		// The footer is hidden on every outcome, both failure and success.
		mFooterView.setVisibility(View.GONE);
		if(doc == null){
	        if(mItems.size() == 0){
				showErrMsgLayout(R.string.faile_to_get_doc, true);
	        }else{
	        	Toast.makeText(getBaseContext(), R.string.faile_to_get_doc, Toast.LENGTH_SHORT).show();
	        }
	        mListView.onRefreshComplete();
			return;
		}
		
		try {
			// The next-page link is the first anchor whose class starts with p_redirect, lying in
			// a div whose class starts with p_bar, and whose own text contains the marker. With no
			// match, mUrl becomes null and paging ends. If selection throws, mUrl keeps its old
			// value.
			Elements es = doc.select("div[class^=p_bar] a[class^=p_redirect]:containsOwn(\u203a\u203a)");
			if (es.size() > 0) {
				mUrl = CommonUtil.getAbsUrl(YYBBS, es.first().attr("href"));
			} else {
				mUrl = null;
			}
		} catch (Exception ne) {
			ne.printStackTrace();
		}
		
		try {
			// The posting link is the first href inside the div with id newspecialfooter. Finding
			// it enables the new-post button. When it is missing, mPostUrl is set to null and the
			// button's handler shows the alert dialog.
			Elements es = doc.select("div[id=newspecialfooter] a[href]");
			if (es.size() > 0) {
				mPostUrl = CommonUtil.getAbsUrl(YYBBS, es.first().attr("href"));
				findViewById(R.id.bNew).setEnabled(true);
			} else {
				mPostUrl = null;
			}
		} catch (Exception ne) {
			ne.printStackTrace();
		}
		
		try{
			Elements es = doc.select("form table tbody tr");
			for(Element e : es){
				// Only table rows with exactly six cells and no class attribute become topics; all
				// other rows are skipped.
				if(e.select("td").size() == 6 && !e.hasAttr("class")){
					TopicItem item = new TopicItem();
					
					// Each field is read in its own try, so a missing cell leaves only that field
					// unset and the item is still added.
					try {
						item.title = e.select("td.f_title a[href]").first().text();
						item.link = CommonUtil.getAbsUrl(YYBBS, e.select("td.f_title a[href]").first().attr("href"));
					} catch (Exception ne) {
						ne.printStackTrace();
					}
					
					try {
						item.author = e.select("td.f_author a[href]").first().text();
					} catch (Exception ne) {
						ne.printStackTrace();
					}
					
					try {
						item.reply = e.select("td.f_views").first().text();
					} catch (Exception ne) {
						ne.printStackTrace();
					}
					
					try {
						item.time = e.select("td.f_last span.smalltxt").first().text();
					} catch (Exception ne) {
						ne.printStackTrace();
					}
					
					mItems.add(item);
				}
			}	
		} catch (Exception ne) {
			ne.printStackTrace();
		}
		
		//notify to refresh the list
        mAdapter.notifyDataSetChanged();
        mListView.onRefreshComplete();
        
		// An empty list after a successful parse shows the no-data message without the reload
		// button.
		if(mItems.size() == 0){
			showErrMsgLayout(R.string.no_data, false);
		} else{
			showList();
		}
	}

	public void onClick(View v) {
		switch(v.getId()){
			case R.id.bNew:
				// Posting needs a stored, unexpired account and a non-empty post URL; otherwise
				// the alert dialog is shown.
				if(!hasAccount() || mPostUrl == null || "".equals(mPostUrl)){
					mAlertDlg.show();
					return;
				}
				Intent intent = new Intent();
	    		intent.setClassName(this, "com.pridatra.forum.ui.ForumPostActivity");
	    		intent.putExtra("url", mPostUrl);
				intent.putExtra("is_reply", false);
				intent.putExtra("sub_title", "发帖");
	    		startActivity(intent);
				break;
			case R.id.bPersonal:
				finish();
				break;
			default:
				break;
		}
	}
}
