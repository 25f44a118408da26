/*
 * Wraps each server endpoint in a method that sends an HTTP GET or POST through TCClient to the
 * stored hostname, then turns the outcome into an in-process broadcast instead of returning a
 * value. The constructor loads the hostname from the "DeviceInfo" preferences and writes it back,
 * and every request method reads the hostname field when it is called. Each handler maps onSuccess
 * to an action whose "message" extra holds the response string, and maps server and client
 * failures to their own actions. In every method except getMessagesSince, I/O and auth failures
 * share one action. A caller sees a result only through a LocalBroadcastManager receiver
 * registered for the exact action string, and the two Auto methods send no failure broadcast from
 * this code.
 */
package com.velvetec.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velvetec.application.VelveTecApplication;
import com.velvetec.http.RequestParams;
import com.velvetec.http.TCHttpResponseHandler;

import java.net.URLEncoder;

/**
 * Initializes the API of VelveTec by getting the hostname from shared preferences.
 * Each call reports its result as a local broadcast.
 */
public class API
{
    /**
     * Base address passed to every TCClient call. Because each method reads this field at call
     * time, reassigning it redirects all later requests from this instance, but the new value is
     * not written to preferences.
     */
    public String hostname;
    /**
     * Editor for the "DeviceInfo" preferences, created in the constructor and used there only to
     * write the hostname back.
     */
    public SharedPreferences.Editor sharedPrfEditor;
    /**
     *
     * @param urlString - the string to encode for use in a URL
     * @return the URL-encoded string
     */
    public String encodeString(String urlString)
    {
        // The one-argument URLEncoder.encode applies form encoding with the platform default
        // charset. Spaces become '+', letters, digits and the characters . - * _ stay as they are,
        // and everything else is percent-escaped. For example, "Main St/5th" becomes
        // "Main+St%2F5th". Every room, route and stop name below goes through this method before
        // it is put into a path or query.
        String encodedString = URLEncoder.encode(urlString);
        return encodedString;
    }

    /**
     * API constructor
     * @param myApp Instance of the Application context
     */
    public API(VelveTecApplication myApp)
    {
        // The file name "DeviceInfo" must match the one read in
        // reloginWithSelector, or stored identity and hostname are not found.
        SharedPreferences prfs = myApp.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        //Use the stored hostname if there is one, otherwise the default
        hostname = prfs.getString("hostname", "https://api.service.example/");
        // Writing the resolved value back means the "hostname" key always holds a value after the
        // first construction, even when the default was used. commit() writes synchronously, so
        // the value is stored before the constructor returns.
        sharedPrfEditor = prfs.edit();
        sharedPrfEditor.putString("hostname", hostname);
        sharedPrfEditor.commit();
        System.out.println(prfs.toString());
    }

    /**
     * Logs in again using stored identity and device details, and sends "user/login" the same
     * request fields on every call. The caller's selectorName is put on every outcome broadcast,
     * so a receiver can match the reply to the name it passed in.
     */
    public void reloginWithSelector(final VelveTecApplication myApp, RequestParams params, final String selectorName)
    {
        SharedPreferences prfs = myApp.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        // A fresh RequestParams is built from preferences and the application object here; the
        // params argument is not read anywhere in this method.
        RequestParams tempParams = new RequestParams();
        // The key read from preferences is "userName", but the request field is "username". Both
        // spellings must be kept as they are, or the stored name is not found or not recognised.
        // When the key is missing, a fixed literal is sent instead.
        if (prfs.contains("userName")) {
            tempParams.put("username", prfs.getString("userName", ""));
        }
        else {
            //placeholder value when no username is stored
            tempParams.put("username", "TempUsername");
        }

        // contains() is checked before getString, so the "" default is never sent when the key
        // exists. When no uuid is stored, the application's current UUID is used, and it is not
        // written back to preferences here.
        if (prfs.contains("uuid")) {
            tempParams.put("uuid", prfs.getString("uuid", ""));
        }
        else {
            tempParams.put("uuid", myApp.getCurrentUUID());
        }
        // Platform, version, announcement types and phone network codes come from the application
        // object at call time, so each relogin reports the current values.
        tempParams.put("app_platform", "Android");
        tempParams.put("app_version", myApp.getAppVersionNumber());
        tempParams.put("ann_types", myApp.getGlobalAnnTypesToSend());
        tempParams.put("phone_mcc", myApp.getPhoneMcc());
        tempParams.put("phone_mnc", myApp.getPhoneMnc());
        tempParams.put("phone_type", myApp.getPhoneType());

        // Uses the same endpoint as loginUser but broadcasts different action names, so receivers
        // listening for loginUser actions never see relogin results, and the reverse also holds.
        TCClient.post(hostname, "user/login", tempParams, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String reloginString) {
            // Only the success broadcast carries the response body. The failure broadcasts carry
            // only selectorName.
            Intent intent = new Intent("reloginSuccess");
            intent.putExtra("message", reloginString);
            intent.putExtra("selectorName", selectorName);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onIOFailure(int statusCode, Throwable e, String responseString)
          {
            Intent intent = new Intent("reloginFailure");
            intent.putExtra("selectorName", selectorName);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable e, String responseString)
          {
            Intent intent = new Intent("reloginServerFailure");
            intent.putExtra("selectorName", selectorName);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable e, String responseString)
          {
            Intent intent = new Intent("reloginClientFailure");
            intent.putExtra("selectorName", selectorName);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          // Auth failure reuses the "reloginFailure" action sent on I/O failure, so a receiver
          // cannot tell the two apart from the action alone.
          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("reloginFailure");
            intent.putExtra("selectorName", selectorName);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });
    }

    /**
     * Fetches the service's base resource and broadcasts the body as "getAPISuccess".
     */
    public void getAPI()
    {
        // An empty path with null params requests the hostname itself, with nothing appended.
        TCClient.get(hostname, "",  null, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String responseString)
          {
            Intent intent = new Intent("getAPISuccess");
            intent.putExtra("message", responseString);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getAPIFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getAPIServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getAPIClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            // Auth failure reuses "getAPIFailure", the same action as I/O failure.
            Intent intent = new Intent("getAPIFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });
    }

    /**
     * Posts caller-built params to "user/login" unchanged. Unlike reloginWithSelector, no stored
     * identity or device fields are added here.
     */
    public void loginUser(RequestParams params)
    {
        TCClient.post(hostname, "user/login",  params, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String loginString) {
            Intent intent = new Intent("loginUserSuccess");
            intent.putExtra("message", loginString);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onIOFailure(int statusCode, Throwable e, String responseString)
          {
            Intent intent = new Intent("loginUserFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable e, String responseString)
          {
            Intent intent = new Intent("loginUserServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable e, String responseString)
          {
            Intent intent = new Intent("loginUserClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            // Auth failure shares "loginUserFailure" with I/O failure, so a receiver must treat
            // both as one outcome.
            Intent intent = new Intent("loginUserFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });

    }

    /**
     * Queries "transit/routealerts" with the caller's params and broadcasts the resulting string
     * as "routeAlertsSuccess".
     */
    public void routeAlerts(RequestParams routeParams)
    {
        TCClient.get(hostname, "transit/routealerts", routeParams ,new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String routeAlertsArrayString)
          {
            Intent intent = new Intent("routeAlertsSuccess");
            intent.putExtra("message", routeAlertsArrayString);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);

          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("routeAlertsFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("routeAlertsServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("routeAlertsClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("routeAlertsFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });

    }

    /**
     * Fetches the complete route list with no params and broadcasts it as "allRoutesSuccess".
     */
    public void allRoutes()
    {
        TCClient.get(hostname, "transit/allroutes", null, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String allRoutesArrayString)
          {
            Intent intent = new Intent("allRoutesSuccess");
            intent.putExtra("message", allRoutesArrayString);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);

          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("allRoutesFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
            // Only the I/O and auth handlers write a verbose log line under the tag "API", and
            // both send the same "allRoutesFailure" action. The log text is the only way to tell
            // which of the two callbacks ran.
            Log.v("API", "allRoutes onIOFailure");
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("allRoutesServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("allRoutesClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("allRoutesFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
            Log.v("API", "allRoutes onAuthFailure");
          }
        });

    }

    /**
     * Fetches the fixed "recentactivity/last-50" path with no params. The count is part of the
     * path string, so changing it means editing this literal.
     */
    public void recentActivity()
    {
        TCClient.get(hostname, "recentactivity/last-50", null, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String recentActivityArrayString)
          {
            Intent intent = new Intent("recentActivitySuccess");
            intent.putExtra("message", recentActivityArrayString);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);

          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("recentActivityFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("recentActivityServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("recentActivityClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("recentActivityFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });

    }

    /**
     * Fetches "announcementtypes". Its action names use the shortened prefix "getNewAnnTypes", not
     * the method name, and receivers must match that prefix.
     */
    public void getNewAnnouncementTypes()
    {
        TCClient.get(hostname, "announcementtypes", null, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String annTypesObjectString)
          {
            Intent intent = new Intent("getNewAnnTypesSuccess");
            intent.putExtra("message", annTypesObjectString);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getNewAnnTypesFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getNewAnnTypesServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getNewAnnTypesClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getNewAnnTypesFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

        });

    }

    /**
     * Posts the caller's params to "user/setann" and broadcasts the response as
     * "setAnnTypesSuccess".
     */
    public void setAnnTypes(RequestParams params)
    {
        TCClient.post(hostname, "user/setann", params, new TCHttpResponseHandler() {
          @Override
          public void onSuccess(String setAnnTypesObjectString) {
            Intent intent = new Intent("setAnnTypesSuccess");
            intent.putExtra("message", setAnnTypesObjectString);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content) {
            Intent intent = new Intent("setAnnTypesFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content) {
            Intent intent = new Intent("setAnnTypesServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content) {
            Intent intent = new Intent("setAnnTypesClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content) {
            Intent intent = new Intent("setAnnTypesFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });

    }

    /**
     * Posts the caller's params to "user/setusername". Failures follow the usual naming, but
     * success does not.
     */
    public void setScreenName(RequestParams screenNameParams)
    {
        TCClient.post(hostname, "user/setusername", screenNameParams, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String setScreenNameString)
          {
            // The success action is plain "setScreenName", with no "Success" suffix, and receivers
            // must register for exactly this string.
            Intent intent = new Intent("setScreenName");
            intent.putExtra("message", setScreenNameString);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("setScreenNameFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("setScreenNameServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("setScreenNameClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("setScreenNameFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });

    }

    /**
     * The encoded room name forms the first path segment, so "Room 1" posts to "Room+1/enter"
     * relative to the hostname. No body params are sent.
     */
    public void enterRoom(String roomNameString)
    {
        // Sending the raw name could put a '/' into the path and split it into extra segments.
        // encodeString turns it into %2F first.
        TCClient.post(hostname, encodeString(roomNameString) + "/enter", null, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String enteredRoomString)
          {
            Intent intent = new Intent("enteredRoom");
            intent.putExtra("message", enteredRoomString);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("enteredRoomFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("enteredRoomServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("enteredRoomClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("enteredRoomFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });

    }

    /**
     * Sends exactly the same request as enterRoom. Only the broadcast action names differ
     * ("reenteredRoom..." versus "enteredRoom..."), so a receiver can treat re-entry separately
     * from the first entry.
     */
    public void reenterRoom(String roomNameString)
    {
        TCClient.post(hostname, encodeString(roomNameString) + "/enter", null, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String reenteredRoomString)
          {
            Intent intent = new Intent("reenteredRoomSuccess");
            intent.putExtra("message", reenteredRoomString);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("reenteredRoomFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("reenteredRoomServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("reenteredRoomClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("reenteredRoomFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });

    }

    /**
     * Lists a room's users via "<encoded room>/users". For example, "Lobby A" requests
     * "Lobby+A/users".
     */
    public void getUsers(String roomNameString)
    {
        TCClient.get(hostname, encodeString(roomNameString) + "/users", null, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String usersString)
          {
            Intent intent = new Intent("getUsersSuccess");
            intent.putExtra("message", usersString);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getUsersFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getUsersServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getUsersClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getUsersFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });

    }

    /**
     * Fetches "<encoded room>/messages/last-50". The count is fixed in the path, as in
     * recentActivity.
     */
    public void getLastMessages(String roomNameString)
    {
        TCClient.get(hostname, encodeString(roomNameString) + "/messages/last-50", null, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String lastMessagesString)
          {
            Intent intent = new Intent("getLastMessagesSuccess");
            // Calling toString() on a String returns the same string, so the extra holds the
            // response exactly as received.
            intent.putExtra("message", lastMessagesString.toString());
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getLastMessagesFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getLastMessagesServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getLastMessagesClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getLastMessagesFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });

    }

    /**
     * Fetches messages after a given ID. Only the room name is encoded; lastMessageID is appended
     * as given. For example, room "lobby" and ID "120" produce "lobby/messages/since-120".
     */
    public void getMessagesSince(String roomNameString, String lastMessageID)
    {
        TCClient.get(hostname, encodeString(roomNameString) +  "/messages/since-" + lastMessageID, null, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String messagesSinceString)
          {
            Intent intent = new Intent("getMessagesSinceSuccess");
            intent.putExtra("message", messagesSinceString.toString());
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            // This is the only method whose I/O failure has its own action,
            // "getMessagesSinceIOFailure". Its "message" extra repeats the action name, so a
            // receiver can read the failure kind from the extra as well.
            Intent intent = new Intent("getMessagesSinceIOFailure");
            intent.putExtra("message", "getMessagesSinceIOFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getMessagesSinceServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("getMessagesSinceClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            // Auth failure uses "getMessagesSinceFailure", which is different from the I/O action
            // above, and also puts the action name in "message".
            Intent intent = new Intent("getMessagesSinceFailure");
            intent.putExtra("message", "getMessagesSinceFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });

    }

    /**
     * Posts the caller's body params to "<encoded room>/messages". For example, "Lobby A" posts to
     * "Lobby+A/messages".
     */
    public void sendMessage(String roomNameString, RequestParams bodyParams)
    {
        TCClient.post(hostname, encodeString(roomNameString) + "/messages", bodyParams, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String sendMessageString)
          {
            Intent intent = new Intent("sendMessageSuccess");
            intent.putExtra("message", sendMessageString);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("sendMessageFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("sendMessageServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("sendMessageClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("sendMessageFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });

    }

    /**
     * Posts heartbeat params to "<encoded room>/heartbeat". Every call sends one request; this
     * class does not repeat or schedule it.
     */
    public void sendHeartbeat(String roomNameString, RequestParams heartbeatParams)
    {
        TCClient.post(hostname, encodeString(roomNameString) + "/heartbeat", heartbeatParams, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String sendHeartbeatString)
          {
            Intent intent = new Intent("sendHeartbeatSuccess");
            intent.putExtra("message", sendHeartbeatString);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("sendHeartbeatFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("sendHeartbeatServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("sendHeartbeatClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("sendHeartbeatFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });

    }

    /**
     * Posts with no body to "<encoded room>/exit", using the same encoding as enterRoom, so a name
     * reaches the same encoded segment for entering and leaving.
     */
    public void exitRoom(String roomNameString)
    {
        TCClient.post(hostname, encodeString(roomNameString) + "/exit", null, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String exitRoomString)
          {
            Intent intent = new Intent("exitRoomSuccess");
            intent.putExtra("message", exitRoomString);
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("exitRoomFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("exitRoomServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("exitRoomClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("exitRoomFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });

    }

    /**
     * Queries "transit/closeststops" and passes the caller's params to TCClient.get unchanged. The
     * success action is "nearbyStopsSuccess", not the method name.
     */
    public void getNearbyStops(RequestParams nearbyStopsParams)
    {
        TCClient.get(hostname, "transit/closeststops", nearbyStopsParams, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String nearbyStopsString)
          {
            Intent intent = new Intent("nearbyStopsSuccess");
            intent.putExtra("message", nearbyStopsString.toString());
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("nearbyStopsFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("nearbyStopsServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("nearbyStopsClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("nearbyStopsFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });
    }

    /**
     * Here the query string is built into the path instead of being passed as RequestParams. For
     * example, "Route 9" gives "transit/routestops?route_name=Route+9".
     */
    public void getRouteStops(String routeNameString)
    {
        // Encoding keeps characters such as '&' and '=' inside the value. For example, "A&B"
        // becomes "A%26B" and does not start a second query parameter.
        TCClient.get(hostname, "transit/routestops?route_name=" + encodeString(routeNameString),  null, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String routeStopsString)
          {
            Intent intent = new Intent("routeStopsSuccess");
            intent.putExtra("message", routeStopsString.toString());
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);

          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("routeStopsFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("routeStopsServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("routeStopsClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("routeStopsFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });

    }

    /**
     * Requests arrivals for one stop, with the name encoded into the query. For example, "Elm &
     * 3rd" gives "transit/arrivals?stop_name=Elm+%26+3rd".
     */
    public void getArrivalTimes(String stopNameString)
    {
        TCClient.get(hostname, "transit/arrivals?stop_name=" + encodeString(stopNameString).trim(), null, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String arrivalTimesString)
          {
            Intent intent = new Intent("arrivalTimesSuccess");
            intent.putExtra("message", arrivalTimesString.toString());
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);

          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("arrivalTimesFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("arrivalTimesServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("arrivalTimesClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("arrivalTimesFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });
    }

    /**
     * Sends the same request as getArrivalTimes, but only onSuccess is overridden and its action
     * is "arrivalTimesAutoSuccess". A failed request therefore sends no broadcast from this code,
     * and receivers must not wait for one.
     */
    public void getArrivalTimesAuto(String stopNameString)
    {
        TCClient.get(hostname, "transit/arrivals?stop_name=" + encodeString(stopNameString).trim(), null, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String arrivalTimesString)
          {
            Intent intent = new Intent("arrivalTimesAutoSuccess");
            intent.putExtra("message", arrivalTimesString.toString());
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);

          }

        });
    }

    //An arrivalsann call that forces an update
    public void arrivalsAnnCall(String stopNameString)
    {
        // Unlike the other arrival calls, this one sends the stop name through RequestParams
        // instead of building it into the path. The value stored is the already-encoded name.
        RequestParams tempParams = new RequestParams();
        tempParams.put("stop_name", encodeString(stopNameString));
        // force_update is sent as the string "true". arrivalsAnnCallAuto leaves this field out.
        tempParams.put("force_update", "true");
        TCClient.get(hostname, "transit/arrivalsann", tempParams, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String arrivalTimesString)
          {
            // Success is broadcast as "arrivalsAnnSuccess". The failure actions follow the usual
            // pattern, with auth and I/O sharing "arrivalsAnnFailure".
            Intent intent = new Intent("arrivalsAnnSuccess");
            intent.putExtra("message", arrivalTimesString.toString());
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);

          }

          @Override
          public void onIOFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("arrivalsAnnFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onServerFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("arrivalsAnnServerFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onClientFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("arrivalsAnnClientFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }

          @Override
          public void onAuthFailure(int statusCode, Throwable error, String content)
          {
            Intent intent = new Intent("arrivalsAnnFailure");
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);
          }
        });
    }

    //An arrivalsann call that only reports success
    public void arrivalsAnnCallAuto(String stopNameString)
    {
        // Builds the stop name into the query string of "transit/arrivalsann" and sends no
        // force_update field. Only onSuccess is overridden, so only "arrivalsAnnAutoSuccess" is
        // ever broadcast from this code.
        TCClient.get(hostname, "transit/arrivalsann?stop_name=" + encodeString(stopNameString).trim(), null, new TCHttpResponseHandler()
        {
          @Override
          public void onSuccess(String arrivalTimesString)
          {
            Intent intent = new Intent("arrivalsAnnAutoSuccess");
            intent.putExtra("message", arrivalTimesString.toString());
            LocalBroadcastManager.getInstance(VelveTecApplication.getAppContext()).sendBroadcast(intent);

          }

        });
    }


}
