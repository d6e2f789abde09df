package com.pridatra.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pridatra.forum.yys5.R;
import com.pridatra.utils.HttpUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ForumTestCase {

	@Test
	public void loginFromPersonalButtonThenShowsCredits() throws Exception {
		ForumMainActivity a = launch();
		waitFor(() -> a.findViewById(R.id.list).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.bPersonal).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertSame(a.mAlertDlg, dlg);
		((EditText) dlg.findViewById(R.id.editUser)).setText("书虫");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(a.getString(R.string.must_input), ShadowToast.getTextOfLatestToast());
		assertFalse(a.mPg.isShowing());

		a.findViewById(R.id.bPersonal).performClick();
		((EditText) dlg.findViewById(R.id.editPass)).setText("wrong");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> a.getString(R.string.faile_to_login).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.mPg.isShowing());
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(a).getString("pass", ""));

		a.findViewById(R.id.bPersonal).performClick();
		((EditText) dlg.findViewById(R.id.editPass)).setText("shuchong");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "shuchong".equals(PreferenceManager.getDefaultSharedPreferences(a).getString("pass", "")));
		waitFor(() -> a.findViewById(R.id.list).getVisibility() == View.VISIBLE);
		assertFalse(a.mPg.isShowing());
		assertFalse(HttpUtils.isExpired(a));

		a.findViewById(R.id.bPersonal).performClick();
		AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("个人信息 (书虫)", shadowOf(credits).getTitle().toString());
		assertTrue(((TextView) shadowOf(credits).getView()).getText().toString().startsWith("积分: 120"));
	}

	@Test
	public void savedAccountLogsInAgainOnStart() throws Exception {
		saveAccount("墨客", "moke");
		assertTrue(HttpUtils.isExpired(RuntimeEnvironment.getApplication()));
		ForumMainActivity a = launch();
		assertTrue(a.mPg.isShowing());
		waitFor(() -> a.findViewById(R.id.list).getVisibility() == View.VISIBLE);
		assertFalse(HttpUtils.isExpired(a));
	}

	@Test
	public void authorPageLogsInAgainOnStart() throws Exception {
		saveAccount("墨客", "moke");
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), AuthorInfoActivity.class.getName())
				.putExtra("url", "http://bbs.yys5.com/space.php?uid=2").putExtra("sub_title", "墨客的个人空间");
		AuthorInfoActivity a = (AuthorInfoActivity) start(intent);
		waitFor(() -> a.findViewById(R.id.list).getVisibility() == View.VISIBLE);
		assertFalse(HttpUtils.isExpired(a));
	}
}
