package com.velvetec;

import static com.velvetec.AppHarness.child;
import static com.velvetec.AppHarness.shows;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command (README): the app from its launcher, printing what each tab's screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHarness app = AppHarness.launch();
        print(child(app.chat));
        print(child(app.tab("tracker")));
        print(child(app.tab("mytc")));
    }

    private static void print(Activity screen) {
        System.out.println("==== " + screen.getClass().getSimpleName() + "\n" + shows(screen.getWindow().getDecorView()));
    }
}
