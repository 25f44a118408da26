/*
 * Drives the MyTC screens and announcement pages through the launched app and checks what the
 * views show, what the files and preferences hold, and which local broadcasts arrive. Each test
 * starts from AppHarness.launch, or pointAtServer for the persistence test. It walks the UI by
 * clicking list rows and then building the next started activity, because Robolectric records
 * starts instead of running them. arrivalsAt and announcementAt reach a stop through Tracker and
 * All Routes, and mytcRow opens a MyTC row. listen appends broadcast action names to a list that
 * waitFor polls, and its loginUserSuccess handler keeps the reply in lastMessage.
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
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import air.com.velvetec.velvetec.R;

import com.velvetec.api.RouteInfo;
import com.velvetec.beans.ChatRoomObject;
import com.velvetec.main.AppTourActivity;
import com.velvetec.tabs.chat.train.ViewAnnouncementActivity;
import com.velvetec.tabs.mytc.AnnouncementTypeFeedsActivity;
import com.velvetec.tabs.mytc.ListOfOtherTypesActivity;
import com.velvetec.tabs.mytc.MyTCActivity;
import com.velvetec.tabs.mytc.SavedItemsActivity;
import com.velvetec.tabs.tracking.FavoriteRoutesActivity;

import java.io.File;
import java.nio.file.Files;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The MyTC tab and announcements, from the launcher against the server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MyTCJobsTest {

    // An announcement opened from arrival-times cards and from a saved item
    @Test
    public void readAnnouncementFromArrivalCardAndSavedItem() throws Exception {
        AppHarness h = AppHarness.launch();
        ViewAnnouncementActivity deal = announcementAt(h, "Red", "Jackson");
        // assertHeader takes the label, the gradient start color, the gradient end color and then
        // the text color, in the order it checks them.
        assertHeader(deal, "DEAL", 0xFFFFE08A, 0xFFF5B400, 0xFF000000);
        // The first card at Red/Jackson is announcement id 1, and the server serves its page with
        // this heading.
        assertPage(deal, "1", "Loop Coffee Bar");
        // Saving here is what makes the deal show up later under MyTC row 1.
        deal.findViewById(R.id.save_btn).performClick();
        ViewAnnouncementActivity game = announcementAt(h, "Red", "Fullerton");
        assertHeader(game, "GAME DAY", 0xFFB3D9FF, 0xFF3380CC, 0xFFFFFFFF);
        // The expected heading keeps the HTML entity &amp; because assertPage matches the raw page
        // source, not the rendered text.
        assertPage(game, "4", "Game day at Clark &amp; Addison");

        // MyTC row 1 lists saved deals.
        SavedItemsActivity saved = mytcRow(h, 1);
        ListView list = (ListView) saved.findViewById(R.id.listview);
        // rowOf skips adapter items that are not ChatRoomObject, so the index it returns also
        // counts any header rows the list holds.
        int row = rowOf(list, "1");
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ViewAnnouncementActivity again = next(saved);
        assertHeader(again, "DEAL", 0xFFFFE08A, 0xFFF5B400, 0xFF000000);
        assertPage(again, "1", "Loop Coffee Bar");
        // Opened from a saved item, the button reads Unsave because the deal is already stored.
        assertEquals("Unsave", ((Button) again.findViewById(R.id.save_btn)).getText().toString());
    }

    // Save / Unsave stores the item under files/types/<type>/<id> or removes it
    @Test
    public void saveAndUnsaveAnnouncements() throws Exception {
        AppHarness h = AppHarness.launch();
        // Saved items are checked directly on disk, at types/<type>/<id> under the app's files
        // dir.
        File types = new File(app().getFilesDir(), "types");
        ViewAnnouncementActivity deal = announcementAt(h, "Red", "Jackson");
        Button dealBtn = (Button) deal.findViewById(R.id.save_btn);
        assertEquals("Save", dealBtn.getText().toString());
        dealBtn.performClick();
        // The latest dialog is the confirmation, and its text must be exactly this.
        assertEquals("Saved to MyTC", shows(ShadowDialog.getLatestDialog().getWindow().getDecorView()).trim());
        assertEquals("Unsave", dealBtn.getText().toString());
        assertTrue(new File(types, "deal/1").isFile());

        // The first card at Brn/Belmont is an event with id 3, so it is stored apart from the
        // deal.
        ViewAnnouncementActivity music = announcementAt(h, "Brn", "Belmont");
        Button musicBtn = (Button) music.findViewById(R.id.save_btn);
        musicBtn.performClick();
        assertTrue(new File(types, "event/3").isFile());
        // opened again, the saved item reads Unsave
        dealBtn = (Button) announcementAt(h, "Red", "Jackson").findViewById(R.id.save_btn);
        assertEquals("Unsave", dealBtn.getText().toString());
        dealBtn.performClick();
        assertEquals("Removed from MyTC", shows(ShadowDialog.getLatestDialog().getWindow().getDecorView()).trim());
        assertEquals("Save", dealBtn.getText().toString());
        // Removing the only deal removes the deal directory itself, while the event file stays.
        assertFalse(new File(types, "deal").exists());
        assertTrue(new File(types, "event/3").isFile());
        // Moving the main looper's clock on by two seconds lets the confirmation dialog close by
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // MyTC rows 1 and 2, saved deals and events grouped by subtype, or their placeholders
    @Test
    public void savedDealsAndEvents() throws Exception {
        AppHarness h = AppHarness.launch();
        // With nothing saved, row 1 shows only the placeholder text.
        SavedItemsActivity none = mytcRow(h, 1);
        assertTrue(shows(none.getWindow().getDecorView()).contains("You have no saved deals."));

        announcementAt(h, "Red", "Jackson").findViewById(R.id.save_btn).performClick();
        // Route 22 at Clark & Washington gives a second deal, which is listed under Shopping.
        announcementAt(h, "22", "Clark & Washington").findViewById(R.id.save_btn).performClick();
        // A file that is not a saved item is planted as deal id 0 to check that the list leaves it
        // out.
        Files.write(new File(app().getFilesDir(), "types/deal/0").toPath(), "not an item".getBytes("UTF-8"));
        SavedItemsActivity deals = mytcRow(h, 1);
        String text = shows(deals.getWindow().getDecorView());
        // indexOf equal to lastIndexOf means the text occurs at most once; if it is missing, both
        // are -1, so the contains checks below prove it is there.
        assertEquals(text, text.indexOf("2-for-1"), text.lastIndexOf("2-for-1")); // once each, the unreadable file left out
        assertEquals(text, text.indexOf("20% off"), text.lastIndexOf("20% off"));
        assertTrue(text, text.contains("My Deals"));
        // A subtype header row is followed by its items, so the pattern checks the header and that
        // another row comes after it.
        assertTrue(text, text.contains("  - Food & Drink\n  - ") && text.contains("2-for-1 lattes before 10am"));
        assertTrue(text, text.contains("  - Shopping\n  - ") && text.contains("20% off any paperback"));
        assertFalse(text, text.contains("You have no saved"));

        // Row 2 stays empty because only deals were saved.
        SavedItemsActivity events = mytcRow(h, 2);
        text = shows(events.getWindow().getDecorView());
        assertTrue(text, text.contains("My Events") && text.contains("You have no saved events."));
    }

    // MyTC row 3, other saved types (news) opening their items; none: the empty holder
    @Test
    public void otherSavedTypes() throws Exception {
        AppHarness h = AppHarness.launch();
        // With nothing saved beyond deals and events, the screen shows the holder and hides its
        // list.
        ListOfOtherTypesActivity empty = mytcRow(h, 3);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.none_saved_holder).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.listview).getVisibility());

        // Blue/Clark/Lake gives a news item, and the added deal checks that deals stay out of this
        // screen.
        announcementAt(h, "Blue", "Clark/Lake").findViewById(R.id.save_btn).performClick();
        announcementAt(h, "Red", "Jackson").findViewById(R.id.save_btn).performClick();
        ListOfOtherTypesActivity others = mytcRow(h, 3);
        ListView list = (ListView) others.findViewById(R.id.listview);
        assertEquals(View.GONE, others.findViewById(R.id.none_saved_holder).getVisibility());
        // An exact match proves News is the only other type listed.
        assertEquals("Other Saved Content\n  - News\n", shows(others.getWindow().getDecorView()));
        // Tapping the News row opens a SavedItemsActivity that shows that type alone.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        SavedItemsActivity news = next(others);
        String text = shows(news.getWindow().getDecorView());
        assertTrue(text, text.startsWith("News\n") && text.contains("  - Local News\n  - "));
        assertTrue(text, text.contains("Covered bike parking opens at Clark/Lake") && !text.contains("lattes"));
    }

    // MyTC row 6, content feeds toggled; Back sends them, later logins too, and the server uses them
    @Test
    public void contentFeeds() throws Exception {
        // Built before any launch, so the app holds no announcement types yet.
        AnnouncementTypeFeedsActivity early = Robolectric.buildActivity(AnnouncementTypeFeedsActivity.class).setup().get();
        // (?s).*\w.* matches any text that has a word character, across lines, so no match means
        // the list shows nothing readable.
        assertFalse(shows(list(early)).matches("(?s).*\\w.*")); // before the start-up brings the types: none to choose
        early.onBackPressed();
        // Null, not an empty string, marks that no choice was ever sent.
        assertNull(app().getGlobalAnnTypesToSend());                 // and Back sends nothing
        AppHarness h = AppHarness.launch();
        MyTCActivity mytc = child(h.tab("mytc"));
        click(list(mytc), 6);
        AnnouncementTypeFeedsActivity feeds = next(mytc);
        ListView list = list(feeds);
        // Rows run 0 Deals, 1 Food & Drink, 2 Shopping, 3 Events, 4 Concerts, 5 Sports, 6 News, 7
        // Local News, so each type header comes before its subtypes.
        assertEquals("  - Deals\n  - Food & Drink\n  - Shopping\n  - Events\n  - Concerts\n  - Sports\n  - News\n  - Local News\n",
                shows(list));
        click(list, 1);                     // Food & Drink off
        click(list, 4);                     // Concerts off, then on again
        click(list, 4);
        // A subtype that is off hides its checkbox view; row 4 was toggled twice and shows it
        // again.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.list_checkbox_checkbox).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(4, null, list).findViewById(R.id.list_checkbox_checkbox).getVisibility());
        // Each subtype's state is kept as JSON in the preferences under its key, here deal_food.
        assertEquals("off", new JSONObject(prefs().getString("deal_food", "")).getString("showType"));
        // Listening starts before Back so the reply cannot arrive unseen.
        List<String> got = listen("setAnnTypesSuccess", "loginUserSuccess");
        feeds.onBackPressed();
        waitFor(() -> got.contains("setAnnTypesSuccess"));
        // The sent string lists the enabled subtype keys, and event_music, the one turned off and
        // on again, comes after the others.
        assertEquals("deal_retail,event_sports,news_local,event_music", app().getGlobalAnnTypesToSend());

        // the server forgets the choice (this user logs in elsewhere with deal_food only) ...
        Rider other = new Rider("feeds" + System.nanoTime() % 100000);
        // Using the app's own uuid makes this login update the same user on the server.
        other.send("POST", "user/login", "uuid=" + prefs().getString("uuid", "") + "&ann_types=deal_food");
        // ... and the app's next login (the tracker's restore) sends it again
        h.tab("tracker");
        waitFor(() -> got.contains("loginUserSuccess"));
        ViewPager pager = (ViewPager) arrivalsAt(h, "Red", "Jackson").findViewById(R.id.ann_view_pager);
        // No cards at Red/Jackson and one at Brn/Belmont show that the server filters by the app's
        // resent choice, not by the deal_food-only login.
        assertEquals(0, pager.getAdapter().getCount());
        assertEquals(1, ((ViewPager) arrivalsAt(h, "Brn", "Belmont").findViewById(R.id.ann_view_pager)).getAdapter().getCount());

        click(list(mytc), 6);                // every feed off: none is sent, and none comes
        feeds = next(mytc);
        // Rows 2, 4, 5 and 7 (Shopping, Concerts, Sports, Local News) are the subtypes still on,
        // and clicking each one turns it off.
        for (int row : new int[] {2, 4, 5, 7}) {
            click(list(feeds), row);
        }
        feeds.onBackPressed();
        // A first index that differs from the last index means a second setAnnTypesSuccess has
        // arrived.
        waitFor(() -> got.indexOf("setAnnTypesSuccess") != got.lastIndexOf("setAnnTypesSuccess"));
        // With nothing enabled the app sends an empty string, unlike the null seen when nothing
        // was chosen.
        assertEquals("", app().getGlobalAnnTypesToSend());
        assertEquals(0, ((ViewPager) arrivalsAt(h, "Brn", "Belmont").findViewById(R.id.ann_view_pager)).getAdapter().getCount());
    }

    // MyTC row 5, the screen name: Not Set, empty sends nothing, a taken name is refused with Retry
    @Test
    public void screenNameFromMyTC() throws Exception {
        AppHarness h = AppHarness.launch();
        String taken = "Taken" + System.nanoTime() % 100000;
        // Another rider now holds this name, so the app's request for it has to fail.
        new Rider(taken);
        MyTCActivity mytc = child(h.tab("mytc"));
        assertTrue(shows(list(mytc)).contains("  - Set Screen Name|Not Set\n"));
        click(list(mytc), 5);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        EditText field = (EditText) nameDialog.findViewById(R.id.editT_new_screen_name);
        View save = nameDialog.findViewById(R.id.btn_save_screen_name);
        save.performClick();                                  // empty: nothing sent
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog is still the latest one and still showing, so no request was made and no
        // other dialog opened.
        assertTrue(ShadowDialog.getLatestDialog() == nameDialog && nameDialog.isShowing());

        List<String> got = listen("setScreenNameFailure", "reloginSuccess", "setScreenName");
        field.setText(taken);
        save.performClick();
        waitFor(() -> got.contains("setScreenNameFailure"));
        AlertDialog sorry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(sorry.getWindow().getDecorView()).startsWith("We're Sorry\nCouldn't save your screen name."));
        sorry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();    // Retry: relogin, then the same name again
        // The list reaches three entries after Retry: the first failure, reloginSuccess, and a
        // second failure for the same taken name.
        waitFor(() -> got.size() == 3 && ShadowDialog.getLatestDialog() != sorry);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Retry", again.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel leaves row 5 showing Not Set.
        assertTrue(shows(list(mytc)).contains("  - Set Screen Name|Not Set\n"));

        String mine = "Mine" + System.nanoTime() % 100000;
        // The same dialog is reused, with its field changed to a name nobody holds.
        field.setText(mine);
        save.performClick();
        waitFor(() -> got.contains("setScreenName"));
        // On success the dialog closes, the name is stored under userName, and row 5 shows it.
        assertFalse(nameDialog.isShowing());
        assertEquals(mine, prefs().getString("userName", ""));
        assertTrue(shows(list(mytc)).contains("  - Set Screen Name|" + mine + "\n"));
    }

    // MyTC row 8, the app tour, leaving hadTour and the tab host as they are
    @Test
    public void appTourFromMyTC() throws Exception {
        AppHarness h = AppHarness.launch();
        MyTCActivity mytc = child(h.tab("mytc"));
        click(list(mytc), 8);
        AppTourActivity tour = next(mytc);
        ViewPager pages = (ViewPager) tour.findViewById(R.id.splash_view_pager);
        // The tour has four pages, each with a dot; only the dot of the current page takes the
        // highlight color.
        assertEquals(4, pages.getAdapter().getCount());
        int[] dots = { R.id.item0, R.id.item1, R.id.item2, R.id.item3 };
        for (int page = 0; page < 4; page++) {
            pages.setCurrentItem(page);
            for (int i = 0; i < 4; i++) {
                int color = ((ColorDrawable) tour.findViewById(dots[i]).getBackground()).getColor();
                assertEquals(i == page ? 0xFF33B5E5 : 0xFF666666, color);
            }
        }
        tour.findViewById(R.id.exit_btn).performClick();
        // Exit finishes the tour without starting another activity, so the tab host stays on mytc.
        assertTrue(tour.isFinishing());
        assertNull(shadowOf(tour).getNextStartedActivity());
        assertTrue(prefs().getBoolean("hadTour", false));
        assertEquals("mytc", h.tabs.getTabHost().getCurrentTabTag());
    }

    // What writeToFile saved comes back in a new application instance, whose login is accepted
    @Test
    public void stateKeptAcrossNewApplicationInstance() throws Exception {
        // The app is not launched here, so the first activity built below is what starts the
        // restore.
        AppHarness.pointAtServer();
        List<String> restored = listen("loginUserSuccess");
        app().writeToFile();                                     // saved while the first route list is loading
        Robolectric.buildActivity(ListOfOtherTypesActivity.class).setup(); // a new instance restores it
        waitFor(() -> restored.contains("loginUserSuccess"));
        // The route list was still loading when the state was written, so the restored state has
        // none.
        assertNull(app().getAllRoutesResult());
        String rider = "Rider" + System.nanoTime() % 100000;
        // The room gets a post whose body, "kept " plus the name, is later expected first among
        // the recent posts.
        new Rider(rider).say("cta-rail-Red-Howard", "kept " + rider);
        AppHarness h = AppHarness.launch();
        // The wait lets the recent posts arrive, so the save after the name change includes them.
        waitFor(() -> app().getListOfRecentPostObject() != null && !app().getListOfRecentPostObject().isEmpty());
        MyTCActivity mytc = child(h.tab("mytc"));
        click(list(mytc), 5);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        String mine = "Kept" + System.nanoTime() % 100000;
        ((EditText) nameDialog.findViewById(R.id.editT_new_screen_name)).setText(mine);
        List<String> got = listen("setScreenName", "loginUserSuccess");
        nameDialog.findViewById(R.id.btn_save_screen_name).performClick();     // saves, then writeToFile
        waitFor(() -> got.contains("setScreenName"));
        // The routes are captured after the save, to compare with what the restore brings back.
        String routes = app().getAllRoutesResult();

        // a new application instance: nothing in memory, another appId
        prefs().edit().putString("appId", "an earlier instance").commit();
        app().setCurrentUsername(null);
        app().setListOfRecentPostObject(null);
        // These values differ from the saved ones, so equal values afterwards prove they were
        // replaced.
        app().setAllRoutesResult("[]");
        assertTrue(app().getCurrentTrains().isEmpty());
        mytcRow(h, 3);                                           // a screen that checks appId
        assertEquals(mine, app().getCurrentUsername());
        assertEquals(routes, app().getAllRoutesResult());
        // The train list, empty before, and the transit map with route 22 come back after the
        // restore.
        assertTrue(app().getCurrentTrains().size() > 0 && app().getMasterTransitMap().containsKey("22"));
        assertEquals("kept " + rider, app().getListOfRecentPostObject().get(0).getBody());
        // The restore's login sends the restored name and the stored uuid, as lastMessage shows.
        waitFor(() -> got.contains("loginUserSuccess"));
        assertEquals(mine, lastMessage.getString("username"));
        assertEquals(prefs().getString("uuid", ""), lastMessage.getString("uuid"));
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject lastMessage;

    /** Records the given broadcast actions as they arrive (and the last reply of a login). */
    private List<String> listen(String... actions) {
        final List<String> got = new ArrayList<String>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is registered on the app's LocalBroadcastManager before the action under
        // test, so replies cannot be missed.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
                if (intent.getAction().equals("loginUserSuccess")) {
                    try {
                        // A message extra that is not JSON fails the test with an AssertionError
                        // thrown from the receiver.
                        lastMessage = new JSONObject(intent.getStringExtra("message"));
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }, filter);
        return got;
    }

    private static ListView list(Activity screen) {
        // Expects the first child of the content view to be the ListView; the cast fails for any
        // other layout.
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void click(ListView list, int row) {
        // Builds a fresh row view and passes the row as both the position and the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Taps a row of the MyTC screen and builds the screen it opens. */
    private static <T extends Activity> T mytcRow(AppHarness h, int row) throws Exception {
        // Uses the child activity of the MyTC tab and builds whatever it started; the caller's
        // type parameter decides the cast.
        MyTCActivity mytc = child(h.tab("mytc"));
        click(list(mytc), row);
        return next(mytc);
    }

    /** The row of the saved item with this id. */
    private static int rowOf(ListView list, String id) {
        // Scans every adapter item and fails the test if no saved item has the id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChatRoomObject && ((ChatRoomObject) item).getId().equals(id)) {
                return i;
            }
        }
        throw new AssertionError("no saved item " + id);
    }

    /** Tracker, All Routes, the route, the stop: its arrival times screen (the others it passed are paused). */
    private static Activity arrivalsAt(AppHarness h, String routeId, String stop) throws Exception {
        FavoriteRoutesActivity tracker = child(h.tab("tracker"));
        tracker.findViewById(R.id.all_routes_btn).performClick();
        ListView routes = (ListView) tracker.findViewById(R.id.allroutes_listview);
        int row = 0;
        // Steps through the rows until an item's ROUTE_ID matches, so the route has to be in the
        // list.
        while (!routeId.equals(((JSONArray) routes.getAdapter().getItem(row)).getString(RouteInfo.ROUTE_ID))) {
            row++;
        }
        click(routes, row);
        // The route screens are started from the tracker, and started builds each one from its
        // recorded intent.
        ActivityController<Activity> stops = started(tracker, "RouteStopsActivity");
        ListView stopList = (ListView) stops.get().findViewById(R.id.listview);
        int i = 0;
        while (!stop.equals(stopList.getAdapter().getItem(i))) {
            i++;
        }
        click(stopList, i);
        ActivityController<Activity> arrivals = started(tracker, "ArrivalTimesActivity");
        // The stops screen is torn down and the arrivals screen paused, leaving its views ready
        // for the caller to use.
        stops.pause().stop().destroy();
        arrivals.pause();
        return arrivals.get();
    }

    /** The first arrival-times card at the stop, tapped: the announcement screen. */
    private static ViewAnnouncementActivity announcementAt(AppHarness h, String routeId, String stop) throws Exception {
        Activity arrivals = arrivalsAt(h, routeId, stop);
        ViewPager pager = (ViewPager) arrivals.findViewById(R.id.ann_view_pager);
        ((View) pager.getAdapter().instantiateItem((View) pager, 0)).performClick();
        return next(arrivals);
    }

    /** Waits until an activity of that class was started (dropping others), and builds it. */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> started(Activity any, String name) throws Exception {
        // A one-element array lets the lambda hand back the intent it found.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains every recorded start, so the last matching intent wins and all others are
            // dropped.
            for (Intent i; (i = shadowOf(any).getNextStartedActivity()) != null; ) {
                // Matching on "." plus the name means a class whose simple name only ends with the
                // name does not match.
                if (i.getComponent().getClassName().endsWith("." + name)) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        Class<Activity> cls = (Class<Activity>) Class.forName(found[0].getComponent().getClassName());
        // Building with the same intent gives the new screen the extras it was started with.
        return Robolectric.buildActivity(cls, found[0]).setup();
    }

    private static void assertHeader(Activity ann, String text, int start, int end, int textColor) {
        TextView label = (TextView) ann.findViewById(R.id.view_ann_header_text);
        assertEquals(text, label.getText().toString());
        assertEquals(textColor, label.getCurrentTextColor());
        // The header background is a two-color gradient, with the start color at index 0 and the
        // end color at index 1.
        int[] colors = ((GradientDrawable) ann.findViewById(R.id.view_ann_header).getBackground()).getColors();
        assertEquals(start, colors[0]);
        assertEquals(end, colors[1]);
    }

    /** The WebView loaded the announcement's link, and the server serves that page. */
    private static void assertPage(Activity ann, String id, String header) throws Exception {
        String link = shadowOf((WebView) ann.findViewById(R.id.view_ann_webview)).getLastLoadedUrl();
        // The loaded link is the server base followed by ann/ and the id.
        assertEquals(server() + "ann/" + id, link);
        try (Scanner page = new Scanner(new URL(link).openStream(), "UTF-8")) {
            // The \A delimiter makes the whole stream one token, so the page is read in full.
            assertTrue(page.useDelimiter("\\A").next().contains("<h1>" + header + "</h1>"));
        }
    }
}
