/*
 * Builds the launcher's two tabs, each hosting its own activity through an Intent. Tests find each
 * tab's activity by the tags "categories" and "download", and they switch tabs by index, 0 and 1,
 * in the order the tabs are added.
 */
package com.brimevik.tricks;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The launcher: CategoriesList is tab 0 and Download tab 1.
 */
public class TabController extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("categories").setIndicator(getString(R.string.categories_list))
				.setContent(new Intent(this, CategoriesList.class)));
		tabHost.addTab(tabHost.newTabSpec("download").setIndicator(getString(R.string.download))
				.setContent(new Intent(this, Download.class)));
	}
}
