package com.velvetec.tabs;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.ArrayList;

/**
 * Base of the tab groups: a tab shows the last child activity it started. onCreate and onResume
 * are ActivityGroup's; onCreate sets no content, because the subclasses call requestWindowFeature
 * after super.onCreate.
 */
public class TabGroupActivity extends ActivityGroup {
	private ArrayList<String> childIds = new ArrayList<String>();

	/**
	 * The subclasses call this on every resume with the same id and intent; the
	 * LocalActivityManager then just resumes the child it already has.
	 */
	public void startChildActivity(String id, Intent intent) {
		Window window = getLocalActivityManager().startActivity(id, intent);
		if (!childIds.contains(id)) {
			childIds.add(id);
		}
		setContentView(window.getDecorView());
	}

	/**
	 * Back closes the last child and shows the one before it; with a single child the group
	 * itself goes back.
	 */
	public void onBackPressed() {
		if (childIds.size() > 1) {
			LocalActivityManager manager = getLocalActivityManager();
			manager.destroyActivity(childIds.remove(childIds.size() - 1), true);
			String previousId = childIds.get(childIds.size() - 1);
			startChildActivity(previousId, manager.getActivity(previousId).getIntent());
		} else {
			super.onBackPressed();
		}
	}
}
