/*
 * Runs the launch screen: it waits two seconds, then either opens the tab screen or shows a
 * four-page tour. The "hadTour" flag in the "DeviceInfo" preferences picks the branch, and the
 * tour sets it to true when it ends, so the tour is shown only until it has once been finished or
 * skipped. While the tour runs, a Timer advances the ViewPager every four seconds, and the page
 * listener keeps the row of indicator dots in step with the current page. A touch on the pager
 * stops the timer, leaving the exit button as the way out.
 */
package com.velvetec.main;

import air.com.velvetec.velvetec.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velvetec.tabs.Tabactivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SplashPageActivity extends Activity {
    /**
     * Created while the activity is being constructed on the main thread, so the splash thread's
     * posted Runnable runs on the main thread and may touch views.
     */
    private Handler handler = new Handler();
    private SharedPreferences sharedPreferences;                                                                        // contains a reference to the applications SharedPreferences
    private SharedPreferences.Editor sharedPrfEditor;                                                               // changes made through the editor are saved on commit()
    private Timer nextImageTimer;
    /**
     * Counts automatic page advances; the timer moves to page imagesShown, so it stays within
     * 0..3, matching the adapter's four pages.
     */
    private int imagesShown = 0;

private RelativeLayout item0, item1, item2, item3;
    private ArrayList<RelativeLayout> indicatorArray;
    private Boolean hadTour;
    private TimerTask onNextImageTimer;

    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_page);
        sharedPreferences = getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        // Read once here; the button and timer branches test this cached value rather than
        // re-reading the preference.
        hadTour = sharedPreferences.getBoolean("hadTour", false);
        final SplashPageAdapter viewAdapter = new SplashPageAdapter();
        final ViewPager vp = (ViewPager) findViewById(R.id.splash_view_pager);
        final Button exitBtn = (Button) findViewById(R.id.exit_btn);

        // Create the list of indicators to be displayed at the bottom of the Viewpager....
        final LinearLayout indicator = (LinearLayout) findViewById(R.id.pager_indicator);
        // Hidden together with the pager and exit button until the splash delay decides the tour
        // is needed.
        indicator.setVisibility(View.INVISIBLE);

        item0 = (RelativeLayout) findViewById(R.id.item0);
        item1 = (RelativeLayout) findViewById(R.id.item1);
        item2 = (RelativeLayout) findViewById(R.id.item2);
        item3 = (RelativeLayout) findViewById(R.id.item3);
        item0.setBackgroundColor(0xFF33B5E5);                                                   // #33B5E5
        item1.setBackgroundColor(0xFF666666);
        item2.setBackgroundColor(0xFF666666);
        item3.setBackgroundColor(0xFF666666);

        // The list index of each dot equals its page position, which onPageSelected relies on to
        // colour the matching dot.
        indicatorArray = new ArrayList<RelativeLayout>();

        indicatorArray.add(item0);
        indicatorArray.add(item1);
        indicatorArray.add(item2);
        indicatorArray.add(item3);


        exitBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                // Records the tour as done before opening the tabs, so later launches skip
                // straight to the tab screen.
                if (hadTour == false) {
                    sharedPrfEditor = sharedPreferences.edit();                                             // .edit() to prepare sharedPreferences for writing
                    sharedPrfEditor.putBoolean("hadTour", true);
                    sharedPrfEditor.commit();

                    startActivity(new Intent(getApplicationContext(), Tabactivity.class));

                }
                finish();
                // Stops the auto-advance; without it the timer would still fire and its final tick
                // would call finish() and startActivity again.
                nextImageTimer.cancel();

            }
        });

        vp.setAdapter(viewAdapter);
        vp.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the ViewPager still handle the swipe; the timer is only
                // cancelled, so manual paging takes over.
                nextImageTimer.cancel();
                return false;
            }
        });

        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageSelected(int position) {

                // For example, with position 2 the third dot turns blue and dots 0, 1 and 3 turn
                // grey.
                for (int i = 0; i < indicatorArray.size(); i++) {
                    RelativeLayout tempLayout = indicatorArray.get(i);

                    if (i == position) {
                        tempLayout.setBackgroundColor(0xFF33B5E5);                              // #33B5E5
                    } else {
                        tempLayout.setBackgroundColor(0xFF666666);
                    }
                }

            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            public void onPageScrollStateChanged(int arg0) {

            }
        });
        vp.setCurrentItem(0);
        vp.setVisibility(View.GONE);
        exitBtn.setVisibility(View.GONE);

        nextImageTimer = new Timer();
        onNextImageTimer = new TimerTask() {

            public void run() {
                // With ticks every 4000 ms, the pager reaches page 1 at 4 s, page 2 at 8 s and
                // page 3 at 12 s, and the tick at 16 s ends the tour.
                if (imagesShown < 3) {
                    imagesShown++;
                    runOnUiThread(new Runnable() {
                        public void run() {

                            // Jumps to page 0 first, then scrolls with animation to the target
                            // page.
                            vp.setCurrentItem(0);
                            vp.setCurrentItem(imagesShown, true);

                        }
                    });
                } else {

                    // Same ending as the exit button: save the flag, open the tabs, close this
                    // screen and stop the timer.
                    if (hadTour == false) {
                        sharedPrfEditor = sharedPreferences.edit();                                             // .edit() to prepare sharedPreferences for writing
                        sharedPrfEditor.putBoolean("hadTour", true);
                        sharedPrfEditor.commit();

                        startActivity(new Intent(getApplicationContext(), Tabactivity.class));
                    }
                    finish();
                    nextImageTimer.cancel();
                }
            }
        };

        // This thread displays the Splash Screens page for a specified time (in milliseconds) ...
        Thread thread = new Thread() {

            public void run() {
                try {
                    // An interrupt only cuts the wait short; the posted decision below still runs.
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                handler.post(new Runnable() {
                    public void run() {
                        // Left during the splash: neither the tabs nor the tour follow.
                        if (isFinishing()) {
                            return;
                        }
                        if (hadTour == true) {
                            startActivity(new Intent(getApplicationContext(), Tabactivity.class));
                            finish();
                        } else {
                            vp.setVisibility(View.VISIBLE);
                            exitBtn.setVisibility(View.VISIBLE);
                            indicator.setVisibility(View.VISIBLE);
                            // The first tick comes 4000 ms after the tour appears and later ticks
                            // follow every 4000 ms, so each page stays for about four seconds.
                            nextImageTimer.schedule(onNextImageTimer, 4000, 4000);
                        }

                    }
                });

            }
        };
        thread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left during the tour: its timer opens nothing later.
        nextImageTimer.cancel();
    }

    static class SplashPageAdapter extends PagerAdapter {

        public int getCount() {
            return 4;
        }

        /**
         * instantiateItem returns the inflated page itself, so a page and its key are the same
         * object.
         */
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public Object instantiateItem(View pager, int position) {
            LayoutInflater inflater = (LayoutInflater) pager.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int layoutId = 0;

            // Positions 0 to 3 map to the four tour layouts; the count of 4 keeps any other
            // position from arriving.
            switch (position) {
                case 0:
                    layoutId = R.layout.splash_02;
                    break;
                case 1:
                    layoutId = R.layout.splash_03;
                    break;
                case 2:
                    layoutId = R.layout.splash_04;
                    break;
                case 3:
                    layoutId = R.layout.splash_05;
                    break;
            }
            View view = inflater.inflate(layoutId, null);
            ((ViewPager) pager).addView(view, 0);
            return view;
        }

        public void destroyItem(View pager, int position, Object view) {
            ((ViewPager) pager).removeView((View) view);
        }

        public void finishUpdate(View view) {
        }

        public void restoreState(Parcelable p, ClassLoader c) {
        }

        public Parcelable saveState() {
            return null;
        }

        public void startUpdate(View view) {
        }
    }

}
