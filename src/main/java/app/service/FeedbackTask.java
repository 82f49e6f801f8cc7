/*
 * Background task that POSTs a feedback form to the given HTTPS URL, with any X-JSON info sent as
 * a header. It reports the outcome to the page by running feedback_success(true) or
 * feedback_success(false) as a script on the main activity. A 200 reply also passes the response's
 * X-JSON header to applyAuth. Exceptions produce the false result as well, so the page always gets
 * an answer while the activity exists.
 */
package app.service;

import com.peltarel.pschyrembel.DGApplication;
import com.peltarel.pschyrembel.MainActivity;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FeedbackTask extends AsyncTaskRunner {

    @Override
    protected Object doInBackground(Object[] params) {
        return sendFeedback((String[]) params);
    }

    /**
     * Sends feedback.
     *
     * @param params with URL, contact data [name, email, message, subject] and info data [JSON_X]
     * @return null
     */
    protected Void sendFeedback(String... params) {
        OutputStream os = null;
        HttpsURLConnection conn = null;

        try {
            MainActivity activity = DGApplication.getMainActivity();
            if (activity == null) {
                return null;
            }

            URL url = new URL(params[0]);
            String name = params[1];
            String email = params[2];
            String message = params[3];
            String subject = params[4];
            // The list holds six entries, with the URL at index 0 and the header value at index 5.
            String info = params[5];

            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(5000 /* milliseconds */);
            conn.setReadTimeout(30000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            if (info != null) {
                conn.setRequestProperty("X-JSON", info);
            }

            // Build request body
            JSONObject json = new JSONObject();
            json.put("name", name);
            // The comment field is always sent as an empty string.
            json.put("comment", "");
            json.put("email", email);
            json.put("message", message);
            json.put("subject", subject);
            String urlParameters = AppUtils.toUrlEncodedForm(json);

            // Send POST data request
            os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
            writer.write(urlParameters);
            writer.flush();
            writer.close();

            // Starts the query
            String result;
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String json_x = conn.getHeaderField("X-JSON");     // JSON_X
                activity.applyAuth(json_x);
                // applyAuth runs before the script, so auth state is updated before the page is
                // told the send worked.
                result = "feedback_success(true)";
            } else {
                result = "feedback_success(false)";
            }
            activity.runScriptOnTop(result, true);

        } catch (Throwable t) {
            t.printStackTrace();
            // The activity is fetched again here, because the one from the try block is not in
            // scope in this handler.
            MainActivity activity = DGApplication.getMainActivity();
            if (activity != null) activity.runScriptOnTop("feedback_success(false)", true);
        } finally {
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
