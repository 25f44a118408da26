/*
 * Launches the app and prints what each main screen shows instead of asserting. It prints the chat
 * home once its recent posts have loaded, then the screens its train and bus buttons open. After a
 * fixed last-known location is injected, it prints the tracker tab's nearby list and the mytc tab.
 */
package com.velvetec;

import static com.velvetec.AppHarness.app;
import static com.velvetec.AppHarness.child;
import static com.velvetec.AppHarness.next;
import static com.velvetec.AppHarness.shows;
import static com.velvetec.AppHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import air.com.velvetec.velvetec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command (README): the app from its launcher, printing what its screens show. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHarness app = AppHarness.launch();
        Activity home = child(app.chat);
        // Recent posts load asynchronously, so printing before the list has rows would capture an
        // empty screen.
        waitFor(() -> ((ListView) home.findViewById(R.id.list_view_recent_posts)).getCount() > 0);
        print(home);
        home.findViewById(R.id.btn_trainChat).performClick();
        // Both buttons are clicked on home, so home is handed to next each time.
        print(next(home));
        home.findViewById(R.id.btn_busChat).performClick();
        print(next(home));

        // the device's location: downtown, by Jackson
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(41.8785);
        here.setLongitude(-87.6276);
        // The shadow LocationManager returns this fix as the network provider's last known
        // location; initForegroundLocation runs afterwards, so whatever it reads sees this fix.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        app().initForegroundLocation();
        Activity tracker = child(app.tab("tracker"));
        // Waits for at least two rows, not just one, before the nearby list is printed.
        waitFor(() -> ((ListView) tracker.findViewById(R.id.nearby_listview)).getCount() > 1);
        print(tracker);
        print(child(app.tab("mytc")));
    }

    private static void print(Activity screen) {
        System.out.println("==== " + screen.getClass().getSimpleName() + "\n" + shows(screen.getWindow().getDecorView()));
    }
}
