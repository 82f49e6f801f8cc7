/*
 * Robolectric tests of downloading the content database and its updates through DownloadObserver,
 * the DownloadManager shadow and DownloadReceiver. Tests run the page commands download_db,
 * download_updates and cancel_downloads, then check the update_files table, the observer's
 * counters and pending state, what AppCoreJNI reports and the javascript calls loaded into the
 * content view. Device.holdDownloads keeps enqueued downloads from finishing so queued states can
 * be inspected, and the After method resets it so it cannot leak into the next test.
 */
package com.peltarel.pschyrembel;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

import app.service.AppUtils;
import app.service.DatabaseManager;
import app.service.DownloadObserver;
import de.prinz5.trouvarapp.AppCoreJNI;
import host.Device;
import host.DeviceWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class DownloadTest {

    /**
     * A full-database URL, used to show that a full download shuts out updates.
     */
    private static final String FULL = "https://downloads.dictionary.example/db/download/?dbLayout=3";

    @After
    public void release() {
        Device.holdDownloads = false;
    }

    /**
     * Matches only the start of a javascript call, so any arguments after the prefix pass.
     */
    private boolean ran(MainActivity activity, String start) {
        WebView content = activity.findViewById(R.id.content_view);
        return Device.loads(content).stream().anyMatch(l -> l.startsWith("javascript:try { " + start));
    }

    private String updateRows(DatabaseManager db) {
        // Ordered by file_time, so rows appear oldest update first.
        return AppUtils.queryToJsonArray(db, "update_files", "file_url,status", "ORDER BY file_time").toString();
    }

    private DownloadManager manager() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void firstDownloadInstallsTheContentDatabase() throws Exception {
        MainActivity activity = Device.launch();
        Device.call("download_db", "[]");
        Device.settle();
        // No content database is installed beforehand, so download_db installs one and both done
        // calls reach the page.
        assertTrue(ran(activity, "updateDlDone()") && ran(activity, "updateCopyDone()"));
        assertTrue(ran(activity, "updateFileSize('36,86 kB')"));
        assertEquals("20240101.120000", AppCoreJNI.getMeta("lastUpdate"));
        assertTrue(new File(activity.getFilesDir(), "last_db_change").exists());
        assertTrue(Device.page(activity.findViewById(R.id.menu_view)).contains("<rect"));
        Device.call("menuclick", "[\"dashboard\"]");
        Device.settle();
        assertEquals("view_dashboard", activity.getCurrentViewName());
        // A relaunch keeps the dashboard, so the chosen view survives a restart.
        assertEquals("view_dashboard", Device.launch().getCurrentViewName());
    }

    @Test
    public void failedDownloadShowsTheErrorAndCancelClearsTheQueue() throws Exception {
        MainActivity activity = Device.launch();
        // A URL the server does not serve ends in updateDlError on the page.
        DownloadObserver.getInstance().enqueueUrl("https://www.medlexicon.example/db/nicht-da");
        Device.settle();
        assertTrue(ran(activity, "updateDlError('Datenbank konnte nicht heruntergeladen werden"));

        Device.holdDownloads = true;
        // The count taken before shows that cancel removes the held download from the
        // DownloadManager as well as its table rows.
        int downloads = manager().query(new DownloadManager.Query()).getCount();
        Device.call("download_db", "[]");
        assertEquals(1, DownloadObserver.getInstance().getPendingType());
        Device.call("cancel_downloads", "[]");
        assertEquals("[]", updateRows(activity.getDatabaseManager()));
        assertEquals(downloads, manager().query(new DownloadManager.Query()).getCount());
        // A failure for an unknown id still reaches the page with its reason as "Fehler 404.".
        DownloadReceiver.onDownloadFailed(99, 404);
        Device.settle();
        assertTrue(ran(activity, "updateDlError('Datenbank konnte nicht heruntergeladen werden: Fehler 404.')"));
    }

    @Test
    public void disabledDownloadManagerAsksToEnableIt() throws Exception {
        Device.launch();
        // Disabling the system downloads provider must make checkManagerEnabled show a new dialog.
        RuntimeEnvironment.getApplication().getPackageManager().setApplicationEnabledSetting(
                "com.android.providers.downloads", PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        Dialog before = ShadowDialog.getLatestDialog();
        DownloadObserver.getInstance().checkManagerEnabled();
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void updatesAreFoundDownloadedAndInstalled() throws Exception {
        Device.installContentDatabase();
        MainActivity activity = Device.launch();
        DatabaseManager db = activity.getDatabaseManager();
        // 36864 bytes show as 36,86 kB: divided by 1000 with two decimals and a decimal comma; the
        // launch check runs without resume, so the row is only recorded with status 0.
        assertTrue(Device.until(() -> ran(activity, "updatesAvailable('{\"totalsize\":\"36,86 kB\",\"totalbytes\":36864}')")));
        assertTrue(updateRows(db).contains("\"status\":\"0\""));

        Device.call("download_updates", "[]");
        // lastDbUpdateInstalled takes the update's file time because its URL is not under the
        // full-download prefix.
        assertTrue(Device.until(() -> "20240201.120000".equals(db.getConfig("lastDbUpdateInstalled").first)));
        Device.settle();
        assertEquals("20240201.120000", AppCoreJNI.getMeta("lastUpdate"));
        assertTrue(AppCoreJNI.get("content://pschyrembel/long-covid.html").length > 0);
        assertTrue(ran(activity, "updateCompletedFiles(1)") && ran(activity, "updateDlDone()"));

        // After a new check writes a fresh stamp, update_files holds no rows.
        db.setConfig("lastDbUpdateCheckInitiated", "0");
        activity.checkDbUpdate(false);
        assertTrue(Device.until(() -> !"0".equals(db.getConfig("lastDbUpdateCheckInitiated").first)));
        assertEquals("[]", updateRows(db));
    }

    @Test
    public void pendingUpdateOpensTheUpdateScreen() throws Exception {
        Device.installContentDatabase();
        Device.holdDownloads = true;
        Device.launch();
        // With resume and held downloads the update stays pending, so a relaunch opens the update
        // loading screen with pending state 2.
        DownloadObserver.getInstance().enqueueUpdate("https://www.medlexicon.example/db/update/file/20240201.120000", "20240201.120000", 100, true);
        assertEquals("view_ladescreen_updates", Device.launch().getCurrentViewName());
        assertEquals(2, DownloadObserver.getInstance().getPendingState());
    }

    @Test
    public void oneDownloadRunsAtATimeAndTheQueueIsRestored() throws Exception {
        Device.holdDownloads = true;
        MainActivity activity = Device.launch();
        DownloadObserver observer = DownloadObserver.getInstance();
        assertEquals(0, observer.getPendingState());
        // A URL already queued is refused with false; totals add 100 + 50 = 150 bytes over 2
        // files, with status 2 for the running first file and 1 for the waiting second.
        assertTrue(observer.enqueueUpdate("https://www.medlexicon.example/u/1", "1", 100, true));
        assertTrue(observer.enqueueUpdate("https://www.medlexicon.example/u/2", "2", 50, true));
        assertFalse(observer.enqueueUpdate("https://www.medlexicon.example/u/2", "2", 50, true));
        assertEquals(150, observer.getBytesTotal());
        assertEquals(2, observer.getFilesTotal());
        assertEquals("[{\"file_url\":\"https:\\/\\/www.medlexicon.example\\/u\\/1\",\"status\":\"2\"},"
                + "{\"file_url\":\"https:\\/\\/www.medlexicon.example\\/u\\/2\",\"status\":\"1\"}]", updateRows(activity.getDatabaseManager()));
        // a running download records the bytes it has so far
        android.database.Cursor first = manager().query(new DownloadManager.Query());
        first.moveToFirst();
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager()).getRequest(first.getLong(first.getColumnIndex(DownloadManager.COLUMN_ID))));
        // Marking the request running at 40 of 100 bytes and notifying the downloads URI makes the
        // observer store 40 in dl_file_size.
        request.setTotalSize(100);
        request.setBytesSoFar(40);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        assertEquals("[{\"dl_file_size\":\"40\"}]", AppUtils.queryToJsonArray(activity.getDatabaseManager(), "update_files", "dl_file_size", "WHERE status=2").toString());

        // After newProcess the observer rebuilt from the table has pending type 2 and the same
        // 150-byte total.
        Device.newProcess();
        observer = DownloadObserver.getInstance();
        assertEquals(2, observer.getPendingType());
        assertEquals(150, observer.getBytesTotal());
        android.database.Cursor running = manager().query(new DownloadManager.Query());
        running.moveToFirst();
        // Failing the running download adds its 100 bytes to bytesCompleted; the DownloadManager
        // then lists two downloads.
        observer.failDownload(running.getLong(running.getColumnIndex(DownloadManager.COLUMN_ID)));
        assertEquals(100, observer.getBytesCompleted());
        assertEquals(2, manager().query(new DownloadManager.Query()).getCount());

        // a full download replaces the updates; an update found meanwhile is not recorded
        assertTrue(observer.enqueueUrl(FULL));
        assertEquals(1, observer.getPendingState());
        assertFalse(observer.enqueueUpdate("https://www.medlexicon.example/u/3", "3", 10, false));
        // clearAll resets the pending state to 0, after which the same update is accepted.
        observer.clearAll();
        assertTrue(observer.enqueueUpdate("https://www.medlexicon.example/u/3", "3", 10, false));
        assertEquals(0, observer.getPendingState());
    }
}
