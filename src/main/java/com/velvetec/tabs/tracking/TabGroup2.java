package com.velvetec.tabs.tracking;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.velvetec.tabs.TabGroupActivity;

/**
 * The Tracker tab's group: it hosts FavoriteRoutesActivity, which builds its adapters and dialogs
 * on this group (getParent()).
 */
public class TabGroup2 extends TabGroupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	// Started again on every resume of the tab
	@Override
	protected void onResume() {
		super.onResume();
		startChildActivity("FavoriteRoutesActivity", new Intent(this, FavoriteRoutesActivity.class));
	}
}
