/*
 * Drives the app's API calls one at a time against the stub server and against hostnames made to
 * fail. Each call is checked by the local broadcast it sends. One receiver records every action of
 * interest into got, and await lets the main looper run until a given action shows up. The order
 * matters: the calls before the relogin run with no session, and the screen-name call relies on
 * the cookie that the relogin set. The final part checks that a reply cut off after a 200 status
 * yields one failure broadcast and nothing else.
 */
package com.velvetec;

import static com.velvetec.AppHarness.app;
import static com.velvetec.AppHarness.pointAtServer;
import static com.velvetec.AppHarness.prefs;
import static com.velvetec.AppHarness.server;
import static com.velvetec.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.velvetec.http.RequestParams;
import com.velvetec.network.API;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** API calls through the app's http classes against the server in stubs/, as the screens receive them. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * Shared by the receiver and await. Cleared before the last case so that its exact contents
     * can be compared.
     */
    private final List<String> got = new ArrayList<String>();

    private String await(String action) throws Exception {
        // Returns as soon as the action has been recorded at least once, so a repeated action is
        // not waited for again.
        waitFor(() -> got.contains(action));
        return action;
    }

    @Test
    public void eachStatusReachesItsOwnBroadcastAndTheLoginCookieIdentifiesLaterCalls() throws Exception {
        pointAtServer();
        IntentFilter filter = new IntentFilter();
        // getAPISuccess is listed so that a success wrongly sent for a broken reply would be
        // recorded and fail the final comparison.
        for (String action : new String[] {"allRoutesFailure", "reloginSuccess", "setScreenName",
                "nearbyStopsServerFailure", "getAPIClientFailure", "getAPIFailure", "getUsersFailure", "getAPISuccess"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, filter);

        new API(app()).allRoutes(); // 401: no session yet
        await("allRoutesFailure");
        new API(app()).getUsers("cta-rail-Red-Howard"); // 401 too
        await("getUsersFailure");

        new API(app()).reloginWithSelector(app(), null, "test");
        await("reloginSuccess");
        RequestParams name = new RequestParams();
        // The nanoTime suffix keeps the name apart from names set by earlier runs against the same
        // server, for example "cookie48213".
        name.put("username", "cookie" + System.nanoTime() % 100000);
        new API(app()).setScreenName(name); // accepted only for the session the login cookie names
        await("setScreenName");

        RequestParams where = new RequestParams();
        where.put("latitude", "north");
        where.put("longitude", "-87.6");
        // A latitude that is not a number is the input for which a server error is expected,
        // giving the separate server-failure broadcast.
        new API(app()).getNearbyStops(where); // 5xx
        await("nearbyStopsServerFailure");

        // Appending a path the stub does not serve turns getAPI's request into a 404, which is
        // reported apart from connection failures.
        prefs().edit().putString("hostname", server() + "missing/").commit();
        new API(app()).getAPI(); // 404
        await("getAPIClientFailure");

        // Binding port 0 gets a free port and closing it leaves nothing listening there, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        prefs().edit().putString("hostname", "http://127.0.0.1:" + closed.getLocalPort() + "/").commit();
        new API(app()).getAPI(); // no connection
        await("getAPIFailure");
        // Seven calls and seven distinct actions, so every call sent exactly one broadcast.
        assertEquals(7, got.size());

        // a 200 whose body breaks off is an I/O failure only
        got.clear();
        // A one-shot server whose reply promises 100 bytes but sends only ten before the socket
        // closes.
        final ServerSocket cut = new ServerSocket(0);
        new Thread(() -> {
            try (Socket socket = cut.accept()) {
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"status\"".getBytes("UTF-8"));
            } catch (IOException ignored) {
            }
        }).start();
        prefs().edit().putString("hostname", "http://127.0.0.1:" + cut.getLocalPort() + "/").commit();
        new API(app()).getAPI();
        await("getAPIFailure");
        // Gives a late second broadcast time to arrive, for example a parse failure or a success,
        // before the exact comparison.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[getAPIFailure]", got.toString());
        // The accept thread has already finished with its socket, so closing the listener only
        // frees the port.
        cut.close();
    }
}
