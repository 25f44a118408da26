package com.velvetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import air.com.velvetec.velvetec.R;

import com.velvetec.application.VelveTecApplication;
import com.velvetec.main.SplashPageActivity;
import com.velvetec.tabs.Tabactivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app as a user would: the server in stubs/, the launcher, the tab host and its groups. */
public final class AppHarness {
    private static String hostname;
    public Tabactivity tabs;
    public ActivityGroup chat, tracker, mytc;

    /** The server given with -Dhostname, else the one in stubs/server, started once per test JVM. */
    public static synchronized String server() throws Exception {
        if (hostname == null && System.getProperty("hostname") != null) {
            hostname = System.getProperty("hostname");
        }
        if (hostname == null) {
            final Process server = new ProcessBuilder("python3", "stubs/server/server.py", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            String line = out.readLine();
            hostname = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1) + "/";
            new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } }).start();
        }
        return hostname;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
    }

    public static VelveTecApplication app() {
        return (VelveTecApplication) RuntimeEnvironment.getApplication();
    }

    /** Points the app at the server, through the "hostname" preference of "DeviceInfo". */
    public static void pointAtServer() throws Exception {
        prefs().edit().putString("hostname", server()).commit();
    }

    /** Lets the main looper run until the condition holds (HTTP replies arrive on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The activity the given one started last, built and resumed as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The launcher on a first run: splash, tour, Exit, then the tab host with the chat tab loaded. */
    public static AppHarness launch() throws Exception {
        pointAtServer();
        SplashPageActivity splash = Robolectric.buildActivity(SplashPageActivity.class).setup().get();
        final View exit = splash.findViewById(R.id.exit_btn);
        waitFor(() -> exit.getVisibility() == View.VISIBLE);
        exit.performClick();
        AppHarness harness = new AppHarness();
        harness.tabs = next(splash);
        harness.chat = harness.group("chat");
        waitFor(() -> app().getCurrentTrains() != null && app().getIsInitialized());
        return harness;
    }

    /** Opens a tab: the tab host starts its group, which starts its root screen. */
    public ActivityGroup tab(String tag) throws Exception {
        if (tag.equals("tracker")) {
            return tracker == null ? tracker = group(tag) : tracker;
        }
        return mytc == null ? mytc = group(tag) : mytc;
    }

    private ActivityGroup group(String tag) throws Exception {
        TabHost host = tabs.getTabHost();
        host.setCurrentTabByTag(tag);
        Intent intent = shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
        @SuppressWarnings("unchecked")
        Class<? extends ActivityGroup> cls = (Class<? extends ActivityGroup>) Class.forName(intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<? extends ActivityGroup> group = Robolectric.buildActivity(cls, intent);
        shadowOf(group.get()).setParent(tabs);
        return group.setup().get();
    }

    /** The root screen a tab group shows. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T child(ActivityGroup group) {
        return (T) group.getLocalActivityManager().getCurrentActivity();
    }

    /** What a screen shows: the visible texts, and the rows of its lists. */
    public static String shows(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                text.append("  - ");
                int start = text.length();
                collect(list.getAdapter().getView(i, null, (ViewGroup) list), text);
                text.replace(start, text.length(), text.substring(start).trim().replace('\n', '|')).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
