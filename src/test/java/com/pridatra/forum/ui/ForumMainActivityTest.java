package com.pridatra.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.pridatra.forum.yys5.R;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ForumMainActivityTest extends ForumTestCase {

	private static ExpandableListView list(ForumMainActivity a) {
		return (ExpandableListView) a.findViewById(R.id.list);
	}

	private static ForumMainActivity launchLoaded() throws Exception {
		ForumMainActivity a = launch();
		waitFor(() -> list(a).getVisibility() == View.VISIBLE);
		return a;
	}

	@Test
	public void indexListsExpandedGroupsWithTheirForums() throws Exception {
		ForumMainActivity a = launchLoaded();
		ExpandableListView list = list(a);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		assertEquals("【原创文学】", adapter.getGroup(0));
		assertEquals("【存档书库】", adapter.getGroup(1));
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
		View row = adapter.getChildView(0, 0, false, null, list);
		assertEquals("玄幻奇幻", ((android.widget.TextView) row.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("东方玄幻与西方奇幻", ((android.widget.TextView) row.findViewById(R.id.txtDesc)).getText().toString());
		assertEquals("最后发表: 《星河纪》连载",
				((android.widget.TextView) row.findViewById(R.id.txtLatestPublish)).getText().toString());
		assertEquals("4/7", ((android.widget.TextView) row.findViewById(R.id.txtTopic)).getText().toString());
		assertTrue(a.findViewById(R.id.bPersonal).isEnabled());
	}

	@Test
	public void failedFetchShowsErrorAndReloadRetries() throws Exception {
		useProxy(closedPort());
		ForumMainActivity a = launch();
		waitFor(() -> a.findViewById(R.id.reloadLayout).getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.faile_to_get_doc), text(a, R.id.txtMsg));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnLoad).getVisibility());
		assertFalse(a.findViewById(R.id.bPersonal).isEnabled());

		useProxy(forum.getPort());
		a.findViewById(R.id.btnLoad).performClick();
		waitFor(() -> list(a).getVisibility() == View.VISIBLE);
		assertEquals(2, list(a).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void emptyPageShowsNoDataWithoutReload() throws Exception {
		try (ServerSocket empty = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = empty.accept()) {
					s.getInputStream().read(new byte[8192]);
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 13\r\n"
							+ "Connection: close\r\n\r\n<html></html>").getBytes("GBK"));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}).start();
			useProxy(empty.getLocalPort());
			ForumMainActivity a = launch();
			waitFor(() -> a.findViewById(R.id.reloadLayout).getVisibility() == View.VISIBLE);
			assertEquals(a.getString(R.string.no_data), text(a, R.id.txtMsg));
			assertEquals(View.GONE, a.findViewById(R.id.btnLoad).getVisibility());
		}
	}

	@Test
	public void forumRowsOpenTheirListScreens() throws Exception {
		ForumMainActivity a = launchLoaded();
		ExpandableListView list = list(a);
		// flat positions: 0 group, 1-2 its forums, 3 the archive group, 4 its forum
		list.performItemClick(null, 1, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(SubForumActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://bbs.yys5.com/forumdisplay.php?fid=1", intent.getStringExtra("url"));
		assertEquals("玄幻奇幻", intent.getStringExtra("sub_title"));

		list.performItemClick(null, 4, 0);
		intent = shadowOf(a).getNextStartedActivity();
		assertEquals(SubForum2Activity.class.getName(), intent.getComponent().getClassName());
		assertEquals("完本存档", intent.getStringExtra("sub_title"));
	}

	@Test
	public void secondBackPressExits() throws Exception {
		ForumMainActivity a = launchLoaded();
		a.onBackPressed();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
