/*
 * Checks a first launch through AppHarness: afterwards the hadTour flag is set and the chat,
 * tracker and mytc tabs hold the home, favorite routes and MyTC activities. It then builds a
 * second splash screen, presses Back, destroys it and lets both real and looper time pass before
 * checking that the splash started nothing.
 */
package com.velvetec;

import static com.velvetec.AppHarness.child;
import static com.velvetec.AppHarness.prefs;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvetec.main.SplashPageActivity;
import com.velvetec.tabs.chat.HomePageActivity;
import com.velvetec.tabs.mytc.MyTCActivity;
import com.velvetec.tabs.tracking.FavoriteRoutesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstRunTourExitOpensTheTabHostWithItsThreeRoots() throws Exception {
        AppHarness app = AppHarness.launch();
        assertTrue(prefs().getBoolean("hadTour", false));
        assertTrue(child(app.chat) instanceof HomePageActivity);
        assertTrue(child(app.tab("tracker")) instanceof FavoriteRoutesActivity);
        assertTrue(child(app.tab("mytc")) instanceof MyTCActivity);

        // Back during the next start's splash: the tabs don't open after it
        ActivityController<SplashPageActivity> splash = Robolectric.buildActivity(SplashPageActivity.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // A real sleep followed by an idle of the main looper means any delayed start, on either
        // clock, would have been recorded by now.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
