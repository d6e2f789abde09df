/*
 * Stand-in for the Android host: Robolectric plays the device, and this class does what the
 * launcher would. It starts the forum stand-in (ForumStub), points the app's HTTP client and the
 * image loader at it as their proxy, starts ForumMainActivity from the launcher intent, runs the
 * main looper until the index has loaded, prints what the screen shows and stops the stand-in.
 * Run by the README's start command, not by the tests.
 */
package stub.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pridatra.forum.yys5.R;
import com.pridatra.utils.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.forum.ForumStub;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		ForumStub forum = ForumStub.start(Integer.getInteger("forum.port", 0));
		try {
			HttpUtils.getClient().setProxy("127.0.0.1", forum.getPort());
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(forum.getPort()));
			Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity a = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			long end = System.currentTimeMillis() + 60000;
			while (a.findViewById(R.id.loading).getVisibility() == View.VISIBLE
					&& System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			ExpandableListView list = (ExpandableListView) a.findViewById(R.id.list);
			if (list.getVisibility() != View.VISIBLE) {
				System.out.println(((TextView) a.findViewById(R.id.txtMsg)).getText());
				return;
			}
			ExpandableListAdapter adapter = list.getExpandableListAdapter();
			for (int g = 0; g < adapter.getGroupCount(); g++) {
				System.out.println(text(adapter.getGroupView(g, true, null, list)));
				for (int c = 0; c < adapter.getChildrenCount(g); c++) {
					System.out.println("    " + text(adapter.getChildView(g, c, false, null, list)));
				}
			}
		} finally {
			forum.stop();
		}
	}

	/** The texts of a row's views, joined with " | ". */
	private static String text(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = text(((ViewGroup) v).getChildAt(i));
			if (!t.isEmpty()) {
				sb.append(sb.length() > 0 ? " | " : "").append(t);
			}
		}
		return sb.toString();
	}
}
