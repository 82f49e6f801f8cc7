package app.service;

import android.net.Uri;
import android.util.Pair;

import com.peltarel.pschyrembel.DGApplication;
import com.peltarel.pschyrembel.MainActivity;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the update host for the database updates newer than the last one installed and hands each
 * file to the DownloadObserver: with resume they are downloaded, without it only recorded.
 */
public class DbUpdateTask extends FetchUrlTask {

    /**
     * params: [0] host, [1] lastDbUpdateInstalled, [2] installed db version, [3] db_layout,
     * [4] "true" to resume (download) the updates.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        boolean resume = "true".equals(params[4]);
        String url = Uri.parse((String) params[0]).buildUpon()
                .appendQueryParameter("since", (String) params[1])
                .appendQueryParameter("version", (String) params[2])
                .appendQueryParameter("dbLayout", (String) params[3])
                .build().toString();
        Pair response = fetchUrl(url);
        if ((Integer) response.first != HttpURLConnection.HTTP_OK || response.second == null)
            return null;
        try {
            JSONArray files = new JSONArray((String) response.second);
            DownloadObserver observer = DownloadObserver.getInstance();
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                observer.enqueueUpdate(file.getString("url"), file.getString("time"), file.getLong("size"), resume);
            }
            DatabaseManager database = (DatabaseManager) DatabaseManager.getInstance(DGApplication.getAppContext()).first;
            if (database != null)
                database.setConfig("lastDbUpdateCheckInitiated", String.valueOf(System.currentTimeMillis() / 1000L));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        MainActivity activity = DGApplication.getMainActivity();
        if (!resume && activity != null)
            activity.pushUpdatesAvailable();
        return null;
    }
}
