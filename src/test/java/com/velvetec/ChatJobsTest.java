/*
 * Walks the chat tab's jobs as a rider would, from the launcher through route lists, destination
 * screens, the screen-name prompt and the room, against the stub server. Other riders, built with
 * Rider, post and query the server directly, so the app must show their posts and the server must
 * see the app's rider. Each test runs with its own suffix n, so names and bodies from earlier runs
 * on the same server do not match. The helpers chain the screens: each finds a row by its shown
 * text, taps it, and builds the activity that the tap started. The last test cuts the network or
 * the session to exercise the alerts' Retry and Exit paths.
 */
package com.velvetec;

import static com.velvetec.AppHarness.app;
import static com.velvetec.AppHarness.child;
import static com.velvetec.AppHarness.prefs;
import static com.velvetec.AppHarness.shows;
import static com.velvetec.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import air.com.velvetec.velvetec.R;

import com.velvetec.network.TCClient;
import com.velvetec.tabs.chat.HomePageActivity;
import com.velvetec.tabs.chat.train.ChooseRouteDestinationActivity;
import com.velvetec.tabs.chat.train.ChooseRouteListActivity;
import com.velvetec.tabs.chat.train.RouteAlertsActivity;
import com.velvetec.tabs.chat.train.TrainChatRoomActivity;
import com.velvetec.tabs.chat.train.ViewAnnouncementActivity;
import com.velvetec.tabs.mytc.AnnouncementTypeFeedsActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The chat tab's jobs, from the launcher against the server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * JUnit builds a fresh instance for each test, so each test gets its own suffix. It ends every
     * rider name, screen name and message body, so waits match only this test's data.
     */
    private final String n = "" + System.nanoTime() % 100000;
    /**
     * Created on the first users() call and reused, so every room query in a test comes from one
     * extra rider.
     */
    private Rider observer;

    @Test
    public void homePageShowsTheNewestPostsAcrossRooms() throws Exception {
        // The body is padded past 450 characters so the home page has to shorten it. The assertion
        // below expects its first 400 characters followed by "...".
        StringBuilder longBody = new StringBuilder("bus" + n);
        while (longBody.length() < 450) {
            longBody.append(" long");
        }
        // The rail post goes first, so the bus post is the newest and must be row 0.
        new Rider("rail" + n).say("cta-rail-Red-Howard", "red" + n);
        new Rider("bus" + n).say("cta-bus-22-Howard", longBody.toString());
        HomePageActivity home = child(AppHarness.launch().chat);
        final ListView list = (ListView) home.findViewById(R.id.list_view_recent_posts);
        waitFor(() -> shows(list).contains("bus" + n));

        View bus = list.getAdapter().getView(0, null, list); // newest first
        assertEquals("bus" + n, text(bus, R.id.textV_chatter_name));
        // Bus rows show the route id as text. The rail row instead has empty text and a colour
        // drawable for the line.
        assertEquals("22", text(bus, R.id.routeText));
        assertEquals(longBody.substring(0, 400) + "...", text(bus, R.id.textV_chat_body));
        View rail = list.getAdapter().getView(1, null, list);
        assertEquals("rail" + n, text(rail, R.id.textV_chatter_name));
        assertEquals("red" + n, text(rail, R.id.textV_chat_body));
        assertEquals("", text(rail, R.id.routeText));
        assertEquals(R.drawable.red_list, background(rail.findViewById(R.id.routeIcon)));
    }

    @Test
    public void trainAndBusButtonsListTheirRoutes() throws Exception {
        AppHarness app = AppHarness.launch();
        String trains = shows(routes(app, R.id.btn_trainChat).getWindow().getDecorView());
        // The screen's header is collected before the list rows, so the title comes first in the
        // shown text.
        assertTrue(trains, trains.startsWith("Trains\n"));
        for (String route : new String[] {"Red Line", "Blue Line", "Brown Line", "Green Line"}) {
            assertTrue(trains, trains.contains(route));
        }
        // Clark is a bus route, so this and the Red Line check below prove the two lists are not
        // mixed.
        assertFalse(trains, trains.contains("Clark"));

        String buses = shows(routes(app, R.id.btn_busChat).getWindow().getDecorView());
        assertTrue(buses, buses.startsWith("Buses\n"));
        for (String route : new String[] {"22", "Clark", "36", "Broadway", "151", "Sheridan", "Hyde Park Express"}) {
            assertTrue(buses, buses.contains(route));
        }
        assertFalse(buses, buses.contains("Red Line"));

        app().setCurrentTransitType(null); // as a state rebuilt from file can leave it: buses
        // Built directly rather than through the home page, as a screen restored without the home
        // page's set-up would be.
        buses = shows(Robolectric.buildActivity(ChooseRouteListActivity.class).setup().get().getWindow().getDecorView());
        assertTrue(buses, buses.startsWith("Buses\n") && buses.contains("Clark"));
    }

    @Test
    public void destinationsShowAlertsAndEnterTheRoomAfterAScreenName() throws Exception {
        final AtomicInteger alertReplies = new AtomicInteger();
        // Registered before launch, so it counts the alert replies of every destination screen in
        // this test.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alertReplies.incrementAndGet();
            }
        }, new IntentFilter("routeAlertsSuccess"));
        AppHarness app = AppHarness.launch();
        ChooseRouteListActivity trains = routes(app, R.id.btn_trainChat);

        ActivityController<ChooseRouteDestinationActivity> blue = route(trains, "Blue Line");
        final View blueAlert = blue.get().findViewById(R.id.alert_btn);
        waitFor(() -> blueAlert.getVisibility() == View.VISIBLE);
        // The Blue Line's alert is drawn with the red selector, and the Red Line's below with the
        // yellow one, so the button's colour follows the alert.
        assertEquals(R.drawable.red_alert_btn_selector, background(blueAlert));
        String shown = shows(blue.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Forest Park|Forest Park-bound") && shown.contains("O'Hare|O'Hare-bound"));
        blue.pause().stop().destroy(); // Back

        ActivityController<ChooseRouteDestinationActivity> brown = route(trains, "Brown Line");
        // The Brown Line has no alert, so nothing becomes visible to wait for. Waiting for the
        // second reply (Blue's and then Brown's) ensures the button's state has been settled.
        waitFor(() -> alertReplies.get() == 2);
        assertEquals(View.INVISIBLE, brown.get().findViewById(R.id.alert_btn).getVisibility());
        brown.pause().stop().destroy();

        ActivityController<ChooseRouteDestinationActivity> red = route(trains, "Red Line");
        final View redAlert = red.get().findViewById(R.id.alert_btn);
        waitFor(() -> redAlert.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.yellow_alert_btn_selector, background(redAlert));
        shown = shows(red.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Red Line\nMinor Delays") && shown.contains("Howard|Northbound")
                && shown.contains("95th/Dan Ryan|Southbound"));

        // No screen name is stored yet in this test's preferences, so tapping a destination brings
        // up the name prompt instead of entering.
        tap((ListView) red.get().findViewById(R.id.listview), "Howard");
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.btn_save_screen_name).performClick();
        // Saving with the field empty only shows this toast and keeps the prompt open.
        assertEquals("Please enter a screen name", ShadowToast.getTextOfLatestToast());
        ((EditText) prompt.findViewById(R.id.editT_new_screen_name)).setText("me" + n);
        prompt.findViewById(R.id.btn_save_screen_name).performClick();
        waitFor(() -> shadowOf(red.get()).peekNextStartedActivity() != null);
        assertEquals(TrainChatRoomActivity.class.getName(), shadowOf(red.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("me" + n, prefs().getString("userName", ""));
        // The room name joins mode, route and destination, as in "cta-rail-Red-Howard" for Red
        // Line toward Howard.
        assertEquals("cta-rail-Red-Howard", app().getCurrentRoomName());
        // The users reply lists names as JSON strings, so the quotes make the match exact rather
        // than a prefix.
        assertTrue(users("cta-rail-Red-Howard").contains("\"me" + n + "\""));
        red.pause().stop().destroy();

        ActivityController<ChooseRouteDestinationActivity> bus = route(routes(app, R.id.btn_busChat), "Clark");
        tap((ListView) bus.get().findViewById(R.id.listview), "Harrison"); // the name is set: no prompt
        waitFor(() -> shadowOf(bus.get()).peekNextStartedActivity() != null);
        // Clark's room is named under route id 22, the id shown on bus rows.
        assertEquals("cta-bus-22-Harrison", app().getCurrentRoomName());
        assertTrue(users("cta-bus-22-Harrison").contains("\"me" + n + "\""));
    }

    @Test
    public void alertButtonOpensEveryAlertOfTheRoute() throws Exception {
        ActivityController<ChooseRouteDestinationActivity> green = route(routes(AppHarness.launch(), R.id.btn_trainChat), "Green Line");
        final View alert = green.get().findViewById(R.id.alert_btn);
        waitFor(() -> alert.getVisibility() == View.VISIBLE);
        // The button starts the alert screen, which lists every alert of the route, each with its
        // text and its start and end times.
        alert.performClick();
        RouteAlertsActivity alerts = AppHarness.next(green.get());
        String shown = shows(alerts.getWindow().getDecorView());
        assertTrue(shown, shown.startsWith("Green Line\nSignificant Delays\n"));
        assertTrue(shown, shown.contains("Shuttle buses at Garfield|Significant Delays|Shuttle buses replace trains between Garfield and Ashland/63rd.|Begins: 2026-12-12 06:00|Ends: 2026-12-24 23:00"));
        assertTrue(shown, shown.contains("Elevator out at Clinton|Accessibility|The elevator at Clinton is temporarily out of service.|Begins: 2026-12-05 08:00|Ends: 2026-12-30 18:00"));
        ListView list = (ListView) alerts.findViewById(R.id.route_alerts_list);
        // Row order follows the alerts' order, and each icon follows its severity: red for
        // Significant Delays, yellow for Accessibility.
        assertEquals(R.drawable.red_alert_icon, background(list.getAdapter().getView(0, null, list).findViewById(R.id.alert_severity_icon)));
        assertEquals(R.drawable.yellow_alert_icon, background(list.getAdapter().getView(1, null, list).findViewById(R.id.alert_severity_icon)));

        // rebuilt with a route the app doesn't know and no transit type: the alerts open under its id
        app().setCurrentTransitType(null);
        // An id that is not in the app's route data leaves nothing to look up, so the header shows
        // the raw id "X9".
        app().setCurrentRouteID("X9");
        shown = shows(Robolectric.buildActivity(RouteAlertsActivity.class).setup().get().getWindow().getDecorView());
        assertTrue(shown, shown.startsWith("X9\n") && shown.contains("Shuttle buses at Garfield"));
    }

    @Test
    public void roomShowsMessagesPollsHeartbeatsAnnouncementsAndExits() throws Exception {
        Rider rider = new Rider("r" + n);
        // Posted before launch, so these two come from the room's initial load and must follow the
        // welcome line in posting order.
        rider.say("cta-rail-Red-Howard", "first" + n);
        rider.say("cta-rail-Red-Howard", "second" + n);
        ActivityController<TrainChatRoomActivity> room = room(AppHarness.launch(), "Red Line", "Howard");
        final ListView list = (ListView) room.get().findViewById(R.id.listview);
        String shown = shows(list);
        assertTrue(shown, shown.indexOf("Welcome to Red Line toward Howard") < shown.indexOf("first" + n)
                && shown.indexOf("first" + n) < shown.indexOf("second" + n));

        // Posted after the room opened, so it can only appear through the room's polling.
        rider.say("cta-rail-Red-Howard", "third" + n);
        waitFor(() -> shows(list).contains("third" + n));
        waitFor(() -> shows(list).contains("2-for-1 lattes before 10am"));
        final TextView status = (TextView) room.get().findViewById(R.id.location_info);
        // The location line can read either "At" or "Near" a stop, so the test accepts both.
        waitFor(() -> status.getText().toString().matches("(At|Near) .+"));
        // At least this rider and the earlier poster are counted in the room.
        assertTrue(Integer.parseInt(text(room.get().getWindow().getDecorView(), R.id.population_text)) >= 2);
        View card = list.getAdapter().getView(indexOf(list, "2-for-1 lattes"), null, list);
        assertEquals("DEAL", text(card, R.id.top_left_text)); // the deal_food style from start-up
        assertEquals("Loop Coffee Bar", text(card, R.id.header_text));

        // Leaving the room removes this rider from the server's user list, while the other rider
        // stays.
        room.get().onBackPressed();
        assertTrue(room.get().isFinishing());
        waitFor(() -> !users("cta-rail-Red-Howard").contains("\"me" + n + "\""));
        assertTrue(users("cta-rail-Red-Howard").contains("\"r" + n + "\""));
        room.pause().stop().destroy();

        // a room with no messages yet opens empty, and its first poll asks for every message
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stub answers "[]" to the initial "last-50" load and one message to "since-null". It
        // answers "false" to every other path. The exact comparison below therefore shows that an
        // empty load is followed by a poll with no last id, and that no welcome line is added.
        empty.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            byte[] reply = (path.endsWith("/last-50") ? "[]" : path.endsWith("/since-null")
                    ? "[{\"id\":\"1\",\"u\":\"r" + n + "\",\"body\":\"hello" + n + "\"}]" : "false").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        empty.start();
        prefs().edit().putString("hostname", "http://127.0.0.1:" + empty.getAddress().getPort() + "/").commit();
        // Built without an intent, the room takes its name from the state the previous room left
        // in the app.
        room = Robolectric.buildActivity(TrainChatRoomActivity.class).setup();
        final ListView emptyList = (ListView) room.get().findViewById(R.id.listview);
        waitFor(() -> emptyList.getAdapter() != null);
        // Equality rather than contains: the list must hold exactly this one message row.
        waitFor(() -> shows(emptyList).equals("  - r" + n + "|hello" + n + "\n"));
        room.pause().stop().destroy();
        empty.stop(0);
    }

    @Test
    public void announcementCardOpensItsPageAndFeedsButtonOpensTheFeeds() throws Exception {
        ActivityController<TrainChatRoomActivity> room = room(AppHarness.launch(), "Red Line", "95th/Dan Ryan");
        final ListView list = (ListView) room.get().findViewById(R.id.listview);
        waitFor(() -> shows(list).contains("2-for-1 lattes before 10am"));
        int card = indexOf(list, "2-for-1 lattes");
        // Tapping the announcement row opens its page, with the style's header and the
        // announcement's URL on the server.
        list.performItemClick(list.getAdapter().getView(card, null, list), card, card);
        ViewAnnouncementActivity page = AppHarness.next(room.get());
        assertEquals("DEAL", text(page.getWindow().getDecorView(), R.id.view_ann_header_text));
        assertEquals(AppHarness.server() + "ann/1", shadowOf((WebView) page.findViewById(R.id.view_ann_webview)).getLastLoadedUrl());

        room.get().findViewById(R.id.feeds_btn).performClick();
        AnnouncementTypeFeedsActivity feeds = AppHarness.next(room.get());
        String shown = shows(feeds.getWindow().getDecorView());
        // The feeds screen lists the announcement categories, here checked by two of their titles.
        assertTrue(shown, shown.contains("Food & Drink") && shown.contains("Concerts"));
        room.pause().stop().destroy();
    }

    @Test
    public void sendPostsTheMessageAndAnEmptyFieldSendsNothing() throws Exception {
        ActivityController<TrainChatRoomActivity> room = room(AppHarness.launch(), "Clark", "Howard");
        final ListView list = (ListView) room.get().findViewById(R.id.listview);
        EditText field = (EditText) room.get().findViewById(R.id.enter_message);
        View send = room.get().findViewById(R.id.send_message_btn);
        shadowOf(room.get()).setCurrentFocus(field); // the rider taps the field (Robolectric tracks the focus apart)
        // Sending with an empty field shows no toast at all, so nothing was posted.
        send.performClick();
        assertEquals(0, ShadowToast.shownToastCount());

        for (String body : new String[] {"hello" + n, "again" + n}) {
            field.setText(body);
            send.performClick();
            // The field is cleared as soon as Send is pressed, before the server replies.
            assertEquals("", field.getText().toString());
            waitFor(() -> "Sent successfully.".equals(ShadowToast.getTextOfLatestToast()) && shows(list).contains(body));
            // Clears the latest toast so the next round waits for its own confirmation rather than
            // this one.
            ShadowToast.reset();
        }
        String shown = shows(list);
        assertTrue(shown, shown.indexOf("hello" + n) < shown.indexOf("again" + n));
        // The sender's name precedes the body in a row, so "me"+n followed by the separator shows
        // the app's own posts under its screen name.
        assertTrue(shown, shown.contains("me" + n + "|"));
        room.pause().stop().destroy();
    }

    @Test
    public void userPanelListsTheRidersInTheRoom() throws Exception {
        // The other rider posts first so that it is in the room the panel will list.
        new Rider("r" + n).say("cta-rail-Blue-Forest Park", "hi" + n);
        ActivityController<TrainChatRoomActivity> room = room(AppHarness.launch(), "Blue Line", "Forest Park");
        final View panelButton = room.get().findViewById(R.id.show_hide_panel);
        // The panel button only becomes visible after the room has loaded, so it is waited for
        // before the tap.
        waitFor(() -> panelButton.getVisibility() == View.VISIBLE);
        panelButton.performClick();
        final TextView riders = (TextView) room.get().findViewById(R.id.list_of_chatters);
        waitFor(() -> riders.getText().toString().contains("r" + n));
        assertTrue(riders.getText().toString().contains("me" + n));
        assertEquals(View.VISIBLE, room.get().findViewById(R.id.user_panel).getVisibility());

        room.get().onBackPressed(); // closes the panel, stays in the room
        assertEquals(View.INVISIBLE, room.get().findViewById(R.id.user_panel).getVisibility());
        assertFalse(room.get().isFinishing());
        room.pause().stop().destroy();
    }

    @Test
    public void longPressSharesPlainMessagesButNotAnnouncements() throws Exception {
        Rider rider = new Rider("r" + n);
        rider.say("cta-rail-Red-Howard", "one" + n);
        // The room name is URL-encoded in the path, and the post's reply is parsed for the id the
        // server assigned.
        String path = URLEncoder.encode("cta-rail-Red-Howard", "UTF-8") + "/messages";
        String id = new JSONObject(rider.send("POST", path, "body=two" + n)).getString("id");
        ActivityController<TrainChatRoomActivity> room = room(AppHarness.launch(), "Red Line", "Howard");
        final ListView list = (ListView) room.get().findViewById(R.id.listview);
        waitFor(() -> shows(list).contains("2-for-1 lattes"));

        for (String body : new String[] {"one" + n, "two" + n}) {
            int i = indexOf(list, body);
            // The listener is called with a null view, so only the position decides what is
            // shared.
            list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
            Intent chooser = shadowOf(room.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
            String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            // Each plain message is shared as a link to its id. The second message's link must
            // carry exactly the id the server returned.
            assertTrue(link, link.matches(".*messagebyid\\.php\\?id=\\d+"));
            if (body.startsWith("two")) {
                assertTrue(link, link.endsWith("?id=" + id));
            }
        }
        int card = indexOf(list, "2-for-1 lattes");
        list.getOnItemLongClickListener().onItemLongClick(list, null, card, card);
        // Long-pressing an announcement card starts nothing.
        assertNull(shadowOf(room.get()).getNextStartedActivity());
        room.pause().stop().destroy();
    }

    @Test
    public void failedEnterOrLoadOffersRetryThatLogsInAgain() throws Exception {
        // Sets a name and enters once, so later taps skip the prompt. The room intent stays queued
        // on the destination screen for open() below.
        AppHarness app = AppHarness.launch();
        ActivityController<ChooseRouteDestinationActivity> red = route(routes(app, R.id.btn_trainChat), "Red Line");
        tap((ListView) red.get().findViewById(R.id.listview), "Howard");
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editT_new_screen_name)).setText("me" + n);
        prompt.findViewById(R.id.btn_save_screen_name).performClick();
        waitFor(() -> shadowOf(red.get()).peekNextStartedActivity() != null);
        // The destination screen is paused and stopped, as it would be while the room covers it.
        red.pause().stop();

        // the server can't be reached: loading fails, and Retry's login fails too
        ServerSocket closed = new ServerSocket(0);
        // The port is closed so that nothing listens on it, and every call fails to connect.
        closed.close();
        prefs().edit().putString("hostname", "http://127.0.0.1:" + closed.getLocalPort() + "/").commit();
        ActivityController<TrainChatRoomActivity> room = open(red.get());
        AlertDialog sorry = awaitAlert(null, "There was a problem getting the last messages.");
        // Retry logs in again first, which also fails, so the same message comes back in a new
        // alert.
        sorry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        sorry = awaitAlert(sorry, "There was a problem getting the last messages.");
        sorry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Exit Room
        // Lets the click's queued work run before checking that the room is closing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(room.get().isFinishing());
        room.pause().stop().destroy();
        AppHarness.pointAtServer();
        // The destination screen returns to the foreground, as it would when the room is left.
        red.start().resume();

        // the server refuses (the session is gone): Retry logs in again and enters the room
        expireSession();
        // A destination other than Howard, so the enter call is a new one and the server refuses
        // it for lack of a session.
        tap((ListView) red.get().findViewById(R.id.listview), "95th/Dan Ryan");
        sorry = awaitAlert(sorry, "There was a problem entering the message board.");
        sorry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(red.get()).peekNextStartedActivity() != null);
        // Retry's new login succeeds and the enter is repeated, so the new room becomes current.
        assertEquals("cta-rail-Red-95th/Dan Ryan", app().getCurrentRoomName());

        // and loading the messages, refused, is repeated after the new login
        expireSession();
        // The room loads with the session dropped again, so the Retry path for loading is
        // exercised after a refusal rather than a connection failure.
        room = open(red.get());
        sorry = awaitAlert(sorry, "There was a problem getting the last messages.");
        sorry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final ListView list = (ListView) room.get().findViewById(R.id.listview);
        // The welcome line appears only once the repeated load, made after the new login, has
        // succeeded.
        waitFor(() -> shows(list).contains("Welcome to Red Line toward 95th/Dan Ryan"));
        room.pause().stop().destroy();
    }

    // ---------------------------------------------------------------- helpers

    /** Taps Train or Bus on the chat home page: the route list. */
    private static ChooseRouteListActivity routes(AppHarness app, int button) throws Exception {
        // The chat group's current child is the home page, which holds the Train and Bus buttons.
        HomePageActivity home = child(app.chat);
        home.findViewById(button).performClick();
        return AppHarness.next(home);
    }

    /** Taps the route row showing the text: its destination screen. */
    private static ActivityController<ChooseRouteDestinationActivity> route(ChooseRouteListActivity list, String name) throws Exception {
        // Unlike AppHarness.next, open returns the controller, so callers can pause, stop and
        // destroy the screen as Back would.
        tap((ListView) list.findViewById(R.id.list_view_train_chat), name);
        return open(list);
    }

    /** Route, destination, screen name: the room, its messages loaded. */
    private ActivityController<TrainChatRoomActivity> room(AppHarness app, String route, String destination) throws Exception {
        // Train route names end in "Line", so the name alone picks the button.
        int button = route.endsWith("Line") ? R.id.btn_trainChat : R.id.btn_busChat;
        // Every test starts with no screen name, so the prompt is expected on the first
        // destination tap.
        final ChooseRouteDestinationActivity dest = route(routes(app, button), route).get();
        tap((ListView) dest.findViewById(R.id.listview), destination);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editT_new_screen_name)).setText("me" + n);
        prompt.findViewById(R.id.btn_save_screen_name).performClick();
        waitFor(() -> shadowOf(dest).peekNextStartedActivity() != null);
        final ActivityController<TrainChatRoomActivity> room = open(dest);
        // The room is returned only after its list has an adapter, which is when the first load
        // has been shown.
        waitFor(() -> ((ListView) room.get().findViewById(R.id.listview)).getAdapter() != null);
        return room;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> open(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    private static void tap(ListView list, String text) {
        int i = indexOf(list, text);
        // A row view is built for the click, because rows need not be laid out in a test.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /**
     * Matches the first row whose shown text contains the string, so the suffix n keeps it from
     * hitting an older row.
     */
    private static int indexOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        // The failure lists every row, so a missing text can be seen against what the list
        // actually shows.
        throw new AssertionError(text + " not in\n" + shows(list));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int background(View view) {
        // Compares resource ids, since a drawable built from a resource remembers which one.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The riders the server has in the room, as another rider asks for them. */
    private String users(String room) throws Exception {
        // The query comes from a separate rider, so the app's own session is not touched.
        if (observer == null) {
            observer = new Rider("o" + n);
        }
        return observer.send("GET", URLEncoder.encode(room, "UTF-8") + "/users", "");
    }

    /** Waits for a new "We're Sorry" alert with the message. */
    private static AlertDialog awaitAlert(final AlertDialog old, String message) throws Exception {
        // Passing the previous alert lets a repeated identical alert be told apart from the one
        // already handled.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != old
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "We're Sorry".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("We're Sorry", shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().startsWith(message));
        assertEquals("Retry", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        return alert;
    }

    /** The app's session cookie is dropped, so the server refuses its next call (401). */
    private static void expireSession() {
        // Reaches the static client through reflection and clears its cookie store, so the next
        // call goes without the session cookie.
        Object client = ReflectionHelpers.getStaticField(TCClient.class, "client");
        ((DefaultHttpClient) ReflectionHelpers.getField(client, "httpClient")).getCookieStore().clear();
    }
}
