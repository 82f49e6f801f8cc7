package app.service;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET. The cast to HttpURLConnection accepts both http and https URLs.
 */
public class FetchUrlTask extends AsyncTaskRunner {

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchUrl((String[]) params);
    }

    /**
     * Fetches the content of a URL
     *
     * @param params with URL
     * @return pair of response code and response body as string. The data is empty if the response code is != 200
     */
    protected Pair fetchUrl(String... params) {
        InputStream is = null;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(params[0]);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000 /* milliseconds */);
            conn.setReadTimeout(30000 /* milliseconds */);
            // Reading the response code sends the request.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                // readStream returns null on a read error, so a 200 pair can carry a null body.
                String responseData = AppUtils.readStream(is);
                return new Pair(responseCode, responseData);
            } else {
                return new Pair(responseCode, "");
            }

        } catch (Throwable t) {
            // Any exception, including a malformed URL, ends in (500, "") below, which looks the
            // same as a real server 500.
            t.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return new Pair(HttpURLConnection.HTTP_INTERNAL_ERROR, "");
    }

}
