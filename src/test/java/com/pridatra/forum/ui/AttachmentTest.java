package com.pridatra.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;

import com.pridatra.forum.yys5.R;
import com.pridatra.utils.FileUtils;
import com.pridatra.utils.LinkClickSpan;
import com.pridatra.views.BaseSpannableTextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AttachmentTest extends ForumTestCase {

	private static File download(String name) {
		return new File(FileUtils.getPackagePath(RuntimeEnvironment.getApplication()) + "/downloads", name);
	}

	private static View firstAttachment(ContentActivity thread) {
		return ((ViewGroup) ContentActivityTest.post(thread, 0).findViewById(R.id.layoutAttachments)).getChildAt(1);
	}

	@Test
	public void attachmentRowSavesTheFileForAnAccount() throws Exception {
		saveAccount("墨客", "moke");
		ContentActivity thread = ContentActivityTest.openThread(0);
		firstAttachment(thread).findViewById(R.id.txtAttachLink).performClick();
		waitFor(() -> download("设定集.txt").isFile());
		assertEquals("星河纪 设定集", new String(Files.readAllBytes(download("设定集.txt").toPath()), "UTF-8"));
	}

	@Test
	public void refusalPageShowsTheDialogAndSavesNothing() throws Exception {
		ContentActivity thread = ContentActivityTest.openThread(0);
		firstAttachment(thread).findViewById(R.id.txtAttachLink).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(thread.getString(R.string.download_attachment_error), shadowOf(dlg).getTitle().toString());
		assertFalse(download("设定集.txt").exists());
	}

	@Test
	public void textLinksDownloadAttachmentsOrOpenPages() throws Exception {
		saveAccount("墨客", "moke");
		ContentActivity thread = ContentActivityTest.openThread(0);
		BaseSpannableTextView content = (BaseSpannableTextView) ContentActivityTest.post(thread, 0)
				.findViewById(R.id.txtContent);
		Spanned text = (Spanned) content.getText();
		LinkClickSpan[] links = text.getSpans(0, text.length(), LinkClickSpan.class);
		assertEquals("http://bbs.yys5.com/attachment.php?aid=2", links[0].getUrl());
		links[0].onClick(content);
		waitFor(() -> download("人物设定.rar").isFile());
		assertTrue(download("人物设定.rar").length() > 0);

		links[1].onClick(content);
		Intent view = shadowOf(thread).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/", view.getDataString());
	}
}
