package com.velvetec;

import static com.velvetec.AppHarness.child;
import static com.velvetec.AppHarness.prefs;
import static org.junit.Assert.assertTrue;

import com.velvetec.tabs.chat.HomePageActivity;
import com.velvetec.tabs.mytc.MyTCActivity;
import com.velvetec.tabs.tracking.FavoriteRoutesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstRunTourExitOpensTheTabHostWithItsThreeRoots() throws Exception {
        AppHarness app = AppHarness.launch();
        assertTrue(prefs().getBoolean("hadTour", false));
        assertTrue(child(app.chat) instanceof HomePageActivity);
        assertTrue(child(app.tab("tracker")) instanceof FavoriteRoutesActivity);
        assertTrue(child(app.tab("mytc")) instanceof MyTCActivity);
    }
}
