/*
 * Background task that POSTs collected usage data as a form body to a given HTTPS URL. It first
 * needs the main activity and an opened database manager, and returns early if either is missing.
 * On an HTTP 200 reply it deletes the sent rows from the dataping table by their ids and passes
 * the response's X-JSON header to the activity's applyAuth. Any completed exchange, successful or
 * not, is then reported through onTrackEvent. Errors are printed and swallowed, and the connection
 * is always closed.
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

public class DataPingTask extends AsyncTaskRunner {

    @Override
    protected Object doInBackground(Object[] params) {
        return sendDataPing((String[]) params);
    }

    /**
     * Sends DataPing
     *
     * @param params with URL, and Dataping data [OS, UID, TKN, COLL, JSON_X, ID]
     * @return null
     */
    protected Void sendDataPing(String... params) {
        OutputStream os = null;
        HttpsURLConnection conn = null;

        try {
            MainActivity activity = DGApplication.getMainActivity();
            if (activity == null) {
                return null;
            }

            // getInstance returns a pair whose first element is the manager. A null manager means
            // the rows could not be deleted later, so nothing is sent.
            DatabaseManager databaseManager = (DatabaseManager) DatabaseManager.getInstance(DGApplication.getAppContext()).first;
            if (databaseManager == null) {
                return null;
            }

            URL url = new URL(params[0]);
            String osPayLoad = params[1];
            String uidPayLoad = params[2];
            String tknPayLoad = params[3];
            String collPayLoad = params[4];
            String json_x = params[5];
            // The list holds seven entries, with the URL at index 0 and the comma-separated row
            // ids at index 6, so callers must pass all of them.
            String ids = params[6];

            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(5000 /* milliseconds */);
            conn.setReadTimeout(30000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // The caller's X-JSON value is sent as a request header only when present.
            if (json_x != null) {
                conn.setRequestProperty("X-JSON", json_x);
            }

            // Build request body
            JSONObject json = new JSONObject();
            json.put("os", osPayLoad);
            json.put("uid", uidPayLoad);
            json.put("tkn", tknPayLoad);
            json.put("coll", collPayLoad);
            String urlParameters = "";
            // An empty coll payload leaves the body empty, so only the headers carry data.
            if (collPayLoad.length() > 0) {
                urlParameters = AppUtils.toUrlEncodedForm(json);
                if (activity.isDebugMode()) {
                    urlParameters += "&preview=preview";
                }
            }

            // Send POST data request
            os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
            writer.write(urlParameters);
            writer.flush();
            writer.close();

            // Starts the query
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                // Delete from database after OK
                databaseManager.executeSql(String.format("DELETE FROM dataping WHERE ID IN (%s)", toSqlInList(ids)));

                // Generate X-JSON response callback status
                json_x = conn.getHeaderField("X-JSON");     // JSON_X
                activity.applyAuth(json_x);
            }
            // Runs after any response code, but an exception before this point skips it.
            activity.onTrackEvent(urlParameters, collPayLoad);

        } catch (Throwable t) {
            t.printStackTrace();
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

    /**
     * Turns a comma list of ids into SQL IN-list text. Numeric tokens are appended as numbers and
     * other tokens are quoted with inner quotes doubled. For example, "3, 5,,ab'c" gives
     * "3,5,'ab''c'", and null gives "NULL".
     */
    private static String toSqlInList(String ids) {
        if (ids == null) {
            return "NULL";
        }
        StringBuilder list = new StringBuilder();
        for (String token : ids.split(",")) {
            String id = token.trim();
            if (id.isEmpty()) {
                continue;
            }
            if (list.length() > 0) {
                list.append(",");
            }
            try {
                list.append(Long.parseLong(id));
            } catch (NumberFormatException e) {
                list.append("'").append(id.replace("'", "''")).append("'");
            }
        }
        return list.toString();
    }
}
