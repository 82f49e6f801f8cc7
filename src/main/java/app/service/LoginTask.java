/*
 * Sends a login or registration form on AsyncTaskRunner's background thread and passes the outcome
 * to the main activity through applyAuthResult. The request type comes from the URL suffix. The
 * user name and password arrive in Base64 and are decoded to UTF-8 before being form-encoded.
 * Statuses 200 and 403, and 404 for registration, are forwarded with the status code, a server
 * message and the reply's X-JSON header. Any other status or any exception forwards only a generic
 * failure message.
 */
package app.service;

import android.util.Base64;

import com.peltarel.pschyrembel.DGApplication;
import com.peltarel.pschyrembel.MainActivity;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task for sending login/registration requests to the server.
 * <p>
 * Extends AsyncTaskRunner and performs an HTTPS POST request to the provided URL args[0].
 * <p>
 * A JSON parameter string is sent as "X-JSON" header if present.
 */
public class LoginTask extends AsyncTaskRunner {

    @Override
    protected Object doInBackground(Object[] args) {

        // The cast holds when execute received a String[], since a String[] passed to Object... is
        // used as the array itself.
        String[] params = (String[]) args;
        return sendRequest(params);
    }

    /**
     * params: [0] URL ending in /register or /login, [1] Base64 user name, [2] Base64 password,
     * [3] X-JSON header value or null. Always returns null; every outcome is reported through
     * MainActivity.applyAuthResult instead.
     */
    protected Void sendRequest(String...params) {

        // LOGIN type
        // 1 - Registration
        // 2 - Login
        int requestType = 2;

        // List of temporary values to be sent to the MainActivity
        HashMap<String, Object> tmpValues = new HashMap<>();

        // Declared outside the try so the finally block can close and disconnect whatever was
        // opened.
        HttpsURLConnection conn = null;
        OutputStream os = null;
        InputStream is = null;
        try
        {
            URL url = new URL(params[0]);
            if(params[0].endsWith("/register")) {
                requestType = 1;
            } else if(params[0].endsWith("/login")) {
                requestType = 2;
            } else {
                // The exception is caught below and reported as a Login failure, since requestType
                // is still 2.
                throw new UnsupportedOperationException();
            }

            String login = params[1];
            String password = params[2];
            String jsonParams = params[3];

            conn = (HttpsURLConnection) url.openConnection();
            // Connecting may take up to 5 seconds, and waiting for data up to 30 seconds.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoOutput(true);

            // Send parameters
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Append parameters
            if (jsonParams != null) conn.setRequestProperty("X-JSON", jsonParams);

            Charset encoding = Charset.forName("UTF-8");

            JSONObject userData = new JSONObject();
            // Invalid Base64 throws here and ends in the generic failure path.
            userData.put("username", new String(Base64.decode(login, Base64.NO_WRAP), encoding));
            userData.put("password", new String(Base64.decode(password, Base64.NO_WRAP), encoding));
            String requestData = AppUtils.toUrlEncodedForm(userData);

            os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
            writer.write(requestData);
            writer.flush();
            writer.close();

            // Reading the status sends the request and waits for the reply headers.
            int status = conn.getResponseCode();
            String data;

            // Read data (inputStream on success, errorStream otherwise)
            if(status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_FORBIDDEN || (requestType == 1 && status == HttpURLConnection.HTTP_NOT_FOUND)) {

                tmpValues.put("lastResponseStatusCode", status);

                if(status == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();

                    // No Error message
                    tmpValues.put("lastLoginErrorMessage", "");
                } else {
                    is = conn.getErrorStream();

                    // Extract error message from reply
                    tmpValues.put("lastLoginErrorMessage", (requestType == 1 ? "Registrierung" : "Login") + " fehlgeschlagen");
                    // The message from the error body prefers appErrorMessage over errorMessage;
                    // if neither is a string, or the body is not JSON, the generic failure text
                    // set above remains.
                    data = AppUtils.readStream(is);
                    try {
                        JSONObject jsonData = new JSONObject(data);
                        if (jsonData.has("appErrorMessage") && jsonData.get("appErrorMessage") instanceof String) {
                            String lastLoginErrorMessage = jsonData.getString("appErrorMessage");
                            tmpValues.put("lastLoginErrorMessage", lastLoginErrorMessage);
                        } else if (jsonData.has("errorMessage") && jsonData.get("errorMessage") instanceof String) {
                            String lastLoginErrorMessage = jsonData.getString("errorMessage");
                            tmpValues.put("lastLoginErrorMessage", lastLoginErrorMessage);
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }

                MainActivity act = DGApplication.getMainActivity();
                // Passes the reply's X-JSON header, which may be null, together with the status
                // and message; nothing is sent if no main activity exists.
                if (act != null) act.applyAuthResult(conn.getHeaderField("X-JSON"), true, tmpValues);

            } else {

                // Unknown error occurred
                tmpValues.put("lastLoginErrorMessage", String.format("%s fehlgeschlagen.", requestType == 1 ? "Registrierung" : "Login"));

                MainActivity act = DGApplication.getMainActivity();
                if (act != null) act.applyAuthResult(null, true, tmpValues);
            }
        }

        catch(Throwable t) {

            // Throwable also catches errors as well as exceptions, so the activity is notified of
            // every failure.
            t.printStackTrace();
            tmpValues.put("lastLoginErrorMessage", String.format("%s fehlgeschlagen.", requestType == 1 ? "Registrierung" : "Login"));

            MainActivity act = DGApplication.getMainActivity();
            if (act != null) act.applyAuthResult(null, true, tmpValues);
        }

        finally {

            // Close errors are ignored so one failed close does not stop the others or the
            // disconnect.
            if(os != null) {
                try {
                    os.close();
                }
                catch(IOException e) {
                    // Ignore close errors
                }
            }

            if(is != null) {
                try {
                    is.close();
                }
                catch(IOException e) {
                    // Ignore close errors
                }
            }

            if(conn != null) {
                conn.disconnect();
            }
        }

        // The result is always null; callers rely on applyAuthResult, not on onResult.
        return null;
    }
}
