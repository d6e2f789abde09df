/*
 * Lets the user write a reply or a new topic and send it to the forum in two HTTP steps. postTopic
 * checks the fields. getPostFormHash then fetches the page at the given url and scrapes the post
 * form's action, the fid input and the formhash token, and postReply posts the text with those
 * values, encoded as GBK. The face button opens GifGridDialog, which reports the chosen asset path
 * through mHandler, and the handler inserts it as an image span at the cursor. A successful post
 * sets mApp's reload flags and finishes the activity.
 */
package com.pridatra.forum.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pridatra.forum.adapters.YYSubForumAdapter;
import com.pridatra.forum.beans.TopicItem;
import com.pridatra.forum.yys5.R;
import com.pridatra.utils.CommonUtil;
import com.pridatra.utils.HttpUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ForumPostActivity extends BaseActivity implements
		View.OnClickListener {
	public static final String YYBBS = "http://bbs.yys5.com";
	private SlidingMenu slidingMenu = null;
	private TextView txtPic, txtTakePic, txtFace;
	private boolean fromReply;
	PullToRefreshListView mListView;

	LinearLayout mLoadingLayout, mReloadLayout;
	YYSubForumAdapter mAdapter;

	private String mUrl;
	private boolean isLoading = false;
	private Button mBtnLoad;
	private TextView mTxtMsg;

	private EditText editTopic, editContent;
	List<TopicItem> mItems = new ArrayList<TopicItem>();
	private ViewFlipper mFlipper;
	private String[] mFaceUrls;
	private static final int GET_GIF_RESULT = 1;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// sent by GifGridDialog with the asset path of the chosen face
			case 1000:
				String url = msg.obj.toString();
				// The path is "gif/" plus a file name. Dropping the four-character prefix and the
				// last four characters gives the text code; for example, "gif/smile.gif" becomes
				// ":smile".
				String biaoqing = ":" + url.substring(4, url.length() - 4);
				SpannableStringBuilder sBuilder = new SpannableStringBuilder(
						biaoqing);
				try (InputStream in = getAssets().open(url)) {
					Drawable drawable = Drawable.createFromStream(in, null);
					// The image is drawn at four times its intrinsic width and height.
					drawable.setBounds(0, 0,
							drawable.getIntrinsicWidth() * 4,
							drawable.getIntrinsicHeight() * 4);
					ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
					// The span covers the whole code, so the editor shows the image while the
					// message text keeps the code.
					sBuilder.setSpan(imageSpan, 0, biaoqing.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					int index = editContent.getSelectionStart();
					Editable editText = editContent.getEditableText();
					// If the cursor is missing or at the end, the face is appended; otherwise it
					// is inserted at the cursor position.
					if (index < 0 || index >= editText.length()) {
						editText.append(sBuilder);
					} else {
						editText.insert(index, sBuilder);
					}
				} catch (Exception e) {
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_reply);
		mUrl = getIntent().getStringExtra("url");
		// Reply mode is the default when the extra is absent; only a new topic shows the subject
		// field.
		fromReply = getIntent().getBooleanExtra("is_reply", true);
		editTopic = (EditText) findViewById(R.id.editTopic);
		editContent = (EditText) findViewById(R.id.editContent);
		if(fromReply) {
			editTopic.setVisibility(View.GONE);
		} else {
			editTopic.setVisibility(View.VISIBLE);
		}
		// Quoted text passed as "ref" pre-fills the message body.
		if (getIntent().getStringExtra("ref") != null) {
			String txt = getIntent().getStringExtra("ref");
			editContent.setText(txt);
		}
		findViewById(R.id.bNew).setOnClickListener(this);
		findViewById(R.id.bPersonal).setOnClickListener(this);
		((TextView) findViewById(R.id.txtTitleX)).setText(getIntent()
				.getStringExtra("sub_title"));

		findViewById(R.id.btnFace).setOnClickListener(this);
		findViewById(R.id.btnSend).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
	}

	protected void getPostFormHash(String url) {
		// The progress dialog stays up across both requests; each failure path dismisses it.
		mPg = new PgDialog(ForumPostActivity.this,
				this.getResources().getString(R.string.posting));
		mPg.show();
		HttpUtils.get(getBaseContext(), url, new AsyncHttpResponseHandler() {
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
				mPg.dismiss();
				Toast.makeText(ForumPostActivity.this, R.string.faile_to_login,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					// A missing form or fid element makes first() return null, and the call on it
					// throws; the catch turns that into a dismissed dialog and a toast.
					Document doc = Jsoup.parse(new String(responseBody, "gbk"));
					String action = doc.select("form[id=postform]").first()
							.attr("action");
					action = CommonUtil.getAbsUrl(YYBBS, action);

					String fid = doc.select("input[id=fid]").first()
							.attr("value");
					action = CommonUtil.getAbsUrl(YYBBS, action);

					Element e = doc.select("form input[name=formhash]")
							.first();
					// Without the formhash token, the post is not sent.
					if(e != null) {
						postReply(action, fid, e.attr("value"));
					} else {
						mPg.dismiss();
						Toast.makeText(ForumPostActivity.this,
								R.string.faile_to_login, Toast.LENGTH_SHORT)
								.show();
					}

				} catch (Exception e) {
					e.printStackTrace();
					mPg.dismiss();
					Toast.makeText(ForumPostActivity.this,
							R.string.faile_to_login, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	public void postReply(String url, String fid, String formhash) {
		RequestParams params = new RequestParams();
		// The fields are encoded as GBK, matching the charset used to decode the pages.
		params.setContentEncoding("gbk");
		// The subject is sent in reply mode too, carrying whatever the hidden field holds.
		params.put("subject", editTopic.getEditableText().toString());
		params.put("message", editContent.getEditableText().toString());
		params.put("fid", fid);
		params.put("formhash", formhash);
		HttpUtils.post(getBaseContext(), url, params,
				new AsyncHttpResponseHandler() {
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
						mPg.dismiss();
						Toast.makeText(ForumPostActivity.this,
								R.string.faile_to_post, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						Toast.makeText(ForumPostActivity.this, R.string.post_ok,
								Toast.LENGTH_SHORT).show();
						// These flags make other screens reload on resume; ForumMainActivity
						// checks the main flag in onResume.
						mApp.setReloadContent(true);
						mApp.setReloadSubForum(true);
						mApp.setReloadMain(true);
						finish();
					}
				});
	}

	public void postTopic() {
		String topic = editTopic.getEditableText().toString();
		String content = editContent.getEditableText().toString();
		// A new topic needs both a subject and a message, while a reply needs only a message;
		// whitespace-only input counts as empty.
		if(editTopic.getVisibility() == View.VISIBLE) {
			if (topic == null || content == null || topic.trim().equals("")
					|| content.trim().equals("")) {
				Toast.makeText(this, R.string.must_input_topic_content,
						Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			if (content == null || content.trim().equals("")) {
				Toast.makeText(this, R.string.must_input_content,
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Checking the fields first means no request is made for an empty post.
		getPostFormHash(mUrl);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bPersonal:
			// bPersonal and btnCancel both close the screen without posting.
			finish();
			break;
		case R.id.btnFace:
			GifGridDialog dialog = new GifGridDialog(this, mHandler);
			dialog.show();
			break;
		case R.id.btnSend:
			postTopic();
			break;
		case R.id.btnCancel:
			finish();
			break;
		default:
			break;
		}
	}
}
