/*
 * Shows one forum thread as a paged list of posts scraped from GBK HTML pages. loadAllData clears
 * the list and restarts from the URL passed in the intent. getNextData fetches the page at mUrl,
 * and parseDoc adds its posts to mItems, stores the next-page link back into mUrl and reads the
 * reply link. Reaching the last list item fetches the next page, and pulling down reloads from the
 * start. The isLoading flag keeps requests from overlapping. The ViewFlipper switches between its
 * loading, list and error children.
 */
package com.pridatra.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pridatra.forum.adapters.YYContentAdapter;
import com.pridatra.forum.beans.AttachItem;
import com.pridatra.forum.beans.ContentItem;
import com.pridatra.forum.beans.EvaluationItem;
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

public class ContentActivity extends BaseActivity implements OnClickListener{
	/**
	 * Base used to turn the relative hrefs found in the page into absolute URLs.
	 */
	public static final String YYBBS = "http://bbs.yys5.com";
	YYContentAdapter mAdapter;
	PullToRefreshListView mListView;
	
	private Button mBtnLoad;
	private View mFooterView;
	LinearLayout mLoading;
	LinearLayout mReloadLayout;
	private TextView mTxtMsg;
	
	private ViewFlipper mFlipper;

	private SlidingMenu slidingMenu = null;	
	
	/**
	 * URL of the next page to fetch; parseDoc sets it to null when a page has no next-page link,
	 * which ends paging.
	 */
	private String mUrl;	
	/**
	 * Set before each request and cleared in both the success and failure callbacks; loadAllData
	 * and the last-item listener skip work while it is true.
	 */
	private boolean isLoading = false;	
	private boolean mLast = false;
	
	private boolean mAlreadyLoaded = false;
	
	List<ContentItem> mItems = new ArrayList<ContentItem>();
	
	/**
	 * First-page URL from the intent extra "url"; loadAllData resets mUrl to it.
	 */
	private String mOrgUrl = "";
	
	/**
	 * Target of the reply button; set only when the page has a reply block, and null when it has
	 * none or parsing it fails.
	 */
	private String mReplyUrl = "";
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.forum_content);		
		
		mUrl = getIntent().getStringExtra("url");
		mOrgUrl = mUrl;

		findViewById(R.id.bNew).setOnClickListener(this);
		
		findViewById(R.id.bPersonal).setOnClickListener(this);
		
		((TextView)findViewById(R.id.txtTitleX)).setText(getIntent().getStringExtra("sub_title"));
		
		mFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		mLoading = (LinearLayout) findViewById(R.id.loading);
		mReloadLayout = (LinearLayout) findViewById(R.id.reloadLayout);
		mTxtMsg = (TextView) findViewById(R.id.txtMsg);
		mBtnLoad = (Button) findViewById(R.id.btnLoad);
    	mBtnLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadAllData();
			}
		});
    	
    	// The footer stays hidden until the last item becomes visible, and parseDoc hides it
    	// again.
    	mFooterView = getLayoutInflater().inflate(R.layout.list_footer_view,null);
    	mFooterView.setVisibility(View.GONE);
		
		mAdapter = new YYContentAdapter(this, mItems);		
		
		mListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mListView.getRefreshableView().setAdapter(mAdapter);
		mListView.getRefreshableView().addFooterView(mFooterView);
		// Only pull-down is enabled, since the pull-up handler is empty; further pages come from
		// the last-item listener.
		mListView.setMode(Mode.PULL_FROM_START);
		mListView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.refresh));
		mListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						loadAllData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						;
					}
				});
		
		// Shows the footer with a loading label and requests the next page unless a request is
		// already running.
		mListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				mListView.getLoadingLayoutProxy(false, true)
						.setRefreshingLabel(
								getResources().getString(
										R.string.loading_data));
				mFooterView.setVisibility(View.VISIBLE);
				if (!isLoading)
					getNextData();
			}
		});
		
		loadAllData();
	}
 
    @Override
    protected void onResume() {
		super.onResume();
		
		// One-shot flag on the shared application: it is cleared before reloading, so each set
		// triggers a single reload.
		if(mApp.isReloadContent())
    	{
    		mApp.setReloadContent(false);
    		
    		loadAllData();
    	}
	}	
	
    /**
     * The flipper's children are used as 0 loading, 1 list, 2 error.
     */
    void showLoadingLayout() {
		mFlipper.setDisplayedChild(0);
	}
    
    void showList()
    {
    	mFlipper.setDisplayedChild(1);
    }
    
	void showErrMsgLayout(int msg, boolean showBtn) {
		mFlipper.setDisplayedChild(2);
	}
	
	@Override
	 public void loadAllData() {
		if (!isLoading) {
			mItems.clear();
			mUrl = mOrgUrl;
			getNextData();
		}
	}
	
	/**
	 * load the next page
	 */
	private void getNextData() {
		// A null mUrl means the last page was already parsed, so the footer shows "no more data"
		// and no request is sent.
		if (mUrl == null) {
			((TextView)mFooterView.findViewById(R.id.tvTitle)).setText(R.string.no_more_data);
			mListView.onRefreshComplete();
		} else {
			// The full-screen loading view appears only for the first page; later pages show only
			// the footer.
			if (mItems.size() == 0)
				showLoadingLayout();

			isLoading = true;
			HttpUtils.get(getBaseContext(), mUrl,
					new AsyncHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {

							// A network failure is handled the same way as a missing document.
							parseDoc(null);

							isLoading = false;
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								parseDoc(Jsoup.parse(new String(responseBody,
										"gbk")));
							} catch (UnsupportedEncodingException ex) {
								ex.printStackTrace();
							}

							isLoading = false;
						}
					});
		}
	}
	
	/**
	 * parse doc
	 */
	private void parseDoc(Document doc) {
		if (doc == null) {
			// On failure, the error view appears only when nothing has been loaded yet; otherwise
			// a toast keeps the existing posts visible. Pull mode is disabled until a later
			// successful parse restores PULL_FROM_START.
			if (mItems.size() == 0)
				showErrMsgLayout(R.string.faile_to_get_doc, true);
			else
				Toast.makeText(getBaseContext(), R.string.faile_to_get_doc,
						Toast.LENGTH_SHORT).show();

			mListView.getLoadingLayoutProxy(false, true)
					.setLastUpdatedLabel(
							getResources().getString(R.string.loading_data));
			
			mListView.getRefreshableView().removeFooterView(mFooterView);
			mListView.getRefreshableView().addFooterView(mFooterView);
			mListView.setMode(Mode.DISABLED);
			mListView.onRefreshComplete();
		} else {
			try {
				//next page
				try {
					// The next-page link is an anchor whose class starts with p_redirect, inside a
					// div whose class starts with p_bar, and whose own text contains "››". If none
					// is found, mUrl becomes null.
					Elements es = doc.select("div[class^=p_bar] a[class^=p_redirect]:containsOwn(››)");
					if( es.size() > 0 )
					{
						mUrl = CommonUtil.getAbsUrl(YYBBS, es.first().attr("href"));
					}
					else
					{
						mUrl = null;
					}
				}catch( Exception ne )
				{
					ne.printStackTrace();
				}
				
				//reply link
				try {
					// Walks back from the div with id newspecialfooter to the nearest preceding
					// div sibling. Only when that div's class is exactly "right" does its first
					// anchor become mReplyUrl and the reply button get enabled.
					Elements es = doc.select("div[id=newspecialfooter]");
					if( es.size() > 0 )
					{
						Element tmp = es.get(0).previousElementSibling();
						while( !tmp.tagName().toLowerCase().equals("div") )
						{
							tmp = tmp.previousElementSibling();
						}
						if( tmp.tagName().toLowerCase().equals("div") && tmp.hasAttr("class")
								&& tmp.attr("class").equals("right") )
						{
							mReplyUrl = tmp.select("a[href]").first().attr("href");
							mReplyUrl =  CommonUtil.getAbsUrl(YYBBS, mReplyUrl);
							
							findViewById(R.id.bNew).setEnabled(true);
						}
					}
					else
					{
						mReplyUrl  = null;
					}
					
				}catch( Exception ne )
				{
					mReplyUrl = null;
					
					ne.printStackTrace();
				}
				
				//content
				
				try {
					// A row with exactly two td cells (user and message) starts a new post. Any
					// other row with a td.t_msg cell adds attachments, evaluations, signature and
					// reply link to the most recently added post. For example, rows [2 cells][1
					// t_msg cell] give one item holding both.
					Elements es = doc.select("form[name=delpost] div.spaceborder table[class=t_row] tbody tr");
					for(Element tr : es)
					{
						if( tr.select("td").size() == 2 )
						{
							ContentItem item = new ContentItem();
							
							Element tdUser = tr.select("td.t_user").first();
							if( tdUser != null )
							{
								item.author = tdUser.select("span.username").text();
								try {
									// Avatar and profile link each sit in their own try, so a
									// missing part leaves that field unset without dropping the
									// post.
									item.authorImgLink = CommonUtil.getAbsUrl(YYBBS, tdUser.select("div.avatar img[src]").attr("src"));
								}catch( Exception e )
								{
									;
								}
								try {
									item.authorLink = CommonUtil.getAbsUrl(YYBBS, tdUser.select("a[title~=UID]").attr("href"));
								}catch( Exception e )
								{
									;
								}
							}
							
							Element tdMsg = tr.select("td.t_msg").first();
							if( tdMsg != null )
							{
								Element lou = tdMsg.select("div[class~=t_number]").first();
								if( lou != null )
								{
									item.lou = lou.text();
								}
								
								Element content = tdMsg.select("div[id~=message]").first();
								if( content != null )
								{
									item.content = content.html();
								}
								
								try {
									// The time comes from the own text of the parent of the anchor
									// reading "资料". The "发表于 " marker is 4 characters, three plus
									// a space, so pos + 4 starts right after it.
									Element profileLink = tdMsg.select("a:containsOwn(资料)").first();
									String time = profileLink.parent().ownText();
									if( time != null && time.indexOf("发表于 ") >= 0 )
									{
										int pos = time.indexOf("发表于 ");

										time = time.substring(pos + 4);
										
										item.time = time;									
									}
								}catch( Exception e)
								{
									;
								}
							}
							
							mItems.add(item);
						}
						else if( tr.select("td.t_msg").size() > 0 )
						{
							// If no post has been added yet, get(-1) throws, item stays null and
							// the row is skipped.
							ContentItem item = null;
							try {
								item = mItems.get(mItems.size() - 1);
							} catch( Exception e)
							{
								;
							}
							
							Element tdMsg = tr.select("td.t_msg").first();
							if( tdMsg != null && item != null )
							{
								Elements attachs = tdMsg.select("div.t_attachlist");
								List<AttachItem> list = new ArrayList<AttachItem>();
								for(Element attach : attachs)
								{
									AttachItem aItem = new AttachItem();
									
									Element aLink = attach.select("a[href]").first();
									if( aLink != null )
									{
										aItem.link = CommonUtil.getAbsUrl("http://bbs.yys5.com/", aLink.attr("href"));
										aItem.title = aLink.ownText();
									}
									Element aSize = attach.select("span.smalltxt").first();
									if( aSize != null )
									{
										aItem.size = aSize.ownText();
									}
									
									aItem.comments = attach.ownText();
									
									list.add(aItem);
								}
								item.attachments = list;
								
								// Only evaluation rows with exactly four cells are kept, read in
								// order as author, time, content, comments.
								Elements eleEvals = tdMsg.select("fieldset.subject div tbody tr");
								List<EvaluationItem> evaluations = new ArrayList<EvaluationItem>();
								for(Element ele : eleEvals)
								{
									EvaluationItem eItem = new EvaluationItem();
									
									Elements tdEs = ele.select("td");
									if( tdEs.size() == 4 )
									{
										try {
											eItem.author = tdEs.get(0).text();
											eItem.time = tdEs.get(1).text();
											eItem.content = tdEs.get(2).text();
											eItem.comments = tdEs.get(3).text();
											
											evaluations.add(eItem);
										}catch( Exception e )
										{
											;
										}
									}
								}
								item.evaluations = evaluations;
								
								Element tdSig = tdMsg.select("div.t_signature").first();
								if( tdSig != null )
								{
									// Kept as outer HTML, so the signature div itself is included.
									item.sig = tdSig.outerHtml();
								}
								
								try {
									Element tdReplyLink = tdMsg.select("div[class^=altbg2] a[href]").first();
									if( tdReplyLink != null ) {
										item.louReplyLink = CommonUtil.getAbsUrl(YYBBS, tdReplyLink.attr("href"));
									}
								}catch(Exception e)
								{
									;
								}
							}
						}
					}
				}catch(Exception ne)
				{
					ne.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Runs after every non-null document, even one only partly parsed: adapter refreshed,
			// footer hidden, pull-down restored.
			mAdapter.notifyDataSetChanged();	
			
			mFooterView.setVisibility(View.GONE);
			mListView.setMode(Mode.PULL_FROM_START);
			mListView.onRefreshComplete();
			
			// A page that parsed but produced no posts shows the error view with the no-data
			// message.
			if (mItems.size() == 0)
				showErrMsgLayout(R.string.no_data, false);
			else
				showList();
		}
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() )
		{
		case R.id.bNew:
			// The login dialog also appears when the account is valid but the page had no reply
			// link.
			if( !hasAccount() || mReplyUrl == null || "".equals(mReplyUrl))
			{
				mAlertDlg.show();
				
				return;
			}
			
			Intent intent = new Intent();
			intent.setClassName(ContentActivity.this, "com.pridatra.forum.ui.ForumPostActivity");	
			
			intent.putExtra("url", mReplyUrl);
			
			// The reply screen's title is "回复 " followed by the current thread title.
			intent.putExtra("sub_title", "回复 " + ((TextView)findViewById(R.id.txtTitleX)).getText());
			startActivity(intent);			
			break;
		case R.id.bPersonal:
			finish();
			break;
		}
	}
}
