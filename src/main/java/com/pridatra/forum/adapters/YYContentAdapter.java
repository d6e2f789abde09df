/*
 * Renders each post of a thread as one row: author, floor, time, avatar, HTML body, optional
 * signature, and attachment and evaluation lists rebuilt inside the row on every bind. The avatar
 * opens AuthorInfoActivity for the poster. The reply icon appears only when CommonUtil reports an
 * account and opens ForumPostActivity with a quote of the post. Tapping an attachment downloads it
 * with HttpUtils. An HTML reply becomes an error dialog. Any other body is written under the
 * downloads folder below FileUtils.getPackagePath, but only if the target path stays inside it.
 */
package com.pridatra.forum.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pridatra.forum.beans.AttachItem;
import com.pridatra.forum.beans.ContentItem;
import com.pridatra.forum.beans.EvaluationItem;
import com.pridatra.forum.yys5.R;
import com.pridatra.utils.CommonUtil;
import com.pridatra.utils.FileUtils;
import com.pridatra.utils.HttpUtils;
import com.pridatra.utils.ImageFetcher;
import com.pridatra.utils.ImageTagHandler;
import com.pridatra.views.BaseSpannableTextView;
import com.pridatra.views.HtmlDataParser;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;

public class YYContentAdapter extends ArrayAdapter<ContentItem> {

	private Context mContext;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions mOptions;
    private LayoutInflater mInflater;
    ImageFetcher mImageGetter;
    ImageTagHandler mTagHandler;
	
	public YYContentAdapter(Context context, List<ContentItem> contents) {
		super(context, 0, contents);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// Avatar options: a placeholder for empty URIs, and clearing the view before loading so a
		// recycled row does not briefly show another author's picture. Also disk caching, integer
		// subsampling, RGB_565 bitmaps at half the memory of ARGB_8888, EXIF orientation and a 300
		// ms fade-in.
		mOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.ic_empty)
			.resetViewBeforeLoading(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		mTagHandler = new ImageTagHandler(mContext, "YYS5", "http://bbs.yys5.com/");
	}

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.content_item_list, null);
        }
        
        BaseSpannableTextView txtContent = (BaseSpannableTextView)
        		v.findViewById(R.id.txtContent);
        TextView txtAuthor = (TextView) v.findViewById(R.id.txtAuthor);
        TextView txtLou = (TextView) v.findViewById(R.id.txtLou);
        TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
        ImageView imgAuthor = (ImageView) v.findViewById(R.id.imgPic);
        ImageView imgReply = (ImageView) v.findViewById(R.id.imgReply);
        // Checked on every bind, so the icon follows the current account state whenever the list
        // is redrawn.
        if(CommonUtil.hasAccount(mContext)) {
        	imgReply.setVisibility(View.VISIBLE);
        } else {
        	imgReply.setVisibility(View.GONE);
        }
        txtContent.setMovementMethod(LinkMovementMethod.getInstance());
        LinearLayout layoutAttachments = (LinearLayout) v
				.findViewById(R.id.layoutAttachments);
        LinearLayout layoutEvaluations = (LinearLayout) v
        		.findViewById(R.id.layoutEvaluations);
        BaseSpannableTextView txtSig = (BaseSpannableTextView)
        		v.findViewById(R.id.txtSig);
        
        // The item goes into the tags of the avatar and the reply icon, and the listeners read it
        // back at click time, so recycled rows act on the post they now show.
        final ContentItem item = getItem(position);
        imgAuthor.setTag(item);
        imgReply.setTag(item);
        
        imgAuthor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final ContentItem item = (ContentItem) v.getTag();
				Intent intent = new Intent();
				intent.setClassName(mContext, "com.pridatra.forum.ui.AuthorInfoActivity");
				intent.putExtra("url", item.authorLink);
				intent.putExtra("sub_title", item.author + "的个人空间");
				mContext.startActivity(intent);
			}
		});
        
        imgReply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final ContentItem item = (ContentItem) v.getTag();
				Intent intent = new Intent();
				intent.setClassName(mContext, "com.pridatra.forum.ui.ForumPostActivity");
				intent.putExtra("url", item.louReplyLink);
				intent.putExtra("sub_title", "回复 " + item.author + "(" + item.lou + ") 的帖子");
				// Drop a trailing "?" from the post time before quoting it
				String time = item.time;
				// A time such as 10:05? becomes 10:05; a time without that trailing mark is left
				// unchanged.
				if(time.substring(time.length()-1).equals("?")) {
					time = time.substring(0, time.length()-1);
				}
				// Builds one BBCode quote block: the author in italic tags, the cleaned time, a
				// newline, then the raw post content.
				String quote = "[quote]" + "原帖由[i]"
						+ item.author + "[/i]" + "于 " + time + " 发表"
						+ "\n"
						+ item.content + "[/quote]";
				intent.putExtra("ref", quote);
				mContext.startActivity(intent);
			}
		});
        
        txtAuthor.setText(item.author);
        txtLou.setText(item.lou);
        txtTime.setText(item.time);
        imageLoader.displayImage(item.authorImgLink, imgAuthor, mOptions, null);
        txtContent.setSpannableText(new HtmlDataParser(mContext,
        		item.content));
        txtContent.loadImage();
        
        if(item.sig != null && !"".equals(item.sig)) {
        	txtSig.setVisibility(View.VISIBLE);
        	txtSig.setSpannableText(new HtmlDataParser(mContext,
            		item.sig));
        	txtSig.loadImage();
        } else {
        	txtSig.setVisibility(View.GONE);
        }
        
        // Child 0 comes from the layout and is kept. Views added by earlier binds are removed from
        // the end backwards so the remaining indexes do not shift: 4 children lose 3, 2 and 1.
        // Then one view per attachment is appended.
        if(item.attachments != null && item.attachments.size() > 0) {
        	layoutAttachments.setVisibility(View.VISIBLE);
        	for (int i = layoutAttachments.getChildCount()-1; i > 0; i--) {
        		layoutAttachments.removeViewAt(i);
        	}
        	for (int i = 0; i<item.attachments.size(); i++) {
        		addAttachView(layoutAttachments, item.attachments.get(i));
        	}
        } else {
        	layoutAttachments.setVisibility(View.GONE);
        }
        
        // Same clear-then-append pattern as the attachments, again keeping child 0.
        if(item.evaluations != null && item.evaluations.size() > 0) {
        	layoutEvaluations.setVisibility(View.VISIBLE);
        	for (int i = layoutEvaluations.getChildCount()-1; i > 0; i--) {
        		layoutEvaluations.removeViewAt(i);
        	}
        	for(int i = 0; i < item.evaluations.size(); i++) {
        		addEvaluateView(layoutEvaluations, item.evaluations.get(i));
        	}
        } else {
        	layoutEvaluations.setVisibility(View.GONE);
        }
        
        v.setTag(item);
        return v;
    }
	
	/**
	 * Inflates one attachment row, tags its text with the AttachItem and appends it to the given
	 * layout. A click starts an asynchronous download whose callbacks report back through toasts
	 * and dialogs on mContext.
	 */
	private void addAttachView(LinearLayout vg, final AttachItem item) {
		View v = mInflater.inflate(R.layout.attach_item, null);
		final TextView txtAttachLink = (TextView) v.findViewById(R.id.txtAttachLink);
		txtAttachLink.setText(item.title + item.size);
		txtAttachLink.setTag(item);
		txtAttachLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final AttachItem attach = (AttachItem) view.getTag();
				// Relative attachment links are resolved against the forum host before the
				// request.
				final String link = CommonUtil.getAbsUrl("http://bbs.yys5.com", attach.link);
				Toast.makeText(mContext, "开始下载" + attach.title, Toast.LENGTH_SHORT).show();
				HttpUtils.get(mContext, link, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// A "Content-Type: text/html" header, with or without a charset parameter,
						// means an HTML reply, which is shown as a refusal dialog.
						boolean isHtml = false;
						for (int i = 0; i < headers.length; i++) {
							if(headers[i].getName().equalsIgnoreCase("Content-Type")
									&& headers[i].getValue().startsWith("text/html")) {
								isHtml = true;
							}
						}
						// An HTML page in place of the file is treated as a refusal and shown in a
						// dialog whose only button dismisses it.
						if(isHtml) {
							AlertDialog alertDlg = new AlertDialog.Builder(
									mContext, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.download_attachment_error)
							.setMessage("对不起，管理员设置了当您的威望低于 0 的下限时不能进行此操作，请发帖提高威望。")
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
							alertDlg.show();
						} else {
							String dir = FileUtils.getPackagePath(mContext)
									+ "/downloads";
							// The attachment title becomes the file name. If the containment check
							// fails, nothing is saved and no toast is shown.
							String path = dir + "/" + attach.title;
							if(isInDirectory(dir, new File(path))) {
								FileUtils.saveFile(path, responseBody);
								Toast.makeText(mContext, "文件保存到了" +
										FileUtils.getPackagePath(mContext) +
										"/downloads", Toast.LENGTH_SHORT).show();
							}
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Every failed request, whatever its status, ends in the same short error
						// toast.
						Toast.makeText(mContext, R.string.download_attachment_error, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		vg.addView(v);
	}
	
	/**
	 * Resolves both paths canonically, collapsing .. segments, and accepts the file only if its
	 * path starts with the directory plus a separator. With dir /d/downloads, a title ../x
	 * resolves to /d/x and is rejected. The separator keeps /d/downloads2/x from matching, and a
	 * path equal to the directory itself fails too. An IOException while resolving also gives
	 * false.
	 */
	private static boolean isInDirectory(String dir, File file) {
		try {
			String base = new File(dir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Fills a freshly inflated evaluation row with author, time, content and comments, then
	 * appends it, with no click handling.
	 */
	private void addEvaluateView(LinearLayout vg, EvaluationItem item) {
		View v = mInflater.inflate(R.layout.evaluation_item, null);
		final TextView txtEvaluationAuthor = (TextView)
				v.findViewById(R.id.txtEvaluationAuthor);
		final TextView txtEvaluationTime = (TextView)
				v.findViewById(R.id.txtEvaluationTime);
		final TextView txtEvaluationContent = (TextView)
				v.findViewById(R.id.txtEvaluationContent);
		final TextView txtEvaluationComments = (TextView)
				v.findViewById(R.id.txtEvaluationComments);
		txtEvaluationAuthor.setText(item.author);
		txtEvaluationTime.setText(item.time);
		txtEvaluationContent.setText(item.content);
		txtEvaluationComments.setText(item.comments);
		vg.addView(v);
	}
}
