/*
 * Opens sub-forums from the index and checks their topic lists. A normal forum pages on when
 * scrolled to the end, reloads to its first page when pulled down, and opens threads when a row is
 * tapped; an archive forum lists titles with chapter lines. The static helpers are shared with
 * other tests: openForum launches the main screen and returns the opened forum once it has rows,
 * adapter and row read the unwrapped list adapter, and scrollToEnd and pullDown play the user's
 * gestures on the PullToRefreshListView.
 */
package com.pridatra.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pridatra.forum.beans.TopicItem;
import com.pridatra.forum.yys5.R;

import org.junit.Test;

public class SubForumActivityTest extends ForumTestCase {

	/** Opens the forum at the given flat position of the index, as a tap there does. */
	static BaseActivity openForum(int position) throws Exception {
		// The wait for a visible index comes before the click. The position is a flat
		// ExpandableListView position, in which group headers take positions as well.
		ForumMainActivity main = launch();
		waitFor(() -> main.findViewById(R.id.list).getVisibility() == View.VISIBLE);
		((android.widget.ExpandableListView) main.findViewById(R.id.list)).performItemClick(null, position, 0);
		// Typed as BaseActivity because the tap opens SubForumActivity for a normal forum and
		// SubForum2Activity for an archive one, as the two tests cast.
		BaseActivity a = (BaseActivity) startNext(main);
		// Returning only once the adapter has rows lets callers read rows at once.
		waitFor(() -> adapter(a).getCount() > 0);
		return a;
	}

	static ListView topics(BaseActivity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** The screen's own adapter, without the list's header and footer rows. */
	static ListAdapter adapter(BaseActivity a) {
		// ListView wraps its adapter in a HeaderViewListAdapter only while it has header or footer
		// views, so this cast relies on the pull-to-refresh list having them.
		return ((HeaderViewListAdapter) topics(a).getAdapter()).getWrappedAdapter();
	}

	static String row(BaseActivity a, int position, int id) {
		// A fresh row is built with no view to reuse, so its text comes from the adapter's own
		// binding even when no row is laid out on screen.
		View v = adapter(a).getView(position, null, topics(a));
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Shows the list's last item, as scrolling to the end does. */
	static void scrollToEnd(BaseActivity a) {
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.pull_refresh_list);
		int count = topics(a).getCount();
		// Reporting all count items as visible from position 0 puts the last item in view, and the
		// idle state follows, as at the end of a real scroll.
		ptr.onScroll(topics(a), 0, count, count);
		ptr.onScrollStateChanged(topics(a), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Drags the list down from its top, step by step, and lets go. */
	static void pullDown(BaseActivity a) {
		View ptr = a.findViewById(R.id.pull_refresh_list);
		// All events share the down time t, and each move comes 20 ms after the one before.
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// After a down at y = 10, moves go from y = 40 to 400 in 30 px steps, 13 moves in all, so
		// the list is dragged 390 px before the up at the same point.
		for (int y = 40; y <= 400; y += 30) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	@Test
	public void topicsPageOnAndReloadAndOpenThreads() throws Exception {
		BaseActivity a = openForum(1);
		assertEquals("玄幻奇幻", text(a, R.id.txtTitleX));
		assertEquals(3, ((SubForumActivity) a).mItems.size());
		assertEquals("《星河纪》连载", row(a, 0, R.id.txtTitle));
		assertEquals("书虫", row(a, 0, R.id.txtAuthor));
		assertEquals("2", row(a, 0, R.id.txtReply));
		assertEquals("2014-12-02 08:00", row(a, 0, R.id.txtTime));
		assertEquals(true, a.findViewById(R.id.bNew).isEnabled());

		scrollToEnd(a);
		scrollToEnd(a);
		// The wait ends once the second page adds its one topic. The size is checked again after
		// settle(), so any further page loaded after that would fail the test.
		waitFor(() -> ((SubForumActivity) a).mItems.size() == 4);
		settle();
		assertEquals(4, ((SubForumActivity) a).mItems.size());
		assertEquals("本版规则", ((SubForumActivity) a).mItems.get(3).title);

		pullDown(a);
		// Pulling down goes back to the first page, so the list shrinks from 4 rows to 3.
		waitFor(() -> ((SubForumActivity) a).mItems.size() == 3);

		// After the reload, row 1 is topic 2, whose link and title become the url and sub_title
		// extras of the thread screen.
		adapter(a).getView(1, null, topics(a)).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://bbs.yys5.com/viewthread.php?tid=2", intent.getStringExtra("url"));
		assertEquals("新人报道", intent.getStringExtra("sub_title"));
	}

	@Test
	public void archiveForumListsTitlesWithChapters() throws Exception {
		// Flat position 4 is the archive forum, whose screen is SubForum2Activity.
		BaseActivity a = openForum(4);
		SubForum2Activity archive = (SubForum2Activity) a;
		assertEquals(3, archive.mItems.size());
		assertEquals("《山海录》", row(a, 0, R.id.txtTitle));
		assertEquals("第120章 大结局", row(a, 0, R.id.txtChapter));

		scrollToEnd(a);
		scrollToEnd(a);
		waitFor(() -> archive.mItems.size() == 4);
		settle();
		assertEquals(4, archive.mItems.size());
		TopicItem last = archive.mItems.get(3);
		assertEquals("第30章 终章", last.chapter);

		// Row 3 came from the second page and still opens its own thread, tid 9.
		adapter(a).getView(3, null, topics(a)).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://bbs.yys5.com/viewthread.php?tid=9", intent.getStringExtra("url"));
	}
}
