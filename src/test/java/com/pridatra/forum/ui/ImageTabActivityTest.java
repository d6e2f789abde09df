package com.pridatra.forum.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pridatra.forum.yys5.R;
import com.pridatra.utils.CommonUtil;
import com.pridatra.utils.FileUtils;
import com.pridatra.views.VerticalViewPager;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ImageTabActivityTest extends ForumTestCase {
	private static final String RED = "http://pic.example/img/red.png";

	@After
	public void forgetPictures() {
		CommonUtil.removeUrls("图片");
		CommonUtil.removeNxtUrl("图片");
	}

	/** Starts the picture browser from its own launcher entry. */
	private static ImageTabActivity launchPictures() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.equals(ImageTabActivity.class.getName())) {
				return (ImageTabActivity) start(new Intent(main).setClassName(info.activityInfo.packageName,
						info.activityInfo.name));
			}
		}
		throw new AssertionError("no launcher entry");
	}

	private static VerticalViewPager pager(ImageTabActivity a) {
		return (VerticalViewPager) a.findViewById(R.id.pager);
	}

	private static ImageTabActivity launchLoaded() throws Exception {
		ImageTabActivity a = launchPictures();
		waitFor(() -> pager(a).getAdapter().getCount() == 2 && pager(a).getVisibility() == View.VISIBLE);
		return a;
	}

	@Test
	public void lastImageFetchesTheNextPageUntilThereIsNone() throws Exception {
		ImageTabActivity a = launchLoaded();
		VerticalViewPager pager = pager(a);
		assertEquals(RED, CommonUtil.getUrls("图片").get(0));

		pager.setCurrentItem(1, false);
		waitFor(() -> pager.getAdapter().getCount() == 4 && pager.getVisibility() == View.VISIBLE);
		assertEquals("http://pic.example/img/gold.png", CommonUtil.getUrls("图片").get(3));

		pager.setCurrentItem(3, false);
		waitFor(() -> a.getString(R.string.no_data).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(4, pager.getAdapter().getCount());
	}

	@Test
	public void unreachableSiteShowsReloadThatLoadsOnceBack() throws Exception {
		useProxy(closedPort());
		ImageTabActivity a = launchPictures();
		waitFor(() -> a.findViewById(R.id.reloadLayout).getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.faile_to_get_doc), text(a, R.id.txtMsg));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnLoad).getVisibility());

		useProxy(forum.getPort());
		a.findViewById(R.id.btnLoad).performClick();
		waitFor(() -> pager(a).getAdapter().getCount() == 2 && pager(a).getVisibility() == View.VISIBLE);
	}

	private static List<Thread> saveButtonTimers() {
		List<Thread> timers = new ArrayList<>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("display_图片")) {
				timers.add(t);
			}
		}
		return timers;
	}

	@Test
	public void rotationWhileTheFirstPageLoadsLoadsAgain() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			useProxy(silent.getLocalPort());
			List<Thread> timers = saveButtonTimers();
			ImageTabActivity a = launchPictures();
			List<Thread> own = saveButtonTimers();
			own.removeAll(timers);
			assertEquals(1, own.size());
			ImageTabActivity rotated = (ImageTabActivity) rotate(a);
			assertEquals(View.GONE, rotated.findViewById(R.id.reloadLayout).getVisibility());
			assertEquals(View.VISIBLE, rotated.findViewById(R.id.loading).getVisibility());
			waitFor(() -> !own.get(0).isAlive());
		}
	}

	@Test
	public void failedImageReloadsIntoItsPage() throws Exception {
		System.setProperty("http.proxyPort", String.valueOf(closedPort()));
		ImageTabActivity a = launchLoaded();
		View page = (View) pager(a).findViewWithTag(RED).getParent();
		waitFor(() -> page.findViewById(R.id.errLayout).getVisibility() == View.VISIBLE);
		ImageView image = (ImageView) page.findViewById(R.id.image);
		assertNull(image.getDrawable());

		System.setProperty("http.proxyPort", String.valueOf(forum.getPort()));
		page.findViewById(R.id.btnReload).performClick();
		waitFor(() -> image.getDrawable() != null);
	}

	@Test
	public void tapShowsSaveThatSavesTheCachedImage() throws Exception {
		ImageTabActivity a = launchLoaded();
		View page = (View) pager(a).findViewWithTag(RED).getParent();
		waitFor(() -> ImageLoader.getInstance().getDiskCache().get(RED).exists());
		View save = page.findViewById(R.id.txtSave);
		assertEquals(View.GONE, save.getVisibility());
		page.findViewById(R.id.image).performClick();
		assertEquals(View.VISIBLE, save.getVisibility());

		save.performClick();
		assertEquals(a.getString(R.string.save_successful), ShadowToast.getTextOfLatestToast());
		File cached = ImageLoader.getInstance().getDiskCache().get(RED);
		assertTrue(new File(FileUtils.getPackagePath(a), cached.getName()).isFile());
	}
}
