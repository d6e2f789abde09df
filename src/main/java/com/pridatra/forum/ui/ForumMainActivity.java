/*
 * Shows the forum's board index. It downloads the forum home page, decodes it as GBK, scrapes
 * board groups and their boards with Jsoup, and shows them in an expandable list. loadAllData
 * clears mGroups and calls getNextData, whose HTTP callback passes the parsed page to parseDoc;
 * parseDoc refills mGroups and switches between the loading, error and list layouts. The adapter
 * reads the same list through mDesc.forums, so changes to mGroups appear after
 * notifyDataSetChanged. A reload flag on mApp makes onResume fetch the page again.
 */
package com.pridatra.forum.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pridatra.forum.adapters.YYMainListAdapter;
import com.pridatra.forum.beans.ForumChildGroup;
import com.pridatra.forum.beans.ForumDesc;
import com.pridatra.forum.beans.ForumItem;
import com.pridatra.forum.yys5.R;
import com.pridatra.utils.CommonUtil;
import com.pridatra.utils.HttpUtils;
import com.pridatra.views.BaseSpannableTextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ForumMainActivity extends BaseActivity implements View.OnClickListener {
	public static final String YYBBS = "http://bbs.yys5.com";
	private SlidingMenu slidingMenu = null;
	/**
	 * Runs the task that closes the back-press exit window; one timer serves every press.
	 */
	private Timer timer = new Timer("exit");
	private TimerTask timeTask = null;
	/**
	 * True for two seconds after a first back press; a second press in that window finishes the
	 * activity.
	 */
	private boolean isExit = false;
	YYMainListAdapter mAdapter;
	ExpandableListView mListView;
	LinearLayout mLoadingLayout, mReloadLayout;

	String mNextUrl = "";

	/**
	 * Set by loadAllData and reset in both HTTP callbacks, so a load requested while one is in
	 * flight is ignored.
	 */
	private boolean isLoading = false;
	private Button mBtnLoad;
	private TextView mTxtMsg;
	/**
	 * mDesc.forums is pointed at mGroups in onCreate, so the adapter and the parser share one
	 * list.
	 */
	ForumDesc mDesc = new ForumDesc();
	List<ForumChildGroup> mGroups = new ArrayList<ForumChildGroup>();
	/**
	 * Inner HTML of the credit menu option scraped by parseDoc, shown in the personal button's
	 * dialog.
	 */
	private String mCreditStr = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_main);
		findViewById(R.id.bNew).setOnClickListener(this);
		findViewById(R.id.bPersonal).setOnClickListener(this);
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
		// Must run before the adapter is built, because the adapter is given mDesc and reads
		// groups from it.
		mDesc.forums = mGroups;
		mAdapter = new YYMainListAdapter(this, mDesc);
		mListView = (ExpandableListView) findViewById(R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent = new Intent();
				// Boards flagged subForum by parseDoc open SubForum2Activity and all others open
				// SubForumActivity; both get the board's absolute link and its title.
				if(mGroups.get(groupPosition).itemList.get(childPosition).subForum) {
					intent.setClassName(ForumMainActivity.this, "com.pridatra.forum.ui.SubForum2Activity");
				} else {
					intent.setClassName(ForumMainActivity.this,
						"com.pridatra.forum.ui.SubForumActivity");
				}
				intent.putExtra("url",
						mGroups.get(groupPosition).itemList.get(childPosition).link);
				intent.putExtra("sub_title",
						mGroups.get(groupPosition).itemList.get(childPosition).title);
				startActivity(intent);

				return false;
			}
		});
		mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Keeps each group's isExpanded flag in step with the list, so the adapter can
				// draw each group's state.
				mDesc.forums.get(groupPosition).isExpanded = true;
			}
		});
		mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				mDesc.forums.get(groupPosition).isExpanded = false;
			}
		});
		mListView.setGroupIndicator(null);
		initDialog();
		checkLogin();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Other screens set this flag, for example ForumPostActivity after a successful post.
		// Clearing it first gives one reload per request.
		if (mApp.isReloadMain()) {
			mApp.setReloadMain(false);
			loadAllData();
		}
	}

	@Override
	public void onBackPressed() {
		if (isExit) {
			finish();
		} else {
			isExit = true;
			Toast.makeText(this, R.string.pressagian_to_exit,
					Toast.LENGTH_SHORT).show();
			timeTask = new TimerTask() {
				public void run() {
					isExit = false;
				}
			};
			// After 2000 ms the flag returns to false, so presses more than two seconds apart each
			// just show the toast again.
			timer.schedule(timeTask, 2000);
		}
	}

	/**
	 * Only one of the list, loading and reload layouts is visible at a time; this helper and the
	 * two below each pick one.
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

	void showErrMsgLayout(int msg, boolean showBtn) {
		showErrMsgLayout(getResources().getString(msg), showBtn);
	}

	void showErrMsgLayout(String msg, boolean showBtn) {
		mListView.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.GONE);
		mReloadLayout.setVisibility(View.VISIBLE);
		mTxtMsg.setText(msg);
		// The retry button appears only when another load might help; parseDoc hides it when the
		// page loaded but held no groups.
		if (showBtn) {
			mBtnLoad.setVisibility(View.VISIBLE);
		} else {
			mBtnLoad.setVisibility(View.GONE);
		}
	}

	@Override
	public void loadAllData() {
		if (isLoading)
			return;
		isLoading = true;
		// Clearing the list first makes getNextData show the full-screen loading layout, because
		// it checks for an empty list.
		mGroups.clear();
		getNextData();
	}

	private void getNextData() {
		// If groups are already shown, the list stays visible during the request; only an empty
		// list is replaced by the loading layout.
		if (mGroups.size() == 0) {
			showLoadingLayout();
		}
		HttpUtils.get(getBaseContext(), YYBBS, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				parseDoc(null);
				isLoading = false;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					// If the GBK charset were unsupported, the exception is printed and parseDoc
					// is not called, so the layouts stay as they are.
					parseDoc(Jsoup.parse(new String(responseBody, "gbk")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				isLoading = false;
			}
		});
	}

	private void parseDoc(Document doc) {
		// A null document means the request failed. With nothing listed, the error layout and its
		// retry button replace the screen; otherwise a toast appears and the current list stays.
		if(doc == null) {
			if (mGroups.size() == 0) {
				showErrMsgLayout(R.string.faile_to_get_doc, true);
			} else {
				Toast.makeText(getBaseContext(), R.string.faile_to_get_doc, Toast.LENGTH_SHORT).show();
			}
		} else {
			try {
				// If nothing matches, first() returns null and e.html() throws; the catch keeps
				// the previous mCreditStr.
				Element e = doc.select("div[id=creditlist_menu] div[class=popupmenu_option]").first();
				mCreditStr = e.html();
			} catch (Exception e) {
			}

			try {
				// Each div.subtable is a group header. Its boards sit in the next sibling tbody
				// after the tbody that contains the header.
				Elements es = doc.select("div[class^=maintable] div[class^=spaceborder] tbody div.subtable");
				for (Element e : es) {
					ForumChildGroup group = new ForumChildGroup();
					Elements childs = e.select("a[href]");
					if (childs.size() != 0) {
						// The text of the header's last link becomes the group name; a header
						// without links is skipped.
						group.groupName = childs.last().text();
						Element tmp = e.parent();
						while (!tmp.tagName().toLowerCase().equals("tbody")) {
							tmp = tmp.parent();
						}
						if (tmp != null && tmp.tagName().toLowerCase().equals("tbody")) {
							tmp = tmp.nextElementSibling();
							while (!tmp.tagName().toLowerCase().equals("tbody")) {
								tmp = tmp.nextElementSibling();
							}
							if(tmp != null && tmp.tagName().toLowerCase().equals("tbody")) {
								List<ForumItem> items = new ArrayList<ForumItem>();
								Elements its = tmp.select("tr.row");
								// When tr.row rows exist, each row is one board; otherwise the
								// else branch reads boards from nested tables.
								if(its.size() > 0) {
									for (Element childItem : its) {
										ForumItem item = new ForumItem();
										Elements subjects = childItem.select("td.subject a[href]");
										if(subjects != null && subjects.size() != 0) {
											item.title = subjects.get(0).text();
											Elements todayposts = childItem.select("td.subject span.todayposts");
											if(todayposts != null && todayposts.size() > 0) {
												// The today-posts count text is appended directly to
												// the board title.
												item.title += todayposts.get(0).text();
											}
											item.link = CommonUtil.getAbsUrl(YYBBS, subjects.get(0).attr("href"));
											Elements aDesc = childItem.select("td.subject div span[class^=smalltxt]");
											// A row is added only when its subject cell holds a
											// smalltxt span; a row without one is dropped.
											if(aDesc != null && aDesc.size() != 0) {
												item.desc = aDesc.get(0).text();

												Elements aPublish = childItem.select("td.subject div a[href]");
												if(aPublish != null && aPublish.size() > 0) {
													item.latestPublish = "最后发表: " + aPublish.get(0).text();
													item.latestPublishLink = CommonUtil.getAbsUrl(YYBBS, aPublish.get(0).attr("href"));
													// The first link in the subject div is the latest
													// post; the second, when present, is its author.
													if(aPublish.size() > 1) {
														item.latestPublishAuthor = aPublish.get(1).text();
													}
												}

												if(aDesc.size() > 1) {
													item.latestPublishTime = aDesc.get(1).text();
												}

												Elements subjectTd = childItem.select("td.subject");
												if(subjectTd != null && subjectTd.size() > 0) {
													// The next three td siblings after the subject cell
													// are read in order as topic, topic count and owner.
													Element topicTd = subjectTd.get(0).nextElementSibling();
													while (!topicTd.tagName().toLowerCase().equals("td")) {
														topicTd = topicTd.nextElementSibling();
													}
													if(topicTd.tagName().toLowerCase().equals("td")) {
														item.topic = topicTd.text();
													}

													Element topicCountTd = topicTd.nextElementSibling();
													while (!topicCountTd.tagName().toLowerCase().equals("td")) {
														topicCountTd = topicCountTd.nextElementSibling();
													}
													if(topicCountTd.tagName().toLowerCase().equals("td")) {
														item.topicCount = topicCountTd.text();
													}

													Element ownerTd = topicCountTd.nextElementSibling();
													while (!ownerTd.tagName().toLowerCase().equals("td")) {
														ownerTd = ownerTd.nextElementSibling();
													}
													if(ownerTd.tagName().toLowerCase().equals("td")) {
														item.owner = ownerTd.text();
													}
												}
												// Boards in the group with exactly this name are
												// flagged subForum, so a click on them opens
												// SubForum2Activity.
												if(group.groupName.equals("【存档书库】")) {
													item.subForum = true;
												}

												items.add(item);
											}
										}
									}
								} else {
									// In this fallback layout each nested table is one board. Its
									// first row gives the title and link, and a smalltxt row gives
									// the latest post.
									Elements tables = tmp.select("td table");
									for(Element table : tables) {
										Elements trs = table.select("tbody tr");
										ForumItem item = new ForumItem();
										if(trs.size() > 0) {
											item.title = trs.first().select("td.subject").text();
											item.link = CommonUtil.getAbsUrl(YYBBS, trs.first().select("td.subject a[href]").attr("href"));
										}
										if(trs.size() > 1) {
											Element latest = table.select("tbody tr.smalltxt a[href]").first();
											item.latestPublish = latest.text();
											item.latestPublishLink = latest.attr("href");
										}
										items.add(item);
									}
								}
								group.itemList = items;
								// A group is added only after its board list is complete. An
								// exception later stops parsing but keeps the groups already
								// added.
								mGroups.add(group);
							}
						}
					}
				}
			} catch (Exception ne) {
				ne.printStackTrace();
			}

			mAdapter.notifyDataSetChanged();
			// A successful fetch with no groups shows no_data without a retry button.
			if (mGroups.size() == 0) {
				showErrMsgLayout(R.string.no_data, false);
			} else {
				// The personal button is enabled only after at least one group has been parsed.
				findViewById(R.id.bPersonal).setEnabled(true);
				showList();
			}
			int count = mAdapter.getGroupCount();
			// Every group is expanded after each load, and the expanded flags are kept in step.
			for (int position = 0; position < count; position++) {
				mListView.expandGroup(position);
				mDesc.forums.get(position).isExpanded = true;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bPersonal:
			// Without a stored account, the base class's login prompt is shown instead of the
			// credit dialog.
			if(!CommonUtil.hasAccount(getBaseContext())) {
				mAlertDlg.show();
			} else {
				BaseSpannableTextView tView = new BaseSpannableTextView(this);
				// Renders the scraped credit HTML; the title adds mUser in parentheses.
				tView.setText(Html.fromHtml(mCreditStr));
				AlertDialog dlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
	            .setTitle(getResources().getString(R.string.user_info) + " (" + mUser + ")")
	            .setView(tView)
	            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	            })
	            .create();
				dlg.show();
			}
			break;
		default:
			break;
		}
	}
}
