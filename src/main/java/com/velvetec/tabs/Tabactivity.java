package com.velvetec.tabs;

import air.com.velvetec.velvetec.R;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import com.velvetec.tabs.chat.TabGroup1;
import com.velvetec.tabs.mytc.TabGroup3;
import com.velvetec.tabs.tracking.TabGroup2;

/**
 * The main screen: the Chat, Tracker and MyTC tabs. Each tab is an activity group that hosts its
 * own screens.
 */
public class Tabactivity extends TabActivity {

	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		addTab("chat", R.string.tab1Chat, R.drawable.chat_tab_selector, TabGroup1.class);
		addTab("tracker", R.string.tab2tracker, R.drawable.tracker_tab_selector, TabGroup2.class);
		addTab("mytc", R.string.tab3ScreenName, R.drawable.mytc_tab_selector, TabGroup3.class);
	}

	private void addTab(String tag, int labelId, int iconId, Class<?> group) {
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(tag)
				.setIndicator(getString(labelId), getResources().getDrawable(iconId))
				.setContent(new Intent(this, group)));
	}
}
