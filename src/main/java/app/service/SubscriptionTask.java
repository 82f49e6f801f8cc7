/*
 * Sends a subscription receipt to the API as one URL-encoded POST and, on an HTTP 200 answer,
 * passes the response's X-JSON header to the running MainActivity's applyAuth. doInBackground only
 * casts its parameters and delegates to sendReceipt, which gives up without a request when
 * DGApplication holds no MainActivity. Every failure is printed and swallowed, so the caller
 * always gets null and learns of success only through the session update.
 */
package app.service;

import com.peltarel.pschyrembel.DGApplication;
import com.peltarel.pschyrembel.MainActivity;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Posts the subscription receipt to the API; a 200 answer's X-JSON header updates the session.
 */
public class SubscriptionTask extends AsyncTaskRunner {

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast needs the task to be executed with a String array; any other array type throws
        // ClassCastException here, outside the catch in sendReceipt.
        return sendReceipt((String[]) params);
    }

    /**
     * @param params URL, token, valid-until date, client version, device name, device id,
     *               Base64 receipt, X-JSON (may be null)
     * @return null
     */
    protected Void sendReceipt(String... params) {
        OutputStream os = null;
        HttpsURLConnection conn = null;

        try {
            MainActivity activity = DGApplication.getMainActivity();
            // Checked before the connection is opened, so without an activity nothing is sent; the
            // same activity is needed at the end to apply the returned session.
            if (activity == null) {
                return null;
            }

            URL url = new URL(params[0]);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(5000 /* milliseconds */);
            conn.setReadTimeout(30000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Index 7 is optional: null leaves the header out instead of sending it empty.
            if (params[7] != null) {
                conn.setRequestProperty("X-JSON", params[7]);
            }

            // The fields are collected in a JSONObject and then written as a form by
            // AppUtils.toUrlEncodedForm, matching the declared Content-Type.
            JSONObject json = new JSONObject();
            json.put("token", params[1]);
            json.put("validUntil", params[2]);
            json.put("clientVersion", params[3]);
            json.put("deviceName", params[4]);
            json.put("deviceId", params[5]);
            json.put("receipt", params[6]);

            os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
            writer.write(AppUtils.toUrlEncodedForm(json));
            writer.flush();
            writer.close();

            // Reading the response code waits for the server's answer; any status other than 200
            // leaves the session as it was.
            if (conn.getResponseCode() == 200) {
                activity.applyAuth(conn.getHeaderField("X-JSON"));
            }

        } catch (Throwable t) {
            // Catching Throwable keeps network, JSON and runtime errors inside the task; they are
            // only printed.
            t.printStackTrace();
        } finally {
            // The stream and the connection are released whether the request worked or not.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignore) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }
}
