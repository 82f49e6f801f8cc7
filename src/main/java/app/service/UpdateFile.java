/*
 * Represents one row of the update_files table, identified by its url and time pair, and writes
 * its own changes through the shared DatabaseManager. Setters only change the object; insert,
 * update and delete build SQL with escaped url and time and return the executeSql result, so
 * callers must call update after changing fields for the row to follow.
 */
package app.service;

import com.peltarel.pschyrembel.DGApplication;

public class UpdateFile {

    private String url, time;
    private Long size, downloadId, downloadedSize;
    private int status;

    /**
     * downloadedSize starts at 0 and downloadId stays null until a system download is assigned.
     */
    public UpdateFile(String url, String time, Long size, int status) {

        this.url = url;
        this.time = time;
        this.size = size;
        downloadId = null;
        downloadedSize = 0L;
        this.status = status;

    }



    /* Public Methods */
    public boolean delete() {

        DatabaseManager database = (DatabaseManager) DatabaseManager.getInstance(DGApplication.getAppContext()).first;
        // Without a database manager nothing is deleted and false is returned.
        if(database == null) return false;

        // Removes every row with this url and time, the same key update uses.
        String deleteSql = String.format("DELETE FROM update_files WHERE file_url='%s' AND file_time='%s'", escapeSql(url), escapeSql(time));

        return database.executeSql(deleteSql);

    }

    public Long getDownloadedSize() {

        return downloadedSize;

    }

    public Long getSize() {

        return size;

    }

    public String getTime() {

        return time;

    }

    public String getUrl() {

        return url;

    }

    public boolean insert() {

        DatabaseManager database = (DatabaseManager) DatabaseManager.getInstance(DGApplication.getAppContext()).first;

        if(database  == null) return false;

        // dl_file_size is inserted as 0 and dl_id is left unset; a null size is formatted as the
        // text null, which SQL stores as NULL.
        String insertSql = String.format(
            "INSERT INTO update_files(file_url,file_time,file_size,dl_file_size,status) " +
            "VALUES('%s','%s',%d,%d, %d)", escapeSql(url), escapeSql(time), size, 0, status
        );

        return database.executeSql(insertSql);

    }

    public boolean update() {

        DatabaseManager database = (DatabaseManager) DatabaseManager.getInstance(DGApplication.getAppContext()).first;

        if(database == null) return false;

        // String.valueOf turns null fields into the text null, so an unset size, id or progress is
        // stored as NULL.
        String updateSql = String.format(
            "UPDATE update_files " +
            "SET file_size=%s,dl_id=%s,dl_file_size=%s,status=%d " +
            "WHERE file_url='%s' AND file_time='%s'", String.valueOf(size), String.valueOf(downloadId), String.valueOf(downloadedSize), status, escapeSql(url), escapeSql(time)
        );

        return database.executeSql(updateSql);

    }

    public void setDownloadedSize(Long value) {

        downloadedSize = value;

    }

    public void setDownloadId(Long value) {

        downloadId = value;

    }

    public void setSize(Long value) {

        size = value;

    }

    public void setStatus(int value) {

        status = value;

    }

    // Doubles single quotes so the value can be placed inside a quoted SQL string literal
    static String escapeSql(String value) {

        return value == null ? null : value.replace("'", "''");

    }



}
