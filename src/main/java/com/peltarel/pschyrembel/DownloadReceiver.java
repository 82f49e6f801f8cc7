/*
 * Completes the database downloads the DownloadObserver reports. On success the DownloadManager
 * row gives the source URL and local file, update_files gives the file time, the file is copied
 * over MainActivity's dbFile, last_db_change is refreshed from the assets, and the copy must open
 * through AppCoreJNI before the observer's counters move on. When all expected files are done the
 * page is told to finish. Any exception on the way is shown on the page as an install error. A
 * failed download is dropped from the observer and its numeric reason is shown.
 */
package com.peltarel.pschyrembel;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.service.AppUtils;
import app.service.DatabaseManager;
import app.service.DownloadObserver;

import de.prinz5.trouvarapp.AppCoreJNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finishes the downloads that the DownloadObserver sees end: a finished file is installed as the
 * content database, a failed one is reported to the page.
 */
public class DownloadReceiver {

    public static void onDownloadSuccessful(long downloadId) {
        MainActivity main = DGApplication.getMainActivity();
        Context context = DGApplication.getAppContext();
        DownloadObserver observer = DownloadObserver.getInstance();
        DatabaseManager database = (DatabaseManager) DatabaseManager.getInstance(context).first;
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without the activity, the database or the download service there is nowhere to install
        // or report, so the call returns without touching the observer.
        if (main == null || database == null || manager == null)
            return;
        Cursor c = null;
        try {
            c = manager.query(new DownloadManager.Query().setFilterById(downloadId));
            // An id the DownloadManager no longer knows gives an empty cursor and is ignored.
            if (!c.moveToFirst())
                return;
            String url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
            File downloaded = new File(Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
            // Stays null when no update_files row matches the id, which leaves
            // lastDbUpdateInstalled unchanged below.
            String fileTime = null;
            Cursor row = database.rawQuery("SELECT file_time FROM update_files WHERE dl_id=?", new String[]{String.valueOf(downloadId)});
            if (row != null) {
                if (row.getCount() > 0)
                    fileTime = row.getString(0);
                row.close();
            }

            // install: the downloaded file becomes the content database
            InputStream in = new FileInputStream(downloaded);
            OutputStream out = new FileOutputStream(main.dbFile);
            AppUtils.copyStream(in, out);
            out.close();
            out = new FileOutputStream(new File(context.getFilesDir(), "last_db_change"));
            AppUtils.copyStream(context.getAssets().open("last_db_change"), out);
            out.close();
            // The copy counts as installed only once AppCoreJNI can open it; otherwise the
            // exception goes to pushDbInstallError.
            if (!AppCoreJNI.open(main.dbFile.getAbsolutePath()))
                throw new Exception("Datenbank nicht lesbar.");
            // Only update files advance lastDbUpdateInstalled; a full download from the fixed
            // download prefix does not.
            if (!url.startsWith("https://downloads.dictionary.example/db/download/") && fileTime != null)
                database.setConfig("lastDbUpdateInstalled", fileTime);

            observer.setFilesCompleted(observer.getFilesCompleted() + 1);
            observer.setBytesCompleted(observer.getBytesCompleted() + downloaded.length());
            observer.removeDownload(downloadId, false, false);
            downloaded.delete();
            // With filesTotal 2, the first success raises filesCompleted to 1 and pushes nothing;
            // the second reaches 2 and pushes both done calls and refreshes the menu.
            if (observer.getFilesCompleted() >= observer.getFilesTotal()) {
                main.pushDownloadDone();
                main.pushCopyDone();
                main.refreshMenu();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            main.pushDbInstallError(ex.getLocalizedMessage());
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    public static void onDownloadFailed(long downloadId, int reason) {
        // The observer is updated even with no activity; the page message, such as "Fehler 404."
        // for reason 404, is only pushed when one is registered.
        DownloadObserver.getInstance().failDownload(downloadId);
        MainActivity main = DGApplication.getMainActivity();
        if (main != null)
            main.pushDbDownloadError(String.format("Fehler %d.", reason));
    }
}
