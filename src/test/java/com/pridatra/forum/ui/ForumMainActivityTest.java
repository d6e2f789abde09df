package com.pridatra.forum.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.pridatra.forum.yys5.R;
import com.pridatra.utils.HttpUtils;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ForumMainActivityTest {
	@Test
	public void unreachableForumShowsErrorAndReload() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		HttpUtils.getClient().setProxy("127.0.0.1", port);
		HttpUtils.getClient().setMaxRetriesAndTimeout(0, 0);
		ForumMainActivity a = Robolectric.buildActivity(ForumMainActivity.class).setup().get();
		long end = System.currentTimeMillis() + 10000;
		while (a.findViewById(R.id.reloadLayout).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(a.getString(R.string.faile_to_get_doc), ((TextView) a.findViewById(R.id.txtMsg)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnLoad).getVisibility());
	}
}
