/*
 * Drives the Tracker tab from a launched app through nearby stops, all routes with search, route
 * stops, arrival times, favorites and entering chat from an arrival row, and checks the screens as
 * text. Network failure is staged with a local TCP relay. viaRelay points the app's saved hostname
 * at a port picked before each test, down closes the listener and every piped socket so requests
 * are refused, and up binds the port and forwards each connection to the server's port. Tests then
 * expect the "We're Sorry" alert or an error text, and a Retry that succeeds once the relay is up.
 * Screens opened by a tap are taken from the shadow's started-activity queue, and opened and
 * returnTo replay the lifecycle calls a device would make.
 */
package com.velvetec;

import static com.velvetec.AppHarness.app;
import static com.velvetec.AppHarness.child;
import static com.velvetec.AppHarness.next;
import static com.velvetec.AppHarness.prefs;
import static com.velvetec.AppHarness.server;
import static com.velvetec.AppHarness.shows;
import static com.velvetec.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import air.com.velvetec.velvetec.R;


import com.velvetec.tabs.chat.train.RouteAlertsActivity;
import com.velvetec.tabs.chat.train.TrainChatRoomActivity;
import com.velvetec.tabs.tracking.ArrivalTimesActivity;
import com.velvetec.tabs.tracking.FavoriteRoutesActivity;
import com.velvetec.tabs.tracking.NearbyRouteListActivity;
import com.velvetec.tabs.tracking.RouteStopsActivity;
import com.velvetec.tabs.tracking.listAdapter.ListAdapterForClosestStops;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Every job of the Tracker tab, from the launcher, against the server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class TrackerJobsTest {
    /**
     * Set by every test, either directly or through arrivalsAtJackson.
     */
    private AppHarness app;
    /**
     * Only arrivalsAtJackson fills this field; tests that open the tracker themselves declare a
     * local of the same name, which hides it.
     */
    private FavoriteRoutesActivity tracker;
    /**
     * Chosen in freePort before each test and then used by both viaRelay and up, so the app's
     * hostname and the relay's bind address always name the same port.
     */
    private int relayPort;
    /**
     * The listening socket while the relay is up; down sets it to null.
     */
    private ServerSocket relay;
    /**
     * Every socket passed to pipe, client side and server side, so down can also cut connections
     * already in progress. It is locked on itself because the accept thread adds to it while the
     * test thread clears it.
     */
    private final List<Socket> piped = new ArrayList<Socket>();

    /**
     * Binding port 0 makes the system choose a free port, which is closed at once; nothing holds
     * it until up binds it again with reuse-address set.
     */
    @Before
    public void freePort() throws Exception {
        ServerSocket free = new ServerSocket(0);
        relayPort = free.getLocalPort();
        free.close();
    }

    /**
     * Ends relay threads and sockets after every test; down also copes with a relay that was never
     * brought up, because close ignores null.
     */
    @After
    public void closeRelay() {
        down();
    }

    /**
     * With the relay down from the start, the first nearby request fails and shows the error text
     * with retry. After up, retry loads a list of more than five rows in ascending distance. The
     * list's first row serves as the refresh control for a moved fix, and a fix at 0,0 yields the
     * empty message.
     */
    @Test
    public void nearbyStopsInDistanceOrderWithTheirRoutesRefreshAndRetry() throws Exception {
        app = AppHarness.launch();
        at(41.9405, -87.6530);
        // No up has run yet, so nothing listens on relayPort and the connection is refused.
        viaRelay(); // down: the first request fails
        FavoriteRoutesActivity tracker = child(app.tab("tracker"));
        waitFor(() -> text(tracker, R.id.no_data).equals("There was a problem getting closest stops."));
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.retry_btn).getVisibility());

        up();
        tracker.findViewById(R.id.retry_btn).performClick(); // logs in again, asks again
        ListView list = tracker.findViewById(R.id.nearby_listview);
        // Visibility alone could read a list that has not been filled yet, so the adapter and a
        // row count above five are checked as well.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() > 5);
        String rows = shows(list);
        assertTrue(rows, rows.contains("  - 0.06 mi|Belmont\n"));
        // If a label is absent, indexOf returns -1 and this order check fails too.
        assertTrue(rows, rows.indexOf("0.06 mi|Belmont") < rows.indexOf("0.22 mi|Clark & Belmont|22"));
        assertTrue(rows, rows.indexOf("0.22 mi|Clark & Belmont|22") < rows.indexOf("0.44 mi|Broadway & Belmont|36"));
        assertAscending(rows);
        assertEquals(2, ((ViewGroup) row(list, 1).findViewById(R.id.linear_train_n_bus_no)).getChildCount()); // Red, Brn icons
        JSONArray newLine = new JSONArray("[{\"n\":\"Oak\",\"d\":\"0.1\",\"r\":[\"Red\",\"Silver\"],\"t\":\"rail\"}]");
        // Calling getView on an adapter built straight from a one-item JSON array checks a route
        // list that names Silver without going through the server; two routes produce one icon
        // view.
        View oak = new ListAdapterForClosestStops(tracker, newLine).getView(0, null, list); // a line with no icon yet
        assertEquals(1, ((ViewGroup) oak.findViewById(R.id.linear_train_n_bus_no)).getChildCount());

        at(41.8785, -87.6276); // pull to refresh somewhere else
        list.getAdapter().getView(0, null, list).performClick();
        waitFor(() -> shows(list).contains("0.02 mi|Jackson"));
        assertTrue(shows(list).contains("0.34 mi|Clark & Harrison|22, 36"));

        // A fix at 0,0 should find no stop at all, so the refresh is expected to end in the empty
        // message.
        at(0, 0);
        list.getAdapter().getView(0, null, list).performClick();
        waitFor(() -> text(tracker, R.id.no_data).equals("No nearby stops found."));
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.retry_btn).getVisibility());
    }

    /**
     * A stop with only one route opens arrivals directly. With several routes it first opens the
     * route list, which appears even while the relay is down; the arrivals request that follows is
     * the one that fails and is retried.
     */
    @Test
    public void aStopWithOneRouteOpensItsArrivalsAndOneWithSeveralListsItsRoutesFirst() throws Exception {
        app = AppHarness.launch();
        at(41.8785, -87.6276);
        FavoriteRoutesActivity tracker = child(app.tab("tracker"));
        ListView list = tracker.findViewById(R.id.nearby_listview);
        waitFor(() -> shows(list).contains("Clark & Harrison"));

        tap(list, 1); // Jackson: Red only
        ArrivalTimesActivity jackson = opened(tracker);
        assertEquals("Jackson", text(jackson, R.id.stop_name));
        assertEquals("Red Line", text(jackson, R.id.header_title));

        // opened paused and stopped the tracker, so it has to be restarted and resumed before it
        // is tapped again.
        returnTo(tracker);
        viaRelay(); // down
        tap(list, 4); // Clark & Harrison: 22 and 36
        NearbyRouteListActivity routes = opened(tracker);
        assertEquals("Clark & Harrison", text(routes, R.id.header_title));
        ListView routeList = routes.findViewById(R.id.listview);
        String rows = shows(routeList);
        assertTrue(rows, rows.indexOf("Clark") < rows.indexOf("Broadway") && rows.contains("22") && rows.contains("36"));
        tap(routeList, 1);
        AlertDialog sorry = sorry(null);
        up();
        sorry.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Retry
        ArrivalTimesActivity broadway = opened(routes);
        assertEquals("Clark & Harrison", text(broadway, R.id.stop_name));
        assertEquals("Broadway", text(broadway, R.id.header_title));
        assertEquals("36", text(broadway, R.id.header_icon));
    }

    /**
     * Checks the all-routes order, trains before buses, and the case-insensitive search. It then
     * opens a route's stops, filters them by name and retries a failed arrivals request. Finally
     * it checks that after a search and a switch to Nearby and back, a tap opens the route shown
     * at that position in the full list.
     */
    @Test
    public void allRoutesTrainsThenBusesSearchedByNameOpenTheirStopsAndAStopsArrivals() throws Exception {
        app = AppHarness.launch();
        FavoriteRoutesActivity tracker = child(app.tab("tracker"));
        tracker.findViewById(R.id.all_routes_btn).performClick();
        ListView routes = tracker.findViewById(R.id.allroutes_listview);
        String all = shows(routes);
        String[] order = {"Red Line", "Blue Line", "Brown Line", "Green Line", "Clark", "Broadway", "Sheridan", "Hyde Park Express"};
        for (int i = 1; i < order.length; i++) {
            // The "|" suffix anchors each name to the end of a row label, so a name that only
            // appears inside a longer label does not count.
            assertTrue(all, all.indexOf(order[i - 1] + "|") < all.indexOf(order[i] + "|"));
        }

        ((EditText) tracker.findViewById(R.id.search_all_routes)).setText("bR");
        // "bR" matches regardless of case, so exactly Brown Line and Broadway remain, in that
        // order.
        assertEquals(2, routes.getAdapter().getCount());
        assertTrue(shows(routes).contains("Brown Line") && shows(routes).contains("Broadway"));
        tap(routes, 1);
        // The route was tapped while requests still succeed; only the stops screen's later
        // arrivals request meets the closed port.
        viaRelay(); // down, for the stops screen
        RouteStopsActivity stops = opened(tracker);
        assertEquals("Broadway", text(stops, R.id.header_title));
        ListView stopList = stops.findViewById(R.id.listview);
        // The stop list is read at once after the screen opens, so it is expected to be filled
        // when the screen starts.
        assertEquals(6, stopList.getAdapter().getCount());
        ((EditText) stops.findViewById(R.id.search_stops)).setText("clark");
        // "clark" keeps three of the six stops, in their route order, so row 1 below is Clark &
        // Washington.
        assertEquals("  - Clark & Division\n  - Clark & Washington\n  - Clark & Harrison\n", shows(stopList));
        tap(stopList, 1);
        AlertDialog sorry = sorry(null);
        up();
        sorry.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Retry
        ArrivalTimesActivity arrivals = opened(stops);
        assertEquals("Clark & Washington", text(arrivals, R.id.stop_name));

        returnTo(tracker); // back to the still filtered list: its first row is Brown Line
        tap(routes, 0);
        RouteStopsActivity brown = opened(tracker);
        assertEquals("Brown Line", text(brown, R.id.header_title));
        assertTrue(shows(brown.findViewById(R.id.listview)).contains("Kimball"));

        returnTo(tracker); // a search, Nearby, Routes again: each row opens its own route
        ((EditText) tracker.findViewById(R.id.search_all_routes)).setText("PARK");
        tracker.findViewById(R.id.nearby_btn).performClick();
        tracker.findViewById(R.id.all_routes_btn).performClick();
        tap(routes, 0);
        assertEquals("Red Line", text(opened(tracker), R.id.header_title));
        returnTo(tracker);
        // With PARK still typed in the search box, row 0 is Red Line and row 3 is Green Line.
        // These are their places in the full order checked above, so these taps follow that order
        // and not the earlier filtered list.
        tap(routes, 3);
        assertEquals("Green Line", text(opened(tracker), R.id.header_title));
    }

    /**
     * Covers the direction toggle, the announcement card, the alerts button and both the working
     * and the failing refresh.
     */
    @Test
    public void arrivalTimesShowDirectionsRefreshAnnouncementsAndAlerts() throws Exception {
        ArrivalTimesActivity arrivals = arrivalsAtJackson();
        assertEquals("Jackson", text(arrivals, R.id.stop_name));
        assertEquals("Red Line", text(arrivals, R.id.header_title));
        assertEquals("Minor Delays", text(arrivals, R.id.header_subtitle));
        assertEquals("Southbound:", text(arrivals, R.id.direction_text));
        assertEquals("95th/Dan Ryan", text(arrivals, R.id.route_and_destination));
        ListView times = arrivals.findViewById(R.id.listview);
        // (?s) lets .* run across the remaining rows; the first row must be 95th/Dan Ryan with
        // either Due or a minute count.
        assertTrue(shows(times), shows(times).matches("(?s)  - 95th/Dan Ryan\\|(Due|\\d+ min)\n.*"));

        arrivals.findViewById(R.id.direction_btn).performClick();
        assertEquals("Northbound:", text(arrivals, R.id.direction_text));
        assertEquals("Howard", text(arrivals, R.id.route_and_destination));
        assertTrue(shows(times), shows(times).startsWith("  - Howard|"));

        ViewPager cards = arrivals.findViewById(R.id.ann_view_pager);
        assertEquals(1, cards.getAdapter().getCount());
        // instantiateItem is called directly because no layout pass puts the pager's page on
        // screen.
        View card = (View) cards.getAdapter().instantiateItem((ViewGroup) cards, 0);
        assertEquals("2-for-1 lattes before 10am", ((TextView) card.findViewById(R.id.body_text)).getText().toString());

        View alertBtn = arrivals.findViewById(R.id.alert_btn);
        // The alert button is shown asynchronously, so clicking it before it is visible would test
        // nothing.
        waitFor(() -> alertBtn.getVisibility() == View.VISIBLE);
        alertBtn.performClick();
        // getNextStartedActivity also removes the intent from the queue, so later peeks do not see
        // it again.
        assertEquals(RouteAlertsActivity.class.getName(), shadowOf(arrivals).getNextStartedActivity().getComponent().getClassName());

        ListView refreshed = times;
        arrivals.findViewById(R.id.refresh_btn).performClick();
        // The refresh is only done once the adapter exists and the latest dialog, its progress
        // dialog, has closed.
        waitFor(() -> refreshed.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shows(times).startsWith("  - Howard|"));

        // Taking the relay down mid-test also closes pooled connections, so the next refresh fails
        // instead of reusing an open socket.
        down();
        arrivals.findViewById(R.id.refresh_btn).performClick();
        AlertDialog sorry = sorry(null);
        up();
        // The current adapter is captured so that the wait below only ends when Retry has
        // installed a new one.
        android.widget.ListAdapter before = times.getAdapter();
        sorry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> times.getAdapter() != before);
        assertTrue(shows(times).startsWith("  - Howard|"));
    }

    /**
     * Saves Jackson northbound, sees it in Favorites, opens it through a failed request and Retry
     * in the saved direction, and unstars it, which empties both the list and the app's stored
     * favorites.
     */
    @Test
    public void aStarredStopIsListedInFavoritesOpensInItsSavedDirectionAndIsRemovedByTheStar() throws Exception {
        ArrivalTimesActivity arrivals = arrivalsAtJackson();
        arrivals.findViewById(R.id.direction_btn).performClick(); // Northbound
        arrivals.findViewById(R.id.favorite_btn).performClick();
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Saved To Favorites"));

        // The tracker field here was set by arrivalsAtJackson.
        returnTo(tracker);
        tracker.findViewById(R.id.favorites_btn).performClick();
        ListView favorites = tracker.findViewById(R.id.favorites_listview);
        // One favorite shows as stop name, then route and direction.
        assertEquals("  - Jackson|Red Line - Northbound\n", shows(favorites));

        down();
        tap(favorites, 0);
        AlertDialog sorry = sorry(null);
        up();
        sorry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ArrivalTimesActivity again = opened(tracker);
        assertEquals("Northbound:", text(again, R.id.direction_text)); // the saved direction
        again.findViewById(R.id.favorite_btn).performClick();
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Removed From Favorites"));

        returnTo(tracker);
        assertEquals("You have not added any favorite stops yet", text(tracker, R.id.no_data));
        assertEquals(0, app().getFavoriteStopsArray().size());
    }

    /**
     * Tapping an arrival row without a screen name opens the name dialog, which refuses an empty
     * name. Saving a name through a failed request and Retry stores it and enters the room of the
     * row's route and destination; once a name is stored, a later tap goes straight in.
     */
    @Test
    public void anArrivalRowAsksForAScreenNameFirstThenEntersTheRoomOfItsRouteAndDestination() throws Exception {
        ArrivalTimesActivity arrivals = arrivalsAtJackson();
        ListView times = arrivals.findViewById(R.id.listview);

        tap(times, 0);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        nameDialog.findViewById(R.id.btn_save_screen_name).performClick();
        assertEquals("Please enter a screen name", ShadowToast.getTextOfLatestToast());
        // nanoTime modulo 100000 adds a suffix from 0 to 99999, so repeated runs against the same
        // server seldom reuse a name.
        String name = "tracker" + System.nanoTime() % 100000;
        ((EditText) nameDialog.findViewById(R.id.editT_new_screen_name)).setText(name);
        down();
        nameDialog.findViewById(R.id.btn_save_screen_name).performClick();
        AlertDialog sorry = sorry(null);
        up();
        sorry.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // logs in again, saves the name, enters
        waitFor(() -> shadowOf(arrivals).peekNextStartedActivity() != null);
        assertEquals(TrainChatRoomActivity.class.getName(), shadowOf(arrivals).getNextStartedActivity().getComponent().getClassName());
        assertEquals(name, prefs().getString("userName", ""));
        // The room name ends with the route, Red, and the destination of the tapped row, here the
        // southbound destination.
        assertEquals("cta-rail-Red-95th/Dan Ryan", app().getCurrentRoomName());

        arrivals.findViewById(R.id.direction_btn).performClick();
        tap(times, 0); // a name is set now: straight in
        waitFor(() -> shadowOf(arrivals).peekNextStartedActivity() != null);
        assertEquals(TrainChatRoomActivity.class.getName(), shadowOf(arrivals).getNextStartedActivity().getComponent().getClassName());
        // After the direction toggle, row 0 belongs to the other direction, so the room name
        // changes to the Howard destination.
        assertEquals("cta-rail-Red-Howard", app().getCurrentRoomName());
        assertEquals("Red", app().getCurrentRouteID());
    }

    /**
     * With the relay down, a route tap shows the stops alert. Its Retry first logs in again, and
     * that login also fails, which raises a second alert. Once the relay is up, Retry opens the
     * stops; the same holds for a route tapped in a filtered list.
     */
    @Test
    public void refusedRouteStopsShowWereSorryAndRetryLogsInAgainAndRepeatsTheCall() throws Exception {
        app = AppHarness.launch();
        viaRelay(); // down from the start
        FavoriteRoutesActivity tracker = child(app.tab("tracker"));
        tracker.findViewById(R.id.all_routes_btn).performClick();
        ListView routes = tracker.findViewById(R.id.allroutes_listview);

        // Row 5 in the full order is Broadway: Red, Blue, Brown and Green Line, then Clark, then
        // Broadway.
        tap(routes, 5); // Broadway
        AlertDialog sorry = sorry(null);
        assertEquals("Couldn't get stops for this route.  Please make sure you are connected to the internet.",
                shadowOf(sorry).getMessage().toString());
        sorry.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the login fails too
        // The first alert may still count as showing, so the wait asks for an alert other than it.
        AlertDialog again = sorry(sorry);
        up();
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RouteStopsActivity broadway = opened(tracker);
        assertEquals("Broadway", text(broadway, R.id.header_title));

        returnTo(tracker);
        ((EditText) tracker.findViewById(R.id.search_all_routes)).setText("line");
        down();
        // The "line" filter keeps the train lines in their order, so row 2 is Brown Line.
        tap(routes, 2); // Brown Line
        sorry = sorry(again);
        up();
        sorry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RouteStopsActivity brown = opened(tracker);
        assertEquals("Brown Line", text(brown, R.id.header_title));
        assertTrue(shows(brown.findViewById(R.id.listview)).contains("Kimball"));
    }

    // ---------------------------------------------------------------- helpers

    /** From the launcher to Jackson's arrival times, tapped in the tracker's Nearby list; the app talks through the relay. */
    private ArrivalTimesActivity arrivalsAtJackson() throws Exception {
        // Brings the relay up at once so the app talks through it and a test can later call down
        // to cut requests mid-screen.
        app = AppHarness.launch();
        at(41.8785, -87.6276);
        viaRelay();
        up();
        tracker = child(app.tab("tracker"));
        ListView list = tracker.findViewById(R.id.nearby_listview);
        waitFor(() -> shows(list).contains("Jackson"));
        // Row 1 is taken to be Jackson at this fix, the same row the nearby-order test opens.
        tap(list, 1);
        return opened(tracker);
    }

    private static void at(double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // Called after the fix is set so that the location is read again with the new value.
        app().initForegroundLocation();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns a freshly inflated row (null convertView), not the view on screen; reading its text
     * is enough for these checks.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static void tap(ListView list, int i) {
        // Uses i as both position and id, and a fresh row view instead of the on-screen child.
        list.performItemClick(row(list, i), i, i);
    }

    /** The screen the given one started, once its start has come. */
    private static <T extends Activity> T opened(Activity from) throws Exception {
        // The caller's variable decides T; a screen of another type fails with a
        // ClassCastException at the assignment.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Instrumentation i = new Instrumentation(); // the new screen covers this one
        // Robolectric does not pause or stop the starting screen for a started activity, so these
        // calls do it; returnTo undoes them.
        i.callActivityOnPause(from);
        i.callActivityOnStop(from);
        return next(from);
    }

    /** A "We're Sorry" alert other than the one given. */
    private static AlertDialog sorry(AlertDialog other) throws Exception {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The identity check against other skips an alert that is still up from before;
            // String.valueOf turns a null title into "null" so that it never matches.
            return d != null && d != other && d.isShowing() && "We're Sorry".equals(String.valueOf(shadowOf(d).getTitle()));
        });
        // The latest alert is read again here, after the wait has accepted it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** What Android does to a screen that another one covered, when that one is left. */
    private static void returnTo(Activity screen) {
        // Restart, start and resume, in that order, mirror how a stopped screen comes back when
        // the screen above it closes.
        Instrumentation i = new Instrumentation();
        i.callActivityOnRestart(screen);
        i.callActivityOnStart(screen);
        i.callActivityOnResume(screen);
    }

    private static void assertAscending(String rows) {
        // Reads each distance in the form "- 0.22 mi". last starts at -1, so the first distance
        // always passes and equal neighbours are allowed: 0.06, 0.22, 0.22 passes, 0.44 followed
        // by 0.22 fails.
        Matcher m = Pattern.compile("- (\\d+\\.\\d+) mi").matcher(rows);
        double last = -1;
        int n = 0;
        while (m.find()) {
            double d = Double.parseDouble(m.group(1));
            assertTrue(rows, d >= last);
            last = d;
            n++;
        }
        // Also requires more than five distances, so a short or unparsed list cannot pass just by
        // being in order.
        assertTrue(rows, n > 5);
    }

    // A relay in front of the server: down, requests through it are refused; up, they reach the server.

    private void viaRelay() {
        // commit writes synchronously, so the app's next request already uses the relay; this only
        // points the app at the port and neither starts nor stops the relay.
        prefs().edit().putString("hostname", "http://127.0.0.1:" + relayPort + "/").commit();
    }

    private void up() throws Exception {
        // The relay forwards to whatever port the server URL names.
        final int target = new URL(server()).getPort();
        relay = new ServerSocket();
        // Reuse-address must be set before bind; it lets the port be bound again while an earlier
        // socket on it is still closing, as happens when up follows down.
        relay.setReuseAddress(true);
        relay.bind(new InetSocketAddress("127.0.0.1", relayPort));
        // The lambda keeps its own reference because down sets relay to null and a later up
        // replaces it.
        final ServerSocket listening = relay;
        new Thread(() -> {
            try {
                // The loop only ends when accept throws, which happens once down closes this
                // socket.
                while (true) {
                    Socket in = listening.accept();
                    Socket out = new Socket("127.0.0.1", target);
                    // Two pipes, one in each direction, make each accepted connection a full
                    // duplex link to the server.
                    pipe(in, out);
                    pipe(out, in);
                }
            } catch (IOException closed) {
            }
        }).start();
    }

    private void pipe(Socket from, Socket to) {
        synchronized (piped) {
            // Only the reading side is recorded here, but the reverse call records the other
            // socket, so down reaches both ends.
            piped.add(from);
        }
        new Thread(() -> {
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop; an exception ends it as
                // well.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException ignored) {
            } finally {
                // Closing both sockets also stops the opposite pipe's thread, whose read then
                // fails.
                close(from);
                close(to);
            }
        }).start();
    }

    private void down() {
        // Closing the listener makes accept throw and ends the accept thread; closing the piped
        // sockets then breaks requests already in progress.
        close(relay);
        relay = null;
        synchronized (piped) {
            for (Socket s : piped) {
                close(s);
            }
            piped.clear();
        }
    }

    /**
     * Accepts null and ignores an IOException on close, so down and the pipes can call it on
     * sockets that are unset or already closed.
     */
    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }
}
