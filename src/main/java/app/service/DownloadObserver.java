/*
 * Tracks the app's database file downloads through the Android DownloadManager. Queued files wait
 * in an in-memory queue and are mirrored by rows of the update_files table. Running byte and file
 * totals are kept as config values and pushed to the main activity whenever they change.
 * getInstance builds the singleton, which restores the queue from the table and config. onChange
 * then polls each active download and hands finished or failed ones to DownloadReceiver, while
 * removeDownload and failDownload free the slot and start the next queued file.
 */
package app.service;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.peltarel.pschyrembel.DGApplication;
import com.peltarel.pschyrembel.DownloadReceiver;
import com.peltarel.pschyrembel.MainActivity;
import com.peltarel.pschyrembel.R;

import java.io.File;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public final class DownloadObserver extends ContentObserver {

    /**
     * Downloads handed to the system DownloadManager, keyed by its download id; onChange polls
     * each of these.
     */
    private Hashtable<Long, UpdateFile> activeDownloads;
    /**
     * Files accepted but not yet enqueued with the system; removeDownload polls the head to start
     * it once no download is active.
     */
    private ConcurrentLinkedQueue<UpdateFile> pendingQueue;
    private DatabaseManager database;
    /**
     * Byte counters mirror the download_total and download_completed config values; setters write
     * the config first and change the counter only if that write reports success.
     */
    private AtomicLong bytesTotal, bytesCompleted;
    /**
     * File counters, stored as download_files_total and download_files_completed in the same way.
     */
    private AtomicLong filesTotal, filesCompleted;

    /**
     * Created lazily by getInstance; the constructor itself does not assign it.
     */
    private static DownloadObserver instance = null;

    public DownloadObserver(Handler handler) {
        super(handler);

        activeDownloads = new Hashtable<>();
        pendingQueue = new ConcurrentLinkedQueue<>();
        // DatabaseManager.getInstance returns a pair whose first element is the manager.
        database = (DatabaseManager) DatabaseManager.getInstance(DGApplication.getAppContext()).first;
        bytesTotal = new AtomicLong(0L);
        bytesCompleted = new AtomicLong(0L);
        filesTotal = new AtomicLong(0L);
        filesCompleted = new AtomicLong(0L);

        // Loads the counters and rebuilds activeDownloads and pendingQueue from update_files
        // before deciding whether anything is pending.
        restoreState();

        // With restored work only status 0 rows are discarded; otherwise the main activity, if one
        // exists, is told nothing is pending.
        if(activeDownloads.size() > 0 || pendingQueue.size() > 0)
        {
            deleteUnstarted();
        }
        else
        {
            MainActivity main = DGApplication.getMainActivity();
            if(main != null)
            {
                main.onNoDownloadsPending();
            }
        }

    }



    /* Private Methods */
    private AlertDialog buildDisabledDialog() {

        // The main activity serves as the dialog's context; without one no dialog is built and
        // null is returned.
        final Context c = DGApplication.getMainActivity();
        if(c == null)
            return null;

        TextView powerUserNotificationText = new AppCompatTextView(c);
        powerUserNotificationText.setTextSize(16.0f);
        // German text telling the user the system download manager is disabled and must be
        // enabled, followed by an app restart, to download the database.
        powerUserNotificationText.setText("Der DownloadManager ist deaktiviert. Bitte aktivieren Sie diesen und starten die App neu. Andernfalls können Sie die Datenbank nicht herunterladen.");
        return new AlertDialog.Builder(c)
                .setView(powerUserNotificationText)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // The only button leads to the download provider's settings, and the
                        // dialog cannot be dismissed otherwise.
                        openAppSettings(c);
                    }
                })
                .setCancelable(false)
                .create();

    }

    /**
     * Reads one download's row from the system DownloadManager and reacts to its status: success
     * and failure go to DownloadReceiver, running updates the matching UpdateFile and pushes
     * overall progress, and paused or not-yet-started shows the paused state.
     */
    private void queryDownloadStatus(long downloadId) {

        Cursor c = null;

        try
        {

            DownloadManager d = (DownloadManager)
                (DGApplication.getAppContext()).getSystemService(Context.DOWNLOAD_SERVICE);
            if(d == null) return;

            // Filtering by id yields at most one row; if moveToFirst fails the system no longer
            // knows this id and nothing happens.
            c = d.query(new DownloadManager.Query().setFilterById(downloadId));

            if(c.moveToFirst())
            {

                switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {

                    case DownloadManager.STATUS_SUCCESSFUL:

                        DownloadReceiver.onDownloadSuccessful(downloadId);

                        break;

                    case DownloadManager.STATUS_RUNNING:

                        long progress = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));

                        // The overall byte total is taken from the system only for the database
                        // download URL prefix and only while no total is recorded, so a known
                        // total is not overwritten.
                        if(uri != null && uri.startsWith("https://downloads.dictionary.example/db/download/") && getBytesTotal() == 0)
                            setBytesTotal(total);

                        if(activeDownloads.containsKey(downloadId))
                        {

                            UpdateFile u_file = activeDownloads.get(downloadId);

                            // Progress is written to the table only when it changed, avoiding a
                            // database write on every change notification.
                            if(!Long.valueOf(progress).equals(u_file.getDownloadedSize()))
                            {
                                u_file.setDownloadedSize(progress);
                                u_file.update();
                            }

                            // The system reports a non-positive total until the size is known, so
                            // only a positive value replaces the stored size.
                            if(total > 0 && !Long.valueOf(total).equals(u_file.getSize()))
                            {
                                u_file.setSize(total);
                            }

                            MainActivity main = DGApplication.getMainActivity();
                            if(main != null)
                            {
                                // Shown progress is bytes of finished files plus the current file;
                                // e.g. 40000 completed and 2500 so far pushes 42500.
                                main.pushDownloadProgress(getBytesCompleted() + progress);
                            }

                        }

                        break;

                    case DownloadManager.STATUS_PAUSED:
                    {

                        //Paused
                        MainActivity main = DGApplication.getMainActivity();
                        if(main != null)
                        {
                            main.pushPausedDownload();
                        }

                        break;

                    }

                    case DownloadManager.STATUS_PENDING:

                        // Once some bytes are completed a pending download is treated as an
                        // ordinary wait between files, so the paused state is shown only before
                        // anything has completed.
                        if(getBytesCompleted() > 0) {

                            break;

                        }

                        MainActivity main = DGApplication.getMainActivity();
                        if(main != null)
                        {
                            main.pushPausedDownload();
                        }

                        //Update not yet started

                        break;

                    case DownloadManager.STATUS_FAILED:

                        // COLUMN_REASON carries the system's failure reason, passed on to the
                        // receiver.
                        DownloadReceiver.onDownloadFailed(downloadId, c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));

                        break;

                    default:
                        Log.d("DownloadObserver", String.format("Unhandled status: %d", c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))));

                }

            }

        }
        catch (Exception exc)
        {

            exc.printStackTrace();
            // Any error while reading the status drops every tracked download and table row, then
            // reports the abort and its message to the activity.
            DownloadObserver.getInstance().clearAll();

            MainActivity main = DGApplication.getMainActivity();
            if(main != null)
            {
                main.onDownloadAborted();
                main.pushDbDownloadError(exc.getLocalizedMessage());
            }

        }
        finally
        {

            // Closed in finally so the cursor is released on every path, including the early
            // return.
            if(c != null && !c.isClosed()) c.close();

        }

    }

    /**
     * True when update_files holds a row for this url and time whose status is not 0; any error
     * counts as false.
     */
    private boolean hasActiveEntry(String url, String timestamp) {

        Cursor c = null;

        try
        {
            // Both values pass through UpdateFile.escapeSql because they sit inside quoted
            // literals.
            String query = String.format(
                "SELECT * FROM update_files " +
                "WHERE file_url='%s' AND file_time='%s' AND status<>%d", UpdateFile.escapeSql(url), UpdateFile.escapeSql(timestamp), 0
            );

            c = database.rawQuery(query);

            if (c != null && c.getCount() > 0)
                return true;
        }
        catch (Exception exc)
        {

            exc.printStackTrace();

        }
        finally
        {

            if(c != null && !c.isClosed()) c.close();

        }

        return false;

    }

    /**
     * Reads the enabled state of the system download provider package; the three disabled states
     * count as disabled and every other state as enabled.
     */
    private boolean isDownloadManagerEnabled() {

        PackageManager packageManager = DGApplication.getAppContext().getPackageManager();
        int state = packageManager.getApplicationEnabledSetting("com.android.providers.downloads");

        return !(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ||
        state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED);

    }

    /**
     * Tries the provider's own app info page first and falls back to the general app list when no
     * activity handles that screen.
     */
    private void openAppSettings(Context context)
    {
        try
        {
            //Open the specific App Info page:
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
            context.startActivity(intent);
        }
        catch ( ActivityNotFoundException e )
        {
            e.printStackTrace();
            //Open the generic Apps page:
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            context.startActivity(intent);
        }
    }



    /* Public Methods */
    public static synchronized DownloadObserver getInstance() {

        // Synchronized so that concurrent first callers build only one instance.
        if(instance == null)
            instance = new DownloadObserver(null);
        return instance;

    }

    /**
     * A missing or non-numeric config value yields 0.
     */
    private long loadLongSetting(String key) {

        String value = (String) database.getConfig(key).first;
        long result = 0L;
        if(value != null) {

            try { result = Long.parseLong(value); }
            catch (NumberFormatException ignored) { }

        }

        return result;

    }

    /**
     * Restores the counters, then walks update_files rows with status other than 0 in file_time
     * order. A status 2 row must still match a live, unfinished system download with the same URI;
     * any mismatch, or a row with status 3 or 4, clears all state and stops. Surviving status 2
     * rows return to activeDownloads and status 1 rows to pendingQueue.
     */
    private void restoreState() {

        Cursor c = null, downloadCursor = null;

        try
        {
            bytesTotal.set(loadLongSetting("download_total"));
            bytesCompleted.set(loadLongSetting("download_completed"));
            filesTotal.set(loadLongSetting("download_files_total"));
            filesCompleted.set(loadLongSetting("download_files_completed"));

            DownloadManager d = (DownloadManager)
                    (DGApplication.getAppContext()).getSystemService(Context.DOWNLOAD_SERVICE);

            // checkManagerEnabled may show the disabled dialog; when the service or provider is
            // unavailable every tracked entry is cleared instead.
            if(d != null && checkManagerEnabled())
            {
                String query = String.format("SELECT * FROM update_files WHERE status<>%d ORDER BY file_time", 0);

                c = database.rawQuery(query);

                if (c != null)
                {
                    while (!c.isAfterLast())
                    {
                        String u_url = c.getString(c.getColumnIndex("file_url"));
                        String u_time = c.getString(c.getColumnIndex("file_time"));
                        // file_size and dl_id may be NULL in the table, so they are read as
                        // nullable Long.
                        Long u_size = !c.isNull(c.getColumnIndex("file_size")) ? c.getLong(c.getColumnIndex("file_size")) : null;
                        int u_status = c.getInt(c.getColumnIndex("status"));
                        UpdateFile u = new UpdateFile(u_url, u_time, u_size, u_status);

                        Long u_dl_id = !c.isNull(c.getColumnIndex("dl_id")) ? c.getLong(c.getColumnIndex("dl_id")) : null;
                        u.setDownloadId(u_dl_id);

                        if(u_status == 2)
                        {

                            // A status 2 row without a system id cannot be resumed.
                            if(u_dl_id == null)
                            {

                                clearAll();
                                break;

                            }

                            downloadCursor = d.query(new DownloadManager.Query().setFilterById(u_dl_id));
                            // The system no longer has this download, so the saved state is
                            // dropped.
                            if(downloadCursor == null || downloadCursor.getCount() == 0)
                            {

                                clearAll();
                                break;

                            }

                            downloadCursor.moveToFirst();

                            // An id that now points at a different URI is handled the same as a
                            // missing download.
                            if(!u_url.equals(downloadCursor.getString(downloadCursor.getColumnIndex(DownloadManager.COLUMN_URI))))
                            {

                                clearAll();
                                break;

                            }

                            int dlStatus = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            // A download that already ended is cancelled in the system and its row
                            // deleted by dl_id, since it is not yet in activeDownloads, before
                            // everything is reset.
                            if(dlStatus == DownloadManager.STATUS_FAILED || dlStatus == DownloadManager.STATUS_SUCCESSFUL)
                            {

                                removeDownload(u_dl_id, false, false);
                                clearAll();
                                break;

                            }

                        }
                        else if(u_status == 3 || u_status == 4)
                        {

                            clearAll();
                            break;

                        }

                        // dl_file_size restores the progress last written by queryDownloadStatus.
                        u.setDownloadedSize((!c.isNull(c.getColumnIndex("dl_file_size"))) ? c.getLong(c.getColumnIndex("dl_file_size")) : null);

                        if(u_status == 2)
                        {
                            activeDownloads.put(u_dl_id, u);
                        }
                        else if(u_status == 1)
                        {
                            pendingQueue.add(u);
                        }

                        c.moveToNext();
                    }
                }
            }
            else
            {
                clearAll();
            }
        }
        catch (Exception exc)
        {
            // An exception leaves whatever was restored up to that point in place.
            exc.printStackTrace();
        }
        finally
        {
            if(c != null && !c.isClosed()) c.close();
            if(downloadCursor != null && !downloadCursor.isClosed()) downloadCursor.close();
        }

    }

    /**
     * Marks an active download's row with status 3, counts its size as completed so overall
     * progress can still reach the total, and frees the slot while keeping both the row and the
     * system download.
     */
    public void failDownload(Long l)
    {

        if(!activeDownloads.containsKey(l)) return;

        UpdateFile u_file = activeDownloads.get(l);
        if(u_file == null) return;

        u_file.setStatus(3);
        u_file.update();
        Long size = u_file.getSize();
        // Prefers the expected size, then bytes already received, then 0; e.g. a null size with
        // 1200 downloaded adds 1200.
        if(size == null || size <= 0)
        {

            size = u_file.getDownloadedSize();
            if (size == null || size <= 0)
            {
                size = 0L;
            }

        }

        setBytesCompleted(getBytesCompleted() + size);

        // Both flags true, so only the in-memory entry is dropped before the next queued file
        // starts.
        removeDownload(l, true, true);

    }

    public void setFilesTotal(long value) {

        value = (Long) AppUtils.clamp(value, 0L, Long.MAX_VALUE);
        // The activity is notified even when the config write fails and the counter keeps its old
        // value.
        if(database != null && (Boolean) database.setConfig("download_files_total", String.valueOf(value)).first)
            filesTotal.set(value);

        MainActivity main = DGApplication.getMainActivity();
        if(main != null)
        {
            main.pushTotalFiles();
        }

    }

    public void setBytesTotal(long value) {

        value = (Long) AppUtils.clamp(value, 0L, Long.MAX_VALUE);
        if(database != null && (Boolean) database.setConfig("download_total", String.valueOf(value)).first)
            bytesTotal.set(value);

        MainActivity main = DGApplication.getMainActivity();
        if(main != null)
        {
            main.pushFileSize();
        }

    }

    /**
     * Shortcut for a single partial download with time "0" and size 0.
     */
    public synchronized boolean enqueueUrl(String url) {

        return enqueueUpdate(url, "0", 0, true);

    }

    /**
     * With partial set, adds size and one file to the totals, then starts or queues the download;
     * otherwise it only records a status 0 row, and only while nothing is active, queued or in
     * status 3 or 4. Returns false for a null or empty url, an existing non-0 row, or any
     * exception.
     */
    public synchronized boolean enqueueUpdate(String url, String time, long size, boolean partial)
    {

        // A null time is stored as an empty string so later url and time lookups still match.
        if(time == null) time = "";

        try
        {

            if(database == null || url == null || url.isEmpty() || hasActiveEntry(url, time)) { return false; }
            // A database-prefix download or a .sqlcipher file replaces whatever was queued before,
            // including its table rows.
            if(url.startsWith("https://downloads.dictionary.example/db/download/") || url.endsWith(".sqlcipher")) clearAll();

            if(partial)
            {
                setBytesTotal(getBytesTotal() + size);
                setFilesTotal(getFilesTotal() + 1);
                return enqueueDownload(url, time, size);
            }
            else
            {
                // 0 means no active, queued, or status 3 or 4 entries exist.
                if(getPendingState() == 0)
                {
                    return new UpdateFile(url, time, size, 0).insert();
                }
            }

        }
        catch (Exception exc)
        {

            exc.printStackTrace();

        }

        return false;

    }

    public boolean enqueueDownload(String url, String time, long size) {

        UpdateFile u_file = new UpdateFile(url, time, size, 1);
        return startDownload(u_file);

    }

    /**
     * Builds a DownloadManager request for a fresh file name under the app's external downloads
     * directory, records the row, and enqueues it only while no other download is active;
     * otherwise the file waits in pendingQueue. Returns true without enqueuing when the system
     * download manager is disabled.
     */
    public boolean startDownload(UpdateFile updateFile) {

        if(updateFile == null) { return false; }

        // A random UUID keeps each download's target file name distinct.
        String fileName = String.format("database-%s.download", UUID.randomUUID().toString());

        try
        {

            File file = new File(DGApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), fileName);
            // Errors here, such as an unavailable external directory, are logged and the request
            // is still built.
            if(file.exists()) file.delete();

        }
        catch (Exception exc)
        {

            exc.printStackTrace();

        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateFile.getUrl()));
        request.setTitle(DGApplication.getAppContext().getResources().getString(R.string.app_name));
        request.setDescription("Datenbank");
        request.setVisibleInDownloadsUi(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        Object wLan = database.getProfile("w_lan_load").first;
        // Profile value "an" limits the download to Wi-Fi; any other value also allows mobile
        // data.
        if("an".equals(wLan))
        {

            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

        }
        else
        {

            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

        }

        try
        {

            // If the destination cannot be set, the IllegalStateException is logged and the
            // request goes ahead without an explicit destination.
            request.setDestinationInExternalFilesDir(DGApplication.getAppContext(),
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName);

        }
        catch (IllegalStateException exc)
        {

            exc.printStackTrace();

        }

        DownloadManager d = (DownloadManager)
                (DGApplication.getAppContext()).getSystemService(Context.DOWNLOAD_SERVICE);

        // A row is inserted only when no non-0 row exists for this url and time, and a failed
        // insert aborts; an existing row is reused.
        if(!hasActiveEntry(updateFile.getUrl(), updateFile.getTime()) && !updateFile.insert()) return false;
        if(!isDownloadManagerEnabled()) return true;

        // Status 0 rows are cleared before anything is enqueued.
        deleteUnstarted();

        // Only one download is handed to the system at a time; the rest wait for removeDownload to
        // poll them.
        if(d != null && activeDownloads.size() < 1)
        {

            Long downloadId = d.enqueue(request);
            activeDownloads.put(downloadId, updateFile);
            updateFile.setDownloadId(downloadId);
            updateFile.setStatus(2);
            // Status 2 together with the stored dl_id is what restoreState later checks against
            // the system.
            return updateFile.update();

        }
        else
        {

            pendingQueue.add(updateFile);
            return true;

        }

    }

    /**
     * Empties the queue, cancels and forgets each active download, deletes all update_files rows
     * and resets lastDbUpdateCheckInitiated to 0. The byte and file counters are left unchanged.
     */
    public void clearAll() {

        try
        {

            pendingQueue.clear();
            try
            {

                for(long downloadId : activeDownloads.keySet()) {

                    // Both flags false, so the row is deleted and the system download cancelled;
                    // the queue is already empty, so nothing new starts.
                    removeDownload(downloadId, false, false);

                }

            }
            catch (ConcurrentModificationException exc)
            {

                exc.printStackTrace();

            }

            // The map is emptied however far the loop above got.
            activeDownloads.clear();
            if(database != null)
            {

                database.executeSql("DELETE FROM update_files");
                database.setConfig("lastDbUpdateCheckInitiated", String.valueOf(0));

            }

        }
        catch (Exception exc)
        {

            exc.printStackTrace();

        }

    }

    /**
     * Drops status 0 rows, the kind enqueueUpdate stores for non-partial updates.
     */
    public void deleteUnstarted() {

        String deleteSql = String.format("DELETE FROM update_files WHERE status=%d", 0);
        database.executeSql(deleteSql);

    }

    public long getFilesCompleted() {

        return filesCompleted.get();

    }

    public long getBytesCompleted() {

        return bytesCompleted.get();

    }

    public long getFilesTotal() {

        return filesTotal.get();

    }

    @Override
    public void onChange(boolean flag) {

        super.onChange(flag);
        try
        {

            // Polls each active download on every change notification; a
            // ConcurrentModificationException from the key set is logged.
            for(long downloadId : activeDownloads.keySet()) {

                queryDownloadStatus(downloadId);

            }

        }
        catch (ConcurrentModificationException exc)
        {

            exc.printStackTrace();

        }

    }

    public long getBytesTotal() {

        return bytesTotal.get();

    }

    /**
     * Also shows the disabled dialog when the provider is disabled and a main activity exists.
     */
    public boolean checkManagerEnabled()
    {

        boolean isEnabled = isDownloadManagerEnabled();
        Dialog d;
        if(!isEnabled && (d = buildDisabledDialog()) != null)
        {

            d.show();

        }

        return isEnabled;

    }

    /**
     * Returns 1 when the first active download, or else the head of the queue, uses the database
     * download URL prefix, 2 for any other file, and 0 when nothing is tracked.
     */
    public int getPendingType() {

        try
        {

            if(activeDownloads.size() > 0)
            {
                // Hashtable key order is unspecified, so with several active downloads the entry
                // examined is not fixed.
                return (activeDownloads.get(activeDownloads.keySet().toArray()[0]).getUrl().startsWith("https://downloads.dictionary.example/db/download/")) ? 1 : 2;
            }
            else if(pendingQueue.size() > 0)
            {
                return (pendingQueue.peek().getUrl().startsWith("https://downloads.dictionary.example/db/download/")) ? 1 : 2;
            }

        }
        catch (ConcurrentModificationException exc)
        {

            clearAll();
            exc.printStackTrace();

        }

        return 0;

    }

    /**
     * When nothing is active or queued, falls back to rows with status 3 or 4 and classifies the
     * earliest by file_time the same way as getPendingType.
     */
    public int getPendingState() {

        int curPendingType = getPendingType();
        if(curPendingType != 0) return curPendingType;

        Cursor cur = null;

        try
        {

            String sql = String.format(
                    "SELECT * FROM update_files WHERE status=%d OR status=%d ORDER BY file_time", 3, 4
            );

            cur = database.rawQuery(sql);
            if (cur != null && cur.getCount() > 0)
            {

                String u_url = cur.getString(cur.getColumnIndex("file_url"));
                if(u_url != null && u_url.startsWith("https://downloads.dictionary.example/db/download/"))
                    return 1;

                // A row without the database URL prefix counts as a type 2 update.
                return 2;

            }

        }
        catch (Exception exc)
        {

            exc.printStackTrace();

        }
        finally
        {

            if(cur != null && !cur.isClosed()) cur.close();

        }

        return 0;

    }

    /**
     * keepEntry decides whether the update_files row is deleted and keepDownload whether the
     * system download is cancelled. An id tracked in memory always leaves activeDownloads; an
     * untracked id is deleted from the table by dl_id. The next queued file starts only on
     * success.
     */
    public void removeDownload(long downloadId, boolean keepEntry, boolean keepDownload) {

        DownloadManager d = (DownloadManager)
                (DGApplication.getAppContext()).getSystemService(Context.DOWNLOAD_SERVICE);
        if(d == null) return;

        boolean success = false;

        if(activeDownloads.containsKey(downloadId))
        {

            success = true;
            UpdateFile u_file = activeDownloads.remove(downloadId);
            if(!keepEntry)
            {

                success = u_file.delete();

            }

        }
        else
        {

            if (!keepEntry)
            {

                String deleteSql = String.format(
                    "DELETE FROM update_files " +
                    "WHERE dl_id=%s", String.valueOf(downloadId)
                );
                success = database.executeSql(deleteSql);

            }
            else
            {

                success = true;

            }

        }

        if(success)
        {

            if(!keepDownload)
            {

                d.remove(downloadId);

            }

            if(pendingQueue.size() > 0)
            {

                // Starting the next file here is what advances the queue after each completion or
                // failure.
                startDownload(pendingQueue.poll());

            }

        }

    }

    /**
     * Each setter writes its config value and notifies the activity, so four separate updates are
     * pushed.
     */
    public void resetProgress() {

        setFilesCompleted(0);
        setFilesTotal(0);
        setBytesCompleted(0);
        setBytesTotal(0);

    }

    public void setFilesCompleted(long value) {

        // The stored value passes through AppUtils.clamp with bounds 0 and Long.MAX_VALUE and is
        // cast back to Long.
        value = (Long) AppUtils.clamp(value, 0L, Long.MAX_VALUE);
        if(database != null && (Boolean) database.setConfig("download_files_completed", String.valueOf(value)).first)
            filesCompleted.set(value);
        MainActivity main = DGApplication.getMainActivity();
        if(main != null)
        {
            main.pushCompletedFiles();
        }

    }

    public void setBytesCompleted(long value) {

        value = (Long) AppUtils.clamp(value, 0L, Long.MAX_VALUE);
        if(database != null && (Boolean) database.setConfig("download_completed", String.valueOf(value)).first)
            bytesCompleted.set(value);

        MainActivity main = DGApplication.getMainActivity();
        if(main != null)
        {
            // Pushes the stored counter, which still holds the old value if the config write
            // failed.
            main.pushDownloadProgress(getBytesCompleted());
        }

    }

}
