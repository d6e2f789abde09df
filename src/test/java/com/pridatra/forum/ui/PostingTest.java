/*
 * Drives the posting screen through the app's own screens and checks what each path leaves behind.
 * A new topic is refused without a topic, then succeeds and comes back at the top of the sub-forum
 * list. Without a saved account, a thread hides its quote icon and answers the new-post button
 * with a dialog. With an account, a quote reply opens prefilled with the quoted post and the reply
 * then shows in the thread. The face picker inserts its code at the cursor with an image span over
 * it; the tests rely on ForumTestCase's helpers and on the opening helpers of SubForumActivityTest
 * and ContentActivityTest.
 */
package com.pridatra.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.pridatra.forum.yys5.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PostingTest extends ForumTestCase {

	/**
	 * Fills only the content field, so callers set the topic first where one is needed. Each call
	 * replaces earlier content, a prefilled quote included, before the send button's own checks
	 * run.
	 */
	private static void send(ForumPostActivity a, String content) {
		((EditText) a.findViewById(R.id.editContent)).setText(content);
		a.findViewById(R.id.btnSend).performClick();
	}

	@Test
	public void newTopicNeedsTopicAndContentThenShowsInTheForum() throws Exception {
		saveAccount("书虫", "shuchong");
		SubForumActivity forumList = (SubForumActivity) SubForumActivityTest.openForum(1);
		forumList.findViewById(R.id.bNew).performClick();
		// The cast holds only if the click on bNew opened ForumPostActivity, which needs the
		// account saved above.
		ForumPostActivity post = (ForumPostActivity) startNext(forumList);
		assertEquals(View.VISIBLE, post.findViewById(R.id.editTopic).getVisibility());
		// Content without a topic is refused with a toast, and the screen stays open.
		send(post, "正文");
		assertEquals(post.getString(R.string.must_input_topic_content), ShadowToast.getTextOfLatestToast());

		((EditText) post.findViewById(R.id.editTopic)).setText("新书《远山》");
		send(post, "欢迎阅读");
		// Success is judged only once the screen is finishing, which is when the post_ok toast and
		// the reload flag are checked.
		waitFor(post::isFinishing);
		assertEquals(post.getString(R.string.post_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(post.mApp.isReloadMain());

		comeBack(forumList);
		// Three rows are still expected, so the new topic has to take row 0 of the first page
		// rather than add a fourth row.
		waitFor(() -> forumList.mItems.size() == 3 && "新书《远山》".equals(forumList.mItems.get(0).title));
		assertEquals("书虫", forumList.mItems.get(0).author);
	}

	@Test
	public void replyAndQuoteNeedAnAccount() throws Exception {
		ContentActivity thread = ContentActivityTest.openThread(1);
		// No account was saved in this test, so the quote icon of the first post stays hidden.
		assertEquals(View.GONE, ContentActivityTest.post(thread, 0).findViewById(R.id.imgReply).getVisibility());
		thread.findViewById(R.id.bNew).performClick();
		// bNew answers with the activity's own alert dialog, and the null next activity shows that
		// no post screen was started.
		assertSame(thread.mAlertDlg, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(thread.mAlertDlg.isShowing());
		assertNull(shadowOf(thread).getNextStartedActivity());
	}

	@Test
	public void quoteReplyStartsWithTheQuoteAndShowsInTheThread() throws Exception {
		saveAccount("书虫", "shuchong");
		ContentActivity thread = ContentActivityTest.openThread(1);
		thread.findViewById(R.id.bNew).performClick();
		Intent reply = shadowOf(thread).getNextStartedActivity();
		// Thread position 1 is topic 2, so the reply link carries tid=2 and the subtitle puts 回复
		// before that topic's title.
		assertEquals("http://bbs.yys5.com/post.php?action=reply&tid=2", reply.getStringExtra("url"));
		assertEquals("回复 新人报道", reply.getStringExtra("sub_title"));

		ContentActivityTest.post(thread, 0).findViewById(R.id.imgReply).performClick();
		ForumPostActivity post = (ForumPostActivity) startNext(thread);
		// A reply hides the topic field, and the content is prefilled with quote markup built from
		// the author 墨客, the post time and the quoted text.
		assertEquals(View.GONE, post.findViewById(R.id.editTopic).getVisibility());
		assertEquals("[quote]原帖由[i]墨客[/i]于 2014-11-28 12:00 发表\n大家好，我是墨客。[/quote]",
				((EditText) post.findViewById(R.id.editContent)).getText().toString());
		// A single space replaces the quote and counts as empty, so must_input_content is shown
		// instead of sending.
		send(post, " ");
		assertEquals(post.getString(R.string.must_input_content), ShadowToast.getTextOfLatestToast());

		send(post, "欢迎欢迎");
		waitFor(post::isFinishing);
		comeBack(thread);
		waitFor(() -> thread.mItems.size() == 2);
		assertEquals("书虫", thread.mItems.get(1).author);
		// The stored content is only the sent text, because send replaced the quote.
		assertEquals("欢迎欢迎", thread.mItems.get(1).content);
	}

	@Test
	public void faceGoesInAtTheCursor() throws Exception {
		// The post screen is started directly with the extras a reply intent carries, so no thread
		// or account is needed.
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), ForumPostActivity.class.getName())
				.putExtra("url", "http://bbs.yys5.com/post.php?action=reply&tid=2").putExtra("sub_title", "回复 新人报道");
		ForumPostActivity post = (ForumPostActivity) start(intent);
		EditText content = (EditText) post.findViewById(R.id.editContent);
		content.setText("好文");
		content.setSelection(1);
		post.findViewById(R.id.btnFace).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridGif);
		assertEquals(3, grid.getAdapter().getCount());
		// Face position 2 inserts :smile after 好. Its 6 characters run from index 1 to 7, the
		// single ImageSpan covers exactly that range, and 文 follows it.
		grid.performItemClick(null, 2, 2);
		idle();
		Editable text = content.getText();
		assertEquals("好:smile文", text.toString());
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(1, text.getSpanStart(spans[0]));
		assertEquals(7, text.getSpanEnd(spans[0]));
	}
}
