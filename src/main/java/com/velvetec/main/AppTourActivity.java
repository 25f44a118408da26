package com.velvetec.main;

import air.com.velvetec.velvetec.R;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

/**
 * Replays the first-run tour from MyTC: the pages and dots of SplashPageActivity, paged by hand,
 * without the splash delay, the timer or the "hadTour" flag. Exit just closes the tour.
 */
public class AppTourActivity extends Activity {
	private View[] dots;

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_page);

		// Index i is the dot for page i.
		dots = new View[] { findViewById(R.id.item0), findViewById(R.id.item1), findViewById(R.id.item2), findViewById(R.id.item3) };
		showDot(0);

		findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ViewPager vp = (ViewPager) findViewById(R.id.splash_view_pager);
		vp.setAdapter(new SplashPageActivity.SplashPageAdapter());
		vp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
	}

	// The dot of the page shown is #33B5E5 and the others #666666, as on the splash.
	private void showDot(int position) {
		for (int i = 0; i < dots.length; i++) {
			dots[i].setBackgroundColor(i == position ? 0xFF33B5E5 : 0xFF666666);
		}
	}
}
