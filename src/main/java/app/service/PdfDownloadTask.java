/*
 * Asynchronous task that POSTs content to an HTTPS URL and saves the reply as a PDF for sharing.
 * onPreExecute runs show_pdf(true) before the background work starts. downloadPdf writes a 200
 * response body to a fixed file in the external cache directory and returns a FileProvider content
 * Uri, or null. onResult hands that Uri to showPdf, which either reports failure with
 * show_pdf(false) or closes the page's PDF view and opens the share flow.
 */
package app.service;

import android.net.Uri;

import androidx.core.content.FileProvider;

import com.peltarel.pschyrembel.DGApplication;
import com.peltarel.pschyrembel.MainActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class PdfDownloadTask extends AsyncTaskRunner {

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadPdf((String[]) params);
    }

    @Override
    protected void onResult(Object result) {
        showPdf((Uri) result);
    }

    @Override
    protected void onPreExecute() {
        MainActivity activity = DGApplication.getMainActivity();
        if (activity != null) {
            activity.runScriptOnTop("show_pdf(true)", true);
        }
    }

    /**
     * Downloads a PDF document
     *
     * @param params with URL and content
     * @return the Uri of the downloaded file, or null on failure
     */
    protected Uri downloadPdf(String... params) {
        InputStream is = null;
        OutputStream os = null;
        FileOutputStream fos = null;
        HttpsURLConnection conn = null;
        Uri pdfUri = null;

        try {
            URL url = new URL(params[0]);
            String content = params[1];

            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(5000 /* milliseconds */);
            conn.setReadTimeout(30000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Build request body
            JSONObject json = new JSONObject();
            json.put("content", content);
            String urlParameters = "";
            // Empty content sends an empty body instead of "content=".
            if (content.length() > 0) {
                urlParameters = AppUtils.toUrlEncodedForm(json);
            }

            // Send POST data request
            os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
            writer.write(urlParameters);
            writer.flush();
            writer.close();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                // Write stream to file
                is = conn.getInputStream();
                // The file name is fixed, so each download overwrites the previous one.
                File pdfFile = new File(DGApplication.getAppContext().getExternalCacheDir(), "pschyrembel.pdf");
                fos = new FileOutputStream(pdfFile.getAbsolutePath());
                AppUtils.copyStream(is, fos);
                // The Uri is set only after the full body has been copied, so any failure before
                // this leaves the result null.
                pdfUri = FileProvider.getUriForFile(DGApplication.getMainActivity().getApplicationContext(),
                        "com.peltarel.pschyrembel.fileprovider",
                        pdfFile);

            }

        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignore) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Null covers both a non-200 reply and any exception; showPdf turns it into
        // show_pdf(false).
        return pdfUri;
    }

    protected void showPdf(Uri pdfUri) {
        // The base onResult runs first, before the activity is looked up.
        super.onResult(pdfUri);

        MainActivity activity = DGApplication.getMainActivity();
        if (activity != null) {
            if (pdfUri == null) {
                activity.runScriptOnTop("show_pdf(false)", true);
                return;
            }

            activity.runScript("close_pdf()");
            activity.sharePdf(pdfUri);
        }
    }
}
