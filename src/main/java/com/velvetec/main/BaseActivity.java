package com.velvetec.main;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.velvetec.application.VelveTecApplication;

/**
 * Base for the app's screens. It gives empty listener callbacks so a subclass overrides only the
 * ones it uses.
 */
public class BaseActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener, AdapterView.OnItemLongClickListener {

	private boolean hasStarted = false;
	private boolean mTCActivityOpened = false;

	public void initializeControls() {

	}


	@Override
	public void onPause() {
		super.onPause();

		String currentClassName = getClass().getName();
		System.out.println("===>" + getClass().getName() + "is finishing = " + isFinishing());

		// The pause is passed to the application only while the activity stays alive, such as when
		// another screen covers it, not while it is being finished.
		if (!isFinishing()) {
			if ((getApplication() instanceof VelveTecApplication)){
				((VelveTecApplication) getApplication()).onActivityPause(this);
			}

		}

		// While finishing, only the three tab root screens report the pause. The names are compared
		// as strings, so renaming or moving one of these classes drops it from this check.
		else if (currentClassName.equalsIgnoreCase("com.velvetec.tabs.chat.HomePageActivity") |
			   currentClassName.equalsIgnoreCase("com.velvetec.tabs.tracking.FavoriteRoutesActivity") |
			   currentClassName.equalsIgnoreCase("com.velvetec.tabs.mytc.MyTCActivity")) {

			((VelveTecApplication) getApplication()).onActivityPause(this);

		}


	}

	@Override
	public void onResume() {
		// Every resume is reported. The cast assumes the application object is a
		// VelveTecApplication.
		super.onResume();
		((VelveTecApplication) getApplication()).onActivityResume(this);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the view still handles it.
		return false;
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View buttonView, int position, long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View buttonView, int position, long id) {

	}

}
