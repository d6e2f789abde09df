package com.pridatra.forum.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pridatra.forum.beans.TabInfo;
import com.pridatra.utils.TabHelper;

/**
 * Picture browser: shows an ImageFragment for the first tab of assets/tab_infos.xml.
 */
public class ImageTabActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState != null) {
			return;
		}
		try {
			TabInfo tab = TabHelper.getTabInfos(this).get(0).get(0);
			Bundle args = new Bundle();
			args.putParcelable("tab", tab);
			ImageFragment fragment = new ImageFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment).commit();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}
}
