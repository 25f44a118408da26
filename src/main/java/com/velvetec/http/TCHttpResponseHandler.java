package com.velvetec.http;

import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Splits failures by status code into four callbacks. By default each only forwards to onFailure
 * and drops the code, so override them to tell the cases apart.
 */
public class TCHttpResponseHandler extends AsyncHttpResponseHandler {

    /**
     * Fired for 4xx responses other than 401.
     * @param statusCode the status code of the response
     */
    public void onClientFailure(int statusCode, Throwable t, String responseString) {
        onFailure(t, responseString);
    }

    protected void sendFailureMessage(int responseCode, Throwable throwable, String responseBody) {
        // The payload order of code, throwable and body must match the casts in handleMessage's
        // FAILURE_MESSAGE case.
        sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { Integer.valueOf(responseCode), throwable, responseBody }));
    }

    /**
     * Posts a failure message with status code 0.
     *
     * @param throwable throwable returned when processing request
     * @param responseBody response string (if available)
     */
    protected void sendFailureMessage(Throwable throwable, String responseBody) {
        sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { Integer.valueOf(0), throwable, responseBody }));
    }

    /**
     * Dispatches a failure to the callback matching the status code.
     *
     * @param responseCode http status code, 0 for I/O errors
     * @param responseBody response string
     */
    protected void handleFailureMessage(int responseCode, Throwable throwable, String responseBody) {
        // The 401 check has to come before the 4xx range test, or 401 would reach onClientFailure.
        if(responseCode == 0) {
            onIOFailure(responseCode, throwable, responseBody);
        } else if (responseCode == 401) {
            onAuthFailure(responseCode, throwable, responseBody);
        } else if (responseCode >= 400 && responseCode < 500) {
            onClientFailure(responseCode, throwable, responseBody);
        } else {
            onServerFailure(responseCode, throwable, responseBody);
        }
    }

	/**
     * Fired when the request failed with status code 0.
     *
     * @param statusCode the status code of the response
     * @param tr throwable returned when processing request
     */
    public void onIOFailure(int statusCode, Throwable tr, String message) {
        onFailure(tr, message);
    }

    /**
     * Fired for 401 responses.
     * @param statusCode the status code of the response
     */
    public void onAuthFailure(int statusCode, Throwable t, String responseString) {
        onFailure(t, responseString);
    }
    
    /**
     * Fired for all remaining failure status codes.
     * @param statusCode the status code of the response
     */
    public void onServerFailure(int statusCode, Throwable t, String responseString) {
        onFailure(t, responseString); 
    }

    protected void handleMessage(Message msg) {
        // Other values of what are ignored.
        switch(msg.what) {
            case SUCCESS_MESSAGE:
            	// A NullPointerException from success handling is printed and swallowed; the
            	// failure branch has no such guard.
            	try {
                Object[] response = (Object[]) msg.obj;
                handleSuccessMessage(((Integer) response[0]).intValue(), (String) response[1]);
            	} catch (NullPointerException e) {
            		e.printStackTrace();
            	}
                break;
            case FAILURE_MESSAGE:
                Object[] response = (Object[]) msg.obj;
                handleFailureMessage(((Integer) response[0]).intValue(), (Throwable) response[1], (String) response[2]);
                break;
            case START_MESSAGE:
                this.onStart();
                break;
            case FINISH_MESSAGE:
                this.onFinish();
                break;
        }
    }
    
    void sendResponseMessage(HttpResponse response) {
        StatusLine status = response.getStatusLine();
        String responseBody = null;
        try {
            HttpEntity entity = response.getEntity();
            if(entity != null) {
                // BufferedHttpEntity reads the whole body into memory; UTF-8 applies only when the
                // response declares no charset.
                responseBody = EntityUtils.toString(new BufferedHttpEntity(entity), "UTF-8");
            }
        } catch(IOException e) {
            // A body that can't be read is an I/O failure only: no status message follows.
            sendFailureMessage(0, e, null);
            return;
        }

        // Redirects count as failures too and, not being 4xx, reach onServerFailure.
        if(status.getStatusCode() >= 300) {
            sendFailureMessage(status.getStatusCode(), new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), responseBody);
        } else {
            sendSuccessMessage(status.getStatusCode(), responseBody);
        }
    }
}
