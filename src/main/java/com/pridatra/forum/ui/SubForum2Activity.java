/*
 * Lists forum topics scraped from paged HTML, starting at the intent's url and following each
 * page's next-page link. loadAllData clears the list and restarts at the original URL. getNextData
 * fetches mUrl and passes the parsed document to parseDoc, which records the next URL or null,
 * appends topic items and switches the ViewFlipper between its loading, list and error children.
 * The isLoading flag is set before a request and cleared in both callbacks, so pull-down and
 * last-item triggers cannot start a second request while one runs.
 */
package com.pridatra.forum.ui;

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
import com.pridatra.forum.adapters.YYSubForum2Adapter;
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

public class SubForum2Activity extends BaseActivity implements View.OnClickListener {

	private SlidingMenu slidingMenu = null;
	private ViewFlipper mFlipper;
	LinearLayout mReloadLayout;
	private Button mBtnLoad;
	private TextView mTxtMsg;
	LinearLayout mLoadingLayout;

	YYSubForum2Adapter mAdapter;

	/**
	 * URL of the next page to fetch; it becomes null once a parsed page has no next-page link.
	 */
	private String mUrl;
	private boolean isLoading = false;
	List<TopicItem> mItems = new ArrayList<TopicItem>();
	PullToRefreshListView mListView;

	/**
	 * The first page's URL, kept so a reload can reset mUrl after paging has moved it on.
	 */
	private String mOrgUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_sub);

		mUrl = getIntent().getStringExtra("url");
		mOrgUrl = mUrl;
		
		findViewById(R.id.bNew).setBackgroundResource(R.drawable.empty);
		findViewById(R.id.bPersonal).setOnClickListener(this);
		((TextView) findViewById(R.id.txtTitleX)).setText(getIntent()
				.getStringExtra("sub_title"));
		

		mFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		mLoadingLayout = (LinearLayout) findViewById(R.id.loading);
		mReloadLayout = (LinearLayout) findViewById(R.id.reloadLayout);
		mTxtMsg = (TextView) findViewById(R.id.txtMsg);
		mBtnLoad = (Button) findViewById(R.id.btnLoad);
		mBtnLoad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadAllData();
			}
		});

		// list
		mAdapter = new YYSubForum2Adapter(this, mItems);

		mListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		
		mListView.getRefreshableView().setAdapter(mAdapter);
		// Pull-up only ends its refresh here; further pages load when the last item becomes visible.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);

		// Set a listener to be invoked when the list should be refreshed.
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadAllData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				mListView.onRefreshComplete();
			}
		});

		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Sets the footer label before asking for the next page; when mUrl is already
				// null, getNextData only ends the refresh and shows the list.
				mListView.getLoadingLayoutProxy(false, true)
						.setRefreshingLabel(
								getResources()
										.getString(R.string.loading_data));
				if (!isLoading)
					getNextData();
			}
		});

		loadAllData();
	}

	// --------------------------
	// 加载页面
	// --------------------------
	void showLoadingLayout() {
		// The flipper children are ordered loading, list, error, at indexes 0, 1 and 2.
		mFlipper.setDisplayedChild(0);
	}

	void showList() {
		mFlipper.setDisplayedChild(1);
	}

	void showErrMsgLayout(int msg, boolean showBtn) {
		mFlipper.setDisplayedChild(2);
	}

	// --------------------------

	public static final String YYBBS = "http://bbs.yys5.com";

	@Override
	public void loadAllData() {
		// Ignored while a request is running, so the current list and paging position stay as they
		// are.
		if (!isLoading) {
			mItems.clear();
			mUrl = mOrgUrl;
			getNextData();
		}
	}

	private void getNextData() {
		// A null URL means the previous page had no next link, so there is nothing more to fetch.
		if (mUrl == null) {
			mListView.onRefreshComplete();
			showList();
		} else {
			// The full-screen loading child is shown only for the first page; later pages load
			// while the existing list stays visible.
			if (mItems.size() == 0) {
				showLoadingLayout();
			}
			isLoading = true;
			HttpUtils.get(getBaseContext(), mUrl,
					new AsyncHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// A null document sends the failure through parseDoc's error branch.
							parseDoc(null);
							isLoading = false;
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								Document doc = Jsoup
										.parse(new String(responseBody, "gbk"));
								parseDoc(doc);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							isLoading = false;
						}
					});
		}
	}

	private void parseDoc(Document doc) {
		// A failure on an empty list shows the error child; when items are already shown, a toast
		// keeps them visible.
		if (doc == null) {
			if (mItems.size() == 0)
				showErrMsgLayout(R.string.faile_to_get_doc, true);
			else
				Toast.makeText(getBaseContext(), R.string.faile_to_get_doc,
						Toast.LENGTH_SHORT).show();
			mListView.onRefreshComplete();
		} else {
			try {
				// The next-page link is the pagination anchor whose own text contains the "››"
				// marker; its href, made absolute against YYBBS, becomes the URL for the next
				// fetch, and with no match mUrl becomes null, which ends paging.
				Elements es = doc
						.select("div[class^=p_bar] a[class^=p_redirect]:containsOwn(››)");
				if (es.size() > 0) {
					mUrl = CommonUtil.getAbsUrl(YYBBS, es.first().attr("href"));
				} else
					mUrl = null;
			} catch (Exception ne) {
				ne.printStackTrace();
			}
			try {
				Elements es = doc
						.select("div[class^=spaceborder] table tbody tr[class=altbg2] td[class=bold subject]");
				// Each subject cell yields at most one item, added only when the row after its own
				// tr is a tr with class smalltxt, whose first cell supplies chapter.
				for (Element td : es) {
					TopicItem item = new TopicItem();
					try {
						// A missing link leaves title and link unset but does not by itself skip
						// the item.
						item.title = td.select("a[href]").first().text();

						item.link = CommonUtil.getAbsUrl(YYBBS, td
								.select("a[href]").first().attr("href"));
					} catch (Exception ne) {
						ne.printStackTrace();
					}
					// Climbs from the cell to its enclosing tr, then steps over non-tr siblings to
					// reach the next row.
					Element tmp = td.parent();
					while (tmp != null && !tmp.tagName().toLowerCase().equals("tr")) {
						tmp = tmp.parent();
					}
					if (tmp != null && tmp.tagName().toLowerCase().equals("tr")) {
						tmp = tmp.nextElementSibling();// next tr
						while (tmp != null && !tmp.tagName().toLowerCase().equals("tr")) {
							tmp = tmp.nextElementSibling();
						}
						if (tmp != null && tmp.tagName().toLowerCase().equals("tr") && tmp.hasAttr("class") && tmp.attr("class").equals("smalltxt")) {
							try {
								item.chapter = tmp.select("td").first().text();
							} catch (Exception ne) {
								ne.printStackTrace();
							}
							mItems.add(item);	
						}
					}
				}
			} catch (Exception ne) {
				ne.printStackTrace();
			}
			// The adapter is notified once all of this page's items are appended; the "no data"
			// child is shown only when the whole list is still empty.
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
			if (mItems.size() == 0)
				showErrMsgLayout(R.string.no_data, false);
			else
				showList();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The personal button closes this screen.
		case R.id.bPersonal:
			finish();
			break;
		}
	}
}
