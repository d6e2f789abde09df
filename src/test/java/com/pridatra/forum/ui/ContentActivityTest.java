package com.pridatra.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pridatra.forum.yys5.R;
import com.pridatra.utils.FileUtils;
import com.pridatra.utils.LinkClickSpan;
import com.pridatra.views.BaseSpannableTextView;
import com.pridatra.views.ImageClickSpan;
import com.pridatra.views.YYBiaoQingSpan;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ContentActivityTest extends ForumTestCase {

	/** Opens the thread at the given row of the first forum, as taps through the app do. */
	static ContentActivity openThread(int row) throws Exception {
		BaseActivity forumList = SubForumActivityTest.openForum(1);
		SubForumActivityTest.adapter(forumList).getView(row, null, null).performClick();
		ContentActivity a = (ContentActivity) startNext(forumList);
		waitFor(() -> a.mItems.size() > 0);
		return a;
	}

	static View post(ContentActivity a, int position) {
		return SubForumActivityTest.adapter(a).getView(position, null, SubForumActivityTest.topics(a));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void threadShowsPostsAndPagesOn() throws Exception {
		ContentActivity a = openThread(0);
		assertEquals("《星河纪》连载", text(a, R.id.txtTitleX));
		assertEquals(2, a.mItems.size());
		assertTrue(a.findViewById(R.id.bNew).isEnabled());
		View first = post(a, 0);
		assertEquals("书虫", text(first, R.id.txtAuthor));
		assertEquals("1#", text(first, R.id.txtLou));
		assertEquals("2014-12-01 09:00", text(first, R.id.txtTime));
		assertTrue(text(first, R.id.txtContent).startsWith("第一章 开篇"));
		assertEquals("读书破万卷", text(first, R.id.txtSig).trim());
		ViewGroup attachments = (ViewGroup) first.findViewById(R.id.layoutAttachments);
		assertEquals(3, attachments.getChildCount());
		assertEquals("设定集.txt(19 Bytes)", ((TextView) attachments.getChildAt(1)).getText().toString());
		ViewGroup ratings = (ViewGroup) first.findViewById(R.id.layoutEvaluations);
		assertEquals(2, ratings.getChildCount());
		assertEquals("墨客", text(ratings.getChildAt(1), R.id.txtEvaluationAuthor));
		assertEquals("+2", text(ratings.getChildAt(1), R.id.txtEvaluationContent));
		assertEquals("好文", text(ratings.getChildAt(1), R.id.txtEvaluationComments));
		assertEquals(View.GONE, post(a, 1).findViewById(R.id.layoutAttachments).getVisibility());
		TextView faced = (TextView) post(a, 1).findViewById(R.id.txtContent);
		assertTrue(faced.getText().toString().startsWith("沙发"));
		faced.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		faced.layout(0, 0, 480, faced.getMeasuredHeight());
		faced.draw(new Canvas(Bitmap.createBitmap(480, faced.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
		Spanned faces = (Spanned) faced.getText();
		YYBiaoQingSpan[] spans = faces.getSpans(0, faces.length(), YYBiaoQingSpan.class);
		assertEquals(2, spans.length);
		assertEquals(0xfff08c28, ((BitmapDrawable) spans[0].getDrawable()).getBitmap().getPixel(12, 12));
		for (YYBiaoQingSpan face : spans) {
			assertEquals(new Rect(0, 0, 70, 70), face.getDrawable().getBounds());
		}
		assertTrue(faced.getMeasuredHeight() >= 70);

		SubForumActivityTest.scrollToEnd(a);
		SubForumActivityTest.scrollToEnd(a);
		waitFor(() -> a.mItems.size() == 3);
		settle();
		assertEquals(3, a.mItems.size());
		assertEquals("3#", text(post(a, 2), R.id.txtLou));
		ImageLoader.getInstance().getDiskCache().remove("http://bbs.yys5.com/img/blue.png");
		TextView third = (TextView) post(a, 2).findViewById(R.id.txtContent);
		Spanned text = (Spanned) third.getText();
		assertEquals("第二章 远行\ufffc\ufffc目录", text.toString());
		LinkClickSpan[] links = text.getSpans(0, text.length(), LinkClickSpan.class);
		assertEquals("http://bbs.yys5.com/", links[0].getUrl());
		for (int i = 6; i <= 7; i++) {
			int at = i;
			waitFor(() -> {
				for (ImageSpan s : text.getSpans(at, at + 1, ImageSpan.class)) {
					if (s.getDrawable() instanceof BitmapDrawable
							&& ((BitmapDrawable) s.getDrawable()).getBitmap().getWidth() == 16) {
						return true;
					}
				}
				return false;
			});
		}
	}

	@Test
	public void failedPageKeepsOneFooterAndPullToRefresh() throws Exception {
		ContentActivity a = openThread(0);
		int footers = SubForumActivityTest.topics(a).getFooterViewsCount();
		useProxy(closedPort());
		SubForumActivityTest.scrollToEnd(a);
		waitFor(() -> a.getString(R.string.faile_to_get_doc).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(footers, SubForumActivityTest.topics(a).getFooterViewsCount());

		useProxy(forum.getPort());
		SubForumActivityTest.scrollToEnd(a);
		waitFor(() -> a.mItems.size() == 3);
		SubForumActivityTest.pullDown(a);
		waitFor(() -> a.mItems.size() == 2);
	}

	@Test
	public void avatarOpensAuthorPageWhoseEntriesOpenThreads() throws Exception {
		ContentActivity thread = openThread(0);
		post(thread, 0).findViewById(R.id.imgPic).performClick();
		AuthorInfoActivity a = (AuthorInfoActivity) startNext(thread);
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.list);
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals("书虫的个人空间", text(a, R.id.txtTitleX));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals("回复", adapter.getGroup(0));
		assertEquals(1, adapter.getChildrenCount(0));
		assertEquals("主题", adapter.getGroup(1));
		assertEquals(4, adapter.getChildrenCount(1));
		assertTrue(list.isGroupExpanded(1));
		View entry = adapter.getChildView(1, 0, false, null, list);
		assertEquals("《星河纪》连载", text(entry, R.id.txtTitle));
		assertEquals("玄幻奇幻 | 2014-12-02 08:00", text(entry, R.id.txtPostInfo));

		entry.performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://bbs.yys5.com/viewthread.php?tid=1", intent.getStringExtra("url"));
	}

	@Test
	public void imageTapOpensGalleryThatSavesTheImage() throws Exception {
		ContentActivity thread = openThread(0);
		BaseSpannableTextView content = (BaseSpannableTextView) post(thread, 0).findViewById(R.id.txtContent);
		Spanned text = (Spanned) content.getText();
		text.getSpans(0, text.length(), ImageClickSpan.class)[0].onClick(content);
		ImageListActivity a = (ImageListActivity) startNext(thread);
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(2, pager.getAdapter().getCount());
		View page = (View) pager.findViewWithTag("http://bbs.yys5.com/img/red.png").getParent();
		assertEquals("1/2", text(page, R.id.txtInfo));
		pager.setCurrentItem(1);
		View second = (View) pager.findViewWithTag("http://bbs.yys5.com/img/gold.png").getParent();
		assertEquals("2/2", text(second, R.id.txtInfo));
		waitFor(() -> ImageLoader.getInstance().getDiskCache().get("http://bbs.yys5.com/img/red.png").exists());

		page.findViewById(R.id.btnSave).performClick();
		assertEquals(a.getString(R.string.save_successful), ShadowToast.getTextOfLatestToast());
		File cached = ImageLoader.getInstance().getDiskCache().get("http://bbs.yys5.com/img/red.png");
		assertTrue(new File(FileUtils.getPackagePath(a), cached.getName()).isFile());

		Activity rotated = rotate(a);
		assertEquals(1, ((ViewPager) rotated.findViewById(R.id.pager)).getCurrentItem());
	}
}
