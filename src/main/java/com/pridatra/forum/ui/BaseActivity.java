/*
 * Holds the saved username and password, shows a login dialog, and logs in to the forum in two
 * requests. getFormHash fetches the login page and reads the hidden formhash input, then postLogin
 * posts the credentials together with that token. If the login succeeds, it installs a persistent
 * cookie store, closes both dialogs and saves the credentials. Every outcome, failure included,
 * ends by calling loadAllData, which subclasses override to fetch their own content. checkLogin is
 * the entry point that decides whether a login must run before loading.
 */
package com.pridatra.forum.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.pridatra.forum.yys5.R;
import com.pridatra.utils.CommonUtil;
import com.pridatra.utils.HttpUtils;

import org.apache.http.Header;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class BaseActivity extends Activity {
	/**
	 * Cast from the application context, so the manifest's application class must be
	 * ForumApplication or onCreate throws ClassCastException.
	 */
	public ForumApplication mApp;
	public AlertDialog mAlertDlg;
	
	/**
	 * Filled from the default shared preferences under the keys "user" and "pass"; an empty string
	 * means nothing is stored.
	 */
	public String mUser = "";
	public String mPass = "";
	
	public String mPostUrl = "";
	
	/**
	 * Progress dialog created at the end of initDialog, before any dialog button or login callback
	 * can use it.
	 */
	PgDialog mPg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApp = (ForumApplication) getApplicationContext();
		// Must run before initDialog so the login fields are prefilled with the stored
		// credentials.
		getSharedPreference();
		
		initDialog();
	}
	
	public void initDialog()
	{
		final View dlgView = LayoutInflater.from(this).inflate(
				R.layout.login_dialog, null);

		final EditText editUser = (EditText) dlgView.findViewById(R.id.editUser);
		final EditText editPass = (EditText) dlgView.findViewById(R.id.editPass);
		
		editUser.setText(mUser);
		editPass.setText(mPass);
		
		mAlertDlg = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(R.string.login_title)
				.setView(dlgView)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								// The empty check trims whitespace, but the values stored below
								// are kept untrimmed.
								if( editUser.getText().toString().trim().equals("") || 
										editPass.getText().toString().trim().equals("") )
								{
									Toast.makeText(BaseActivity.this, R.string.must_input, Toast.LENGTH_SHORT).show();
									return;
								}
								
								mUser = editUser.getText().toString();
								mPass = editPass.getText().toString();
								
								mPg.show();
								
								getFormHash(CommonUtil.YYBBS_LOGIN_URL);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		
		// Created after the login dialog is built but before it can be shown, so the button
		// listener always finds mPg set.
		mPg = new PgDialog(BaseActivity.this, getResources().getString(R.string.logining));
	}
	
	/**
	 * True only when both credentials are non-empty and HttpUtils.isExpired returns false.
	 */
	public boolean hasAccount()
	{
		return !mUser.equals("") && !mPass.equals("") 
				&& !HttpUtils.isExpired(BaseActivity.this);
	}
	
	/**
	 * When credentials exist and HttpUtils.isExpired returns true, it logs in first and
	 * loadAllData runs from the login callbacks. Otherwise, with credentials missing or not
	 * expired, it loads directly.
	 */
	public void checkLogin()
	{
		if ( !mUser.equals("") && !mPass.equals("") 
				&& HttpUtils.isExpired(BaseActivity.this)) {
			
			mPg.show();
			
			getFormHash(CommonUtil.YYBBS_LOGIN_URL);
		} else {
			loadAllData();
		}
	}
	
	/**
	 * No-op hook; every login path here ends by calling it, so subclasses put their page loading
	 * in an override.
	 */
	public void loadAllData() {
		;
	}
	
	public void saveSharedPreference() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user", mUser);
		editor.putString("pass", mPass);

		// commit writes synchronously and returns only after the values are stored.
		editor.commit();
	}
	
	public void getSharedPreference() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		mUser = prefs.getString("user", "");
		mPass = prefs.getString("pass", "");
	}
	
	protected void getFormHash(String url) {
		HttpUtils.get(getBaseContext(), url, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				// called before request is started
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
				Toast.makeText(BaseActivity.this, R.string.faile_to_login,
						Toast.LENGTH_SHORT).show();
				loadAllData();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					// The login page is decoded as GBK before jsoup parses it; any exception here
					// is only printed.
					Document doc = Jsoup.parse(new String(responseBody, "gbk"));
					Element input = doc
							.select("form input[name=formhash]").first();
					if (input != null) {
						postLogin(input.attr("value"));
					} else {
						// A page without the token is handled like a network failure: progress
						// closed, toast shown, data loaded anyway.
						mPg.dismiss();
						Toast.makeText(BaseActivity.this,
								R.string.faile_to_login, Toast.LENGTH_SHORT).show();
						loadAllData();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	public void postLogin(String formhash) {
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
		// The token read from the login page in getFormHash.
		params.put("formhash", formhash);

		HttpUtils.post(getBaseContext(),
				CommonUtil.YYBBS_LOGIN_URL,
				params, new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						// called before request is started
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
						Toast.makeText(BaseActivity.this,
								R.string.faile_to_login, Toast.LENGTH_SHORT)
								.show();
						loadAllData();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// An HTTP success is not enough: CommonUtil.isLoginWelcome must accept the
						// body, otherwise it falls through to onFailure with a null error so the
						// same toast and load path runs.
						if (!CommonUtil.isLoginWelcome(responseBody)) {
							onFailure(statusCode, headers, responseBody, null);
							return;
						}
						// Replaces the cookie store of the shared client from
						// HttpUtils.getClient() with a PersistentCookieStore, which keeps cookies
						// in shared preferences.
						PersistentCookieStore myCookieStore = new PersistentCookieStore(
								getBaseContext());
						HttpUtils.getClient().setCookieStore(myCookieStore);

						mPg.dismiss();
						mAlertDlg.dismiss();

						// Credentials are saved only after the server has accepted them.
						saveSharedPreference();
						loadAllData();
					}
				});
	}
}
