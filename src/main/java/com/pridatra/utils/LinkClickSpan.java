/*
 * A clickable text span that either downloads a forum attachment or opens its URL in another app.
 * onClick chooses the path. URLs on the checked forum host that contain attachment.php and come
 * with a non-empty title are fetched through HttpUtils, and the response bytes are saved under the
 * app's downloads directory, named after the title. Every other URL goes out as an ACTION_VIEW
 * intent. The Context given to the constructor is used for toasts, dialogs, file paths and
 * starting activities.
 */
package com.pridatra.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pridatra.forum.yys5.R;

import org.apache.http.Header;

import java.io.File;
import java.io.IOException;

public class LinkClickSpan extends ClickableSpan{

	public LinkClickSpan(Context c, String url, String title) {
		this.url = url;
		mContext = c;
		this.title = title;
	}

	private String url, title;
	private Context mContext;
	
	public String getUrl() {
		return url;
	}

	/**
	 * Both paths are resolved canonically, so ".." segments are collapsed before comparing.
	 * Appending the separator keeps a sibling such as "downloads2" from matching "downloads". An
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(String path, String dir) {
		try {
			String base = new File(dir).getCanonicalPath();
			return new File(path).getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public void onClick(View view) {
		// These are plain substring checks, so the host and attachment.php may appear anywhere in
		// the URL, including the query string.
		if(url.indexOf("bbs.yys5.com") >= 0 && (title!=null&&!title.equals("")) && url.indexOf("attachment.php") >= 0) {
			Toast.makeText(mContext, "开始下载"+title, Toast.LENGTH_SHORT).show();
			HttpUtils.get(mContext, url, 
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] response) {
							boolean isError = false;
							// A Content-Type of text/html, with or without a charset, means an error
							// page came back instead of the file.
							for(int i=0; i<headers.length; i++) {
								if(headers[i].getName().equalsIgnoreCase("Content-Type")) {
									if(headers[i].getValue().startsWith("text/html")) {
										isError = true;
									}
										
								}
							}
							// The dialog shows a fixed message about reputation below zero rather
							// than the returned page, and its OK button only dismisses it.
							if(isError) {
								AlertDialog alertDlg = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.download_attachment_error)
											.setMessage("对不起，管理员设置了当您的威望低于 0 时不能进行此操作，请发帖提高威望。")
											.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
									            @Override
									            public void onClick(DialogInterface dialog, int which) {
									                dialog.dismiss();
									            }
									        }).create();
								alertDlg.show();
							} else {
						
								// The title becomes the file name as it is, so any separators in
								// it shape the final path; the isInsideDir check below decides
								// whether the save happens.
								String path = FileUtils.getPackagePath(mContext)+"/downloads/"+title;
								try{
								// the attachment doesn't have an extension, use rar by default
								if(title.lastIndexOf(".") <= 0) {
									// lastIndexOf <= 0 also treats a leading dot as no extension:
									// ".notes" becomes ".notes.rar", while "a.zip" stays
									// unchanged.
									path = path+".rar";
								} 
								} catch(Exception e){}
								// When the resolved path falls outside downloads, nothing is
								// written and no toast appears.
								if(isInsideDir(path, FileUtils.getPackagePath(mContext)+"/downloads")) {
									FileUtils.saveFile(path, response);
									Toast.makeText(mContext, "文件保存到了"+FileUtils.getPackagePath(mContext)+"/downloads", Toast.LENGTH_SHORT).show();
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
							Toast.makeText(mContext, R.string.download_attachment_error, Toast.LENGTH_SHORT).show();
						}});
		} else {
			// If no installed app handles the URI, the exception is only printed and the user gets
			// no feedback.
			Uri uri = Uri.parse(url);  
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);  
			try {
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
