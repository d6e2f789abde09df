/*
 * Shows a forum user's replies and started threads in an expandable list, scraped from the page
 * whose address arrives in the "url" extra. onCreate wires the views, then either fetches the page
 * at once or logs in first. Login runs in two steps: getFormHash reads a hidden token from the
 * login page, then postLogin submits it with the stored user and password. A failed request, a
 * missing token, a rejected login and an accepted login all go on to loadAllData. getNextData
 * downloads the page, and parseDoc turns it into groups appended to mGroups, the list that the
 * adapter and the expand listeners share through mAuthorInfoItem.
 */
package com.pridatra.forum.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.pridatra.forum.adapters.YYAuthorInfoAdapter;
import com.pridatra.forum.beans.AuthorChildGroup;
import com.pridatra.forum.beans.AuthorInfoItem;
import com.pridatra.forum.beans.SubmittedItem;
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

public class AuthorInfoActivity extends Activity implements View.OnClickListener
{
    /**
     * Login page address: getFormHash reads it with GET, and postLogin posts the login form to it.
     */
    public static final String YYBBS_LOGIN_URL = "http://bbs.yys5.com/logging.php?action=login";
    /**
     * Base that CommonUtil.getAbsUrl uses to turn the page's relative hrefs into absolute links.
     */
    public static final String YYBBS = "http://bbs.yys5.com";
	private SlidingMenu slidingMenu = null;

    ExpandableListView mListView;
    YYAuthorInfoAdapter mAdapter;
    LinearLayout mLoadingLayout;
    LinearLayout mReloadLayout;
    private TextView mTxtMsg;
    private Button mBtnLoad;

    String mNextUrl = "";
    /**
     * Set at the start of getNextData and cleared in both response callbacks. loadAllData skips a
     * new fetch while it is set, so repeated retry taps cannot start parallel requests.
     */
    private boolean isLoading = false;
    
    AlertDialog mAlertDlg;
    /**
     * Stored credentials. An empty string in either one means onCreate attempts no login.
     */
    private String mUser = "";
    private String mPass = "";
    /**
     * Progress dialog for the login chain. The failure and success handlers dismiss it, so it must
     * be shown before getFormHash is called.
     */
    ProgressDialog mPg;
	
	private String mUrl = "";
	
	/**
	 * onCreate points mAuthorInfoItem.forums at mGroups, making them one list. The groups parseDoc
	 * adds are therefore the groups the adapter was given and the groups the expand listeners
	 * index.
	 */
	private AuthorInfoItem mAuthorInfoItem = new AuthorInfoItem();
	private List<AuthorChildGroup> mGroups = new ArrayList<AuthorChildGroup>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authorinfo_main);
		
        // Credentials must be loaded before initDialog pre-fills the login fields and before the
        // login check below reads them.
        getSharedPreference();
		
		// Address of the page to scrape; getNextData fetches it.
		mUrl = getIntent().getStringExtra("url");
		
		findViewById(R.id.bNew).setOnClickListener(this);
		findViewById(R.id.bPersonal).setOnClickListener(this);
        
		((TextView)findViewById(R.id.txtTitleX)).setText(getIntent().getStringExtra("sub_title"));
		
        mLoadingLayout = (LinearLayout)findViewById(R.id.loading);
        mReloadLayout = (LinearLayout)findViewById(R.id.reloadLayout); 
        mTxtMsg = (TextView)findViewById(R.id.txtMsg);
        mBtnLoad = (Button)findViewById(R.id.btnLoad);
        
        mBtnLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadAllData();
			}
		});
        
        mAuthorInfoItem.forums = mGroups;
        mAdapter =  new YYAuthorInfoAdapter(this, mAuthorInfoItem);
        
        mListView = (ExpandableListView)findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
        	// Positions index mGroups directly, so group and child order must match what the
        	// adapter displays. The extras match the ones the topic list sends to ContentActivity.
        	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        		Intent intent = new Intent();
                
        		intent.setClassName(AuthorInfoActivity.this, "com.pridatra.forum.ui.ContentActivity");
            
        		intent.putExtra("url", mGroups.get(groupPosition).itemList.get(childPosition).link);
        		intent.putExtra("sub_title", mGroups.get(groupPosition).itemList.get(childPosition).title);
                      
        		startActivity(intent);
        		return false;
        	}
        });
        
        // Keeps each group's isExpanded flag in step with the list's own expand and collapse
        // state.
        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				mAuthorInfoItem.forums.get(groupPosition).isExpanded = true;
			}
		});
        
        mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				mAuthorInfoItem.forums.get(groupPosition).isExpanded = false;
			}
		});
        
        // Passing null removes the default group arrow.
        mListView.setGroupIndicator(null);
        
        initDialog();
        
        // log in again only when credentials are stored and the session has expired
        if(mUser.equals("") || mPass.equals("") || !HttpUtils.isExpired(this)){
        	loadAllData();
        }else{
        	// The dialog is shown first because getFormHash and postLogin dismiss it in their
        	// result handlers.
        	mPg = ProgressDialog.show(this, getResources().getText(R.string.please_wait), getResources().getText(R.string.logining), true);
            getFormHash();
        }
	}
	
    /**
     * Builds, but does not show, the login dialog, pre-filled with the stored credentials. OK
     * rejects a user or password that is blank after trimming and shows a toast. Otherwise it
     * keeps the untrimmed text as the new credentials and starts the same getFormHash and
     * postLogin chain as onCreate. postLogin dismisses this dialog on success.
     */
    private void initDialog () {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.login_dialog, null);
        
        final EditText editUser = (EditText)v.findViewById(R.id.editUser);
        final EditText editPass = (EditText)v.findViewById(R.id.editPass);
        editUser.setText(mUser);
        editPass.setText(mPass);
        
        mAlertDlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                   .setTitle(R.string.login_title)
                .setView(v)
                .setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	if(editUser.getText().toString().trim().equals("")||editPass.getText().toString().trim().equals("")){
                    		Toast.makeText(getBaseContext(), R.string.must_input, Toast.LENGTH_SHORT).show();
                    	}else{
                    		mUser = editUser.getText().toString();
                        	mPass = editPass.getText().toString();
                        	mPg = ProgressDialog.show(AuthorInfoActivity.this, getResources().getText(R.string.please_wait), getResources().getText(R.string.logining), true);
                            getFormHash();
                    	}
                    }
                })
                .setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
               .create();
    }
    
    /**
     * Each of these three methods leaves exactly one view visible: the list, the loading panel or
     * the error panel.
     */
    void showLoadingLayout() {
        mListView.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
        mReloadLayout.setVisibility(View.GONE);
    }
    
    void showList() {
        mListView.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
        mReloadLayout.setVisibility(View.GONE);
    }
    
    /**
     * Resolves a string resource id and delegates to the String overload.
     */
    void showErrMsgLayout(int msg, boolean showBtn) {
    	showErrMsgLayout(getResources().getString(msg), showBtn);
    }
    
    /**
     * showBtn decides whether the retry button, wired to loadAllData, is offered. parseDoc passes
     * true for a failed download and false for a page with no data.
     */
    void showErrMsgLayout(String msg, boolean showBtn) {
        mListView.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);
        mReloadLayout.setVisibility(View.VISIBLE);
        
        mTxtMsg.setText(msg);
        if (showBtn) {
            mBtnLoad.setVisibility(View.VISIBLE);
        } else {
            mBtnLoad.setVisibility(View.GONE);
        }
    }
    
    /**
     * Every page load goes through here, and the isLoading check drops calls made while a fetch is
     * running.
     */
    public void loadAllData()
    {
        if(!isLoading) {
            getNextData();
        }
    }
	
    /**
     * The callbacks pass parseDoc a parsed document on success or null on failure, then clear
     * isLoading.
     */
    private void getNextData() {
        isLoading = true;
        HttpUtils.get(getBaseContext(), mUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                parseDoc(null);
                isLoading = false;
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
               try {
                   // The body is decoded as GBK text before Jsoup parses it. If decoding throws,
                   // parseDoc is not called, but isLoading is still cleared below.
                   parseDoc(Jsoup.parse(new String(responseBody, "gbk")));
               } catch (UnsupportedEncodingException e) {
                   e.printStackTrace();
               }
               
               isLoading = false;
            }
        });        
    }
    
    /**
     * Turns the page into up to two groups appended to mGroups, then refreshes the adapter and
     * picks the view. A null document shows an error with retry. A page with no groups shows a
     * no-data message without retry. Otherwise the list appears with every group expanded. Groups
     * are appended, not replaced.
     */
    private void parseDoc(Document doc) {
        if (doc == null) {
            showErrMsgLayout(R.string.faile_to_get_doc, true);
        } else {
            try {
            	 /////////////回复
            	AuthorChildGroup reply = new AuthorChildGroup();
            	reply.groupName ="回复";
                List<SubmittedItem> replyItems = new ArrayList<SubmittedItem>();
                
                try{
                // Each li in the replies module becomes one item. The first link's own text,
                // without nested tag text, is the title, and its href made absolute against YYBBS
                // is the link. An li with no link makes first() return null; the exception is
                // caught and that li is skipped.
                Elements es = doc.select("div[class=outer] table[class=main] td[id=main_layout0] table[class=module] div[id=module_myreplies] ul li");
                
                for (Element e : es) {
                	SubmittedItem item = new SubmittedItem(); 
                   
                    try {
                    	Element oLink = e.select("a[href]").first();
                        item.title = oLink.ownText();
                        item.link = CommonUtil.getAbsUrl(YYBBS,  oLink.attr("href"));
                        
                        replyItems.add(item);
                    } catch (Exception ce) {
                        
                    }
                }
                }catch(Exception ne){
                    ne.printStackTrace();
                }
                reply.itemList = replyItems;

              // Only a non-empty group is added; a page with zero reply rows produces no header
              // for them.
              if(replyItems.size()>0){
            	  mGroups.add(reply);
              }
               
            	/////////////主题
            	AuthorChildGroup submitted = new AuthorChildGroup();
            	submitted.groupName ="主题";
                List<SubmittedItem> submittedItems = new ArrayList<SubmittedItem>();
                
                try{
                // Each center_subject div starts one thread entry, and its details sit in the
                // following sibling divs. The first div holds the last-forum link and, as its last
                // link, the time. The next div's HTML is kept whole as the message. The div after
                // that supplies the views text. A step that throws inside its try drops the entry
                // through continue.
                Elements es = doc.select("div[class=outer] table[class=main] td[id=main_layout1] table[class=module] div[id=module_mythreads] div[class=center_subject]");
                
                for (Element e : es) {
                	SubmittedItem item = new SubmittedItem(); 
                	try{
                	Element oLink = e.select("a[href]").first();
                        item.title = oLink.ownText();
                        item.link = CommonUtil.getAbsUrl(YYBBS,  oLink.attr("href"));
                    }catch(Exception ce ){
                    	continue;
                    }
                    
                    Element title = e.nextElementSibling();
                    
                    /////////title
                    for(;!title.tagName().toLowerCase().equals("div");)
                    	title=title.nextElementSibling();
                   
                    try{
                    	 if (title.tagName().toLowerCase().equals("div")) {
                    		    Element oLink = title.select("a[href]").first();
                                item.lastforumtitle = oLink.ownText();
                                item.lastforumlink = CommonUtil.getAbsUrl(YYBBS,  oLink.attr("href"));
                                // When the div has only one link, first and last are the same
                                // element, so time equals lastforumtitle.
                                item.time = title.select("a[href]").last().ownText();
                         }
                    }catch(Exception ce){
                    	continue;
                    }
                    
                   /////////////message
                    title = title.nextElementSibling();
                    for(;!title.tagName().toLowerCase().equals("div");)
                    	title=title.nextElementSibling();
                    
                    try{
                   	 if (title.tagName().toLowerCase().equals("div")) {
                           // outerHtml keeps the div tag and its inner markup.
                           item.message= title.outerHtml();
                        }
                   }catch(Exception ce){
                   	continue;
                   }
                   
                   Element views =title.nextElementSibling();
                   
                
                  for(;!views.tagName().toLowerCase().equals("div");)
                   	views=views.nextElementSibling();
                 
                  
                   try{
                	   if (views.tagName().toLowerCase().equals("div")) {
                		    Element oLink = views.select("a[href]").first();
                            // Joins the div's own text and its first link's text with no
                            // separator: own text "x " and link text "y" give "x y".
                            item.views =views.ownText()+oLink.ownText() ;
                        }
                    }catch(Exception ce ){
                    	continue;
                    }
                    
                   
                   submittedItems.add(item);
                }
                }catch(Exception ne){
                    ne.printStackTrace();
                }
                submitted.itemList = submittedItems;

              if(submittedItems.size()>0){
            	  mGroups.add(submitted);
              }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            mAdapter.notifyDataSetChanged();
            // An empty mGroups covers both a page with no matching rows and a page whose parsing
            // threw before any group was added.
            if (mGroups.size() == 0) {
                showErrMsgLayout(R.string.no_data, false);
            } else {
                showList();
            }

            // Expands and flags every group, old and new. The count comes from the adapter but the
            // loop indexes mAuthorInfoItem.forums, so the adapter's group count must not exceed
            // that list's size.
            int count = mAdapter.getGroupCount();

          for (int i = 0; i < count; i ++) {
          mListView.expandGroup(i);
          mAuthorInfoItem.forums.get(i).isExpanded = true;
          }
        }
    }
    
    /**
     * First login step: loads the login page and takes the value of its hidden formhash input,
     * which postLogin must send back. A failed request or a page without that input dismisses the
     * progress dialog, shows a login-failure toast and loads the data anyway.
     */
    private void getFormHash() {
    	HttpUtils.get(getBaseContext(), YYBBS_LOGIN_URL, new AsyncHttpResponseHandler() {
        	@Override
        	public void onStart() {
        		super.onStart();
        	}
        	
            @Override
            public void onFinish() {
            	
                super.onFinish();
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mPg.dismiss();
                Toast.makeText(getBaseContext(), R.string.faile_to_login, Toast.LENGTH_SHORT).show();
                loadAllData();
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	try {
                    Document doc = Jsoup.parse(new String(responseBody, "gbk"));
                    Element tmp = doc.select("form input[name=formhash]").first();
                    
                    if(tmp!=null){
                    	postLogin(tmp.attr("value"));
                    }
                    else{
                    	mPg.dismiss();
                        Toast.makeText(getBaseContext(), R.string.faile_to_login, Toast.LENGTH_SHORT).show();
                        loadAllData();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
		});
    }
    
    /**
     * Called only after postLogin confirms a login, so the "user" and "pass" keys hold credentials
     * the site accepted. getSharedPreference reads the same keys back.
     */
    private void saveSharedPreference(){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user", mUser);
		editor.putString("pass", mPass);
		editor.commit();
    }
    
    /**
     * Missing keys default to empty strings, which the check in onCreate treats as no stored
     * login.
     */
    private void getSharedPreference(){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	mUser = prefs.getString("user", "");
    	mPass = prefs.getString("pass", "");
    }
    
    /**
     * Submits the login form with the current credentials and the formhash token. The other fields
     * are fixed values sent with every attempt.
     */
    private void postLogin(String formhash) {
    	RequestParams params = new RequestParams();
        params.put("referer", "index.php");
        params.put("loginfield", "username");
        params.put("username", mUser);
        params.put("password", mPass);
        params.put("questionid", "0");
        params.put("answer", "");
        params.put("cookietime", "315360000");
        params.put("loginmode", "");
        params.put("styleid", "");
        params.put("loginsubmit", "提   交");
        params.put("formhash", formhash);
        
        
        HttpUtils.post(getBaseContext(), YYBBS_LOGIN_URL, params, new AsyncHttpResponseHandler() {
        	@Override
            public void onStart() {
            	super.onStart();
            }
            
            @Override
            public void onFinish() {
            	
                super.onFinish();
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mPg.dismiss();
                Toast.makeText(getBaseContext(), R.string.faile_to_login, Toast.LENGTH_SHORT).show();
                loadAllData();
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            	// Success is judged from the response body by CommonUtil.isLoginWelcome, not from
            	// the HTTP status. A response without the welcome goes to onFailure with a null
            	// error.
            	if (!CommonUtil.isLoginWelcome(responseBody)) {
            		onFailure(statusCode, headers, responseBody, null);
            		return;
            	}
            	// Installs a PersistentCookieStore on the shared HttpUtils client before
            	// loadAllData runs, then closes both dialogs and stores the accepted credentials.
            	PersistentCookieStore myCookieStore = new PersistentCookieStore(AuthorInfoActivity.this);
            	HttpUtils.getClient().setCookieStore(myCookieStore);
            	mPg.dismiss();
            	mAlertDlg.dismiss();
            	saveSharedPreference();
            	loadAllData();
            }
		});
    }
	

	@Override
	public void onClick(View v) 
	{
		// Only bPersonal has an action here: it closes this activity.
		switch(v.getId())
		{
		case R.id.bPersonal:
			finish();
			break;
		default: 
			break;
		}
		
	}
}
