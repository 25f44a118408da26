package com.velvetec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/** Another rider: a second user of the server in stubs/, speaking its HTTP API as the app does. */
public class Rider {
    private String cookie;

    public Rider(String name) throws Exception {
        send("POST", "user/login", "uuid=" + UUID.randomUUID() + "&username=" + URLEncoder.encode(name, "UTF-8"));
        send("POST", "user/setusername", "username=" + URLEncoder.encode(name, "UTF-8"));
    }

    /** Enters the room and posts a message there. */
    public void say(String room, String body) throws Exception {
        String path = URLEncoder.encode(room, "UTF-8") + "/";
        send("POST", path + "enter", "");
        send("POST", path + "messages", "body=" + URLEncoder.encode(body, "UTF-8"));
    }

    /** Sends a request with this rider's session and returns the body; a status over 299 throws. */
    public String send(String method, String path, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(AppHarness.server() + path).openConnection();
        http.setRequestMethod(method);
        if (cookie != null) {
            http.setRequestProperty("Cookie", cookie);
        }
        if (method.equals("POST")) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = http.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        if (http.getResponseCode() > 299) {
            throw new IllegalStateException(method + " " + path + ": " + http.getResponseCode());
        }
        if (http.getHeaderField("Set-Cookie") != null) {
            cookie = http.getHeaderField("Set-Cookie").split(";")[0];
        }
        InputStream in = http.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }
}
