/*
 * Stand-in for the Android host: Robolectric plays the device, and this class does what the
 * launcher would. It starts the forum stand-in (ForumStub), points the app's HTTP client and the
 * image loader at it as their proxy, starts each launcher entry of the app in turn, runs the main
 * looper until the screen has loaded, prints what it shows (the index's groups and forum rows,
 * the picture browser's image URLs) and stops the stand-in.
 * Run by the README's start command, not by the tests.
 */
package stub.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pridatra.forum.ui.ImageFragment;
import com.pridatra.forum.yys5.R;
import com.pridatra.utils.CommonUtil;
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
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
				Activity a = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
						new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
				System.out.println("[" + a.getTitle() + "]");
				long end = System.currentTimeMillis() + 60000;
				while (a.findViewById(R.id.loading).getVisibility() == View.VISIBLE
						&& System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(20);
				}
				View list = a.findViewById(R.id.list), pager = a.findViewById(R.id.pager);
				if ((list != null ? list : pager).getVisibility() != View.VISIBLE) {
					System.out.println(((TextView) a.findViewById(R.id.txtMsg)).getText());
				} else if (list != null) {
					ExpandableListAdapter adapter = ((ExpandableListView) list).getExpandableListAdapter();
					for (int g = 0; g < adapter.getGroupCount(); g++) {
						System.out.println(text(adapter.getGroupView(g, true, null, (ViewGroup) list)));
						for (int c = 0; c < adapter.getChildrenCount(g); c++) {
							System.out.println("    " + text(adapter.getChildView(g, c, false, null, (ViewGroup) list)));
						}
					}
				} else {
					ImageFragment f = (ImageFragment) ((FragmentActivity) a).getSupportFragmentManager()
							.findFragmentById(android.R.id.content);
					for (String url : CommonUtil.getUrls(f.getTabName())) {
						System.out.println("    " + url);
					}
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
