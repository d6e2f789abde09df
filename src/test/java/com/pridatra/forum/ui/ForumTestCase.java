package com.pridatra.forum.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pridatra.utils.HttpUtils;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.forum.ForumStub;

/**
 * Runs the app under Robolectric against the forum stand-in, which the app's HTTP client and the
 * image loader reach as their proxy. Static state that outlives a test is reset around each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestCase {
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
	protected ForumStub forum;

	@Before
	public void startForum() throws Exception {
		forum = ForumStub.start(0);
		useProxy(forum.getPort());
		HttpUtils.getClient().setMaxRetriesAndTimeout(0, 0);
		Field cookieStore = HttpUtils.class.getDeclaredField("sHasCookieStore");
		cookieStore.setAccessible(true);
		cookieStore.set(null, false);
	}

	@After
	public void stopForum() throws Exception {
		forum.stop();
		controllers.clear();
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	static void useProxy(int port) {
		HttpUtils.getClient().setProxy("127.0.0.1", port);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	static int closedPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Runs the main looper until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idle();
			Thread.sleep(10);
		}
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void saveAccount(String user, String pass) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("user", user).putString("pass", pass).commit();
	}

	/** Starts ForumMainActivity from the launcher intent. */
	static ForumMainActivity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return (ForumMainActivity) start(intent);
	}

	/** Starts the activity an intent names, as the system would. */
	static Activity start(Intent intent) {
		try {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			controllers.put(c.get(), c);
			return c.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Pauses and resumes the activity, as going back to it does. */
	static void comeBack(Activity a) {
		controllers.get(a).pause().resume();
	}

	/** Destroys the activity and creates it again from its saved state, as a rotation does. */
	static Activity rotate(Activity a) {
		ActivityController<? extends Activity> c = controllers.remove(a).recreate();
		controllers.put(c.get(), c);
		return c.get();
	}

	/** Lets a second answer arrive, for a check that none came. */
	static void settle() throws InterruptedException {
		Thread.sleep(300);
		idle();
	}

	/** Starts the next activity the given one asked for. */
	static Activity startNext(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return start(intent);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
