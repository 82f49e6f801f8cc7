/*
 * Manages one SQLite database copied from the app's assets. On the first getInstance it copies the
 * asset database into the database directory when the file is missing or empty, or when the
 * revision marker asset differs from the copy saved in the files directory. It then opens the
 * database read-write and ensures a favs table exists. Setup and key/value reads report through
 * Pair objects whose first element is the value, the instance or a success flag, and whose second
 * is a localized error string. Config and profile hold key/value rows, while favs and history hold
 * url-keyed entries, with history trimmed before each insert.
 */
package app.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import com.peltarel.pschyrembel.DGApplication;
import com.peltarel.pschyrembel.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DatabaseManager {

    // Declare variables and constants
    private static DatabaseManager manager = null;
    private Context context;
    private Resources resources;
    private AssetManager assets;
    /**
     * Null until openDatabase succeeds; every query method checks it and returns a failure value
     * instead of throwing.
     */
    private SQLiteDatabase database;

    // Constructor
    private DatabaseManager(Context argContext) {
        context = argContext;
        resources = DGApplication.getAppContext().getResources();
        assets = DGApplication.getAppContext().getAssets();
        database = null;
    }

    // Escape single quotes for use inside SQL string literals
    private static String escapeSql(String value) {
        // Doubles single quotes so a value cannot end its SQL literal, e.g. O'Brien becomes
        // O''Brien; null stays null, which String.format writes as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    // Create database
    private Pair createDatabase() {

        // Create return code and true/false pair
        String retCode = null;
        // Starts true so the asset is copied when the database file is missing or empty, or when
        // no saved revision file exists.
        boolean createNew = true;
        Pair retPair;
        try {

            // Create folder if missing
            String dbDirPath = AppUtils.getDatabaseDirectory(context);
            File dbDirObj = new File(dbDirPath);
            if (!dbDirObj.exists()) {
                boolean success = dbDirObj.mkdirs();
                if (!success) {
                    throw new IOException("Could not create directory");
                }
            }

            // Create database from asset
            String dbFilePath = dbDirPath + resources.getString(R.string.database_file_name);
            File dbFileObj = new File(dbFilePath);

            if (dbFileObj.exists() && dbFileObj.length() > 0) {

                // Compare revisions
                String newDbVer = AppUtils.readAsset(assets, "last_app_db_change");
                File verFileObj = new File(DGApplication.getAppContext().getFilesDir(), "last_app_db_change");
                if (verFileObj.exists() && verFileObj.length() > 0) {
                    String oldDbVer = AppUtils.readFile(verFileObj);
                    // Skips the copy only when both revisions were read and are equal; a null
                    // asset revision always forces a fresh copy.
                    createNew = (newDbVer == null || !newDbVer.equals(oldDbVer));
                }
            }

            // Copy asset to disk
            if (createNew) {
                // Overwrites any existing database file, so rows added since the last copy, such
                // as favorites, history and config, are replaced by the asset's contents.
                InputStream sourceRes = context.getAssets().open(resources.getString(R.string.database_file_name));
                OutputStream targetRes = new FileOutputStream(dbFilePath);
                AppUtils.copyStream(sourceRes, targetRes);

                // The revision marker is copied after the database, so a failure during the
                // database copy leaves the old marker and the copy is retried on the next start.
                InputStream revSourceRes = assets.open("last_app_db_change");
                OutputStream revTargetRes = new FileOutputStream(new File(DGApplication.getAppContext().getFilesDir(), "last_app_db_change"));
                AppUtils.copyStream(revSourceRes, revTargetRes);
            }
        }

        catch(Exception e) {
            // Any failure, including a directory that cannot be created, yields (false, localized
            // create error).
            retCode = resources.getString(R.string.database_create_error);
            Log.e("createDatabase()", "Could not create database");
            e.printStackTrace();
            retPair = new Pair(false, retCode);
            return retPair;
        }

        // Return true if everything is fine
        retPair = new Pair(true, retCode);
        return retPair;
    }

    private void trimHistory() {

        Cursor cursor = null;
        try {
            // In SQLite, LIMIT 49,100 skips the 49 newest rows and returns up to the next 100.
            // With 60 rows, the 11 oldest are deleted along with their icon files. The insert that
            // follows then leaves 50, and rows beyond the 149th are untouched.
            String historyQuery = "SELECT url FROM history WHERE 1 ORDER BY ts DESC LIMIT 49,100";
            cursor = rawQuery(historyQuery);
            if(cursor != null) {
                // rawQuery already moved to the first row; an empty result is immediately after
                // last, so nothing is deleted.
                while(!cursor.isAfterLast()) {
                    String url = AppUtils.getColumnString(cursor, "url", Boolean.FALSE);
                    deleteHistory(url, true);
                    cursor.moveToNext();
                }
            }
        }

        catch(Exception e) {
            e.printStackTrace();
        }

        finally {
            if(cursor != null && !cursor.isClosed()) {cursor.close();}
        }
    }

    // Get single instance and perform necessary initializations
    public static synchronized Pair getInstance(Context argContext) {

        String retCode = null;
        Pair retPair;

        // Only the first call with a non-null context performs setup. manager is assigned before
        // setup, so after a failed setup later calls skip it and return this instance, whose
        // database may still be null.
        if(manager == null && argContext != null) {

            // Create database manager instance
            manager = new DatabaseManager(argContext);

            // Create database
            retPair = manager.createDatabase();
            if((boolean) retPair.first) {

                // Open database
                retPair = manager.openDatabase();
                if(!(boolean) retPair.first) {

                    retCode = (String) retPair.second;
                    retPair = new Pair(null, retCode);
                    return retPair;
                }
            }

            else {
                retCode = (String) retPair.second;
                retPair = new Pair(null, retCode);
                return retPair;
            }
        }

        // Return database manager as first parameter
        retPair = new Pair(manager, retCode);
        // Also reached when manager is null and the context is null, giving (null, null).
        return retPair;
    }

    // Get value for key from the given table
    private Pair getValue(String tableName, String keyName) {

        String retCode = null;
        Pair retPair;
        Cursor cursor = null;

        if (database == null) {
            retCode = resources.getString(R.string.database_not_open_error);
            retPair = new Pair(null, retCode);
            return retPair;
        }

        // Read value from database
        try {

            // Only the key is escaped; tableName is inserted as given and comes from getConfig or
            // getProfile.
            String whereString = String.format("key = '%s'", escapeSql(keyName));
            cursor = database.query(tableName, new String[]{"value"}, whereString, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();
                String value = cursor.getString(0);
                // Takes the first row only. A missing key yields (null, get-value error), which
                // callers read as an absent value by checking first for null.
                retPair = new Pair(value, null);
                return retPair;
            }

            else {
                retCode = resources.getString(R.string.database_get_value_error);
            }
        }

        catch(Exception e) {
            retCode = resources.getString(R.string.database_get_value_error);
            Log.e("DBManager getValue()", "Error getting value from table " + tableName);
            e.printStackTrace();
        }

        finally {
            if(cursor != null && !cursor.isClosed()) {cursor.close();}
        }

        retPair = new Pair(null, retCode);
        return retPair;
    }

    // Open main database
    private Pair openDatabase() {

        String retCode = null;
        Pair retPair;
        try {
            // Open the database
            String dbFilePath = AppUtils.getDatabaseFilePath(context);
            // Opens the path from AppUtils.getDatabaseFilePath, which must match where
            // createDatabase copied the file.
            database = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READWRITE);

            String createFavs = "CREATE TABLE IF NOT EXISTS \"favs\" ( "+
                    "`url` TEXT, "+
                    "`ts` INTEGER NOT NULL DEFAULT 0, "+
                    "`title` TEXT NOT NULL DEFAULT 'title', "+
                    "`view` TEXT NOT NULL DEFAULT 'article', "+
                    "PRIMARY KEY(url) )";

            // rawQuery moves the cursor to its first row, which makes the CREATE statement run;
            // the cursor is then closed since it has no rows.
            Cursor created = rawQuery(createFavs);
            if (created != null) created.close();
        }

        catch(Exception e) {
            retCode = resources.getString(R.string.database_open_error);
            Log.e("openDatabase()", "Could not open database");
            e.printStackTrace();
            retPair = new Pair(false, retCode);
            return retPair;
        }

        // Return true if everything is fine
        retPair = new Pair(true, retCode);
        return retPair;
    }

    // Add or replace value for key in the given table
    private Pair setValue(String tableName, String keyName, String value) {

        String retCode = null;
        Pair retPair;

        // Database not open?
        if (database == null) {
            retCode = resources.getString(R.string.database_not_open_error);
            retPair = new Pair(false, retCode);
            return retPair;
        }

        // Save value to database
        try {
            // Deleting and then inserting keeps one row per key. A null value makes the replace
            // call throw, which is caught and reported as (false, set-value error).
            String queryString = String.format("DELETE FROM %s WHERE key='%s'", tableName, escapeSql(keyName));
            database.execSQL(queryString);
            queryString = String.format("INSERT INTO %s ('key','value') VALUES ('%s','%s')", tableName, escapeSql(keyName), value.replace("'", "''"));
            database.execSQL(queryString);
        }

        catch(Exception e) {
            retCode = resources.getString(R.string.database_set_value_error);
            Log.e("DBManager setValue()", "Error setting value in table " + tableName);
            e.printStackTrace();
            retPair = new Pair(false, retCode);
            return retPair;
        }

        // Return true if everything is fine
        retPair = new Pair(true, retCode);
        return retPair;
    }

    public boolean addFavorite(String url, String title, String view) {

        // Rejects null values and the literal text null for url and title; view is not checked and
        // is stored as the text null when null.
        if(url != null && !url.equals("null") && title != null && !title.equals("null")) {
            // Removes any existing row for the url without touching its icon, so re-adding
            // refreshes the timestamp; the insert is skipped if this delete fails.
            if(deleteFavorite(url, false)) {
                // ts is stored in seconds, derived by dividing the millisecond clock by 1000.
                String sqlCmd = String.format("INSERT INTO favs ('url','title','ts', 'view') VALUES ('%s','%s', %d, '%s')", escapeSql(url), escapeSql(title), System.currentTimeMillis() / 1000L, escapeSql(view));
                return executeSql(sqlCmd);
            }
        }

        return false;
    }

    public boolean addHistory(String url, String title, String view) {

        if(url != null && !url.equals("null") && title != null && !title.equals("null")) {
            // Trimming happens before the insert, so the new entry itself is never trimmed away.
            trimHistory();
            if(deleteHistory(url, false)) {
                String sqlCmd = String.format("INSERT INTO history ('url','title','ts', 'view') VALUES ('%s','%s', %d, '%s')", escapeSql(url), escapeSql(title), System.currentTimeMillis() / 1000L, escapeSql(view));
                return executeSql(sqlCmd);
            }
        }

        return false;
    }

    public boolean clearHistory() {

        // Removes every history row but leaves the icon files in place, unlike removeHistory.
        String sql = "DELETE FROM history WHERE 1";
        return executeSql(sql);
    }

    public boolean removeFavorite(String url) {

        return deleteFavorite(url, true);
    }

    public boolean deleteFavorite(String url, boolean delIcon) {

        String sql = String.format("DELETE FROM favs WHERE url='%s'", escapeSql(url));
        if(delIcon) {
            try {
                // The icon file is named by the raw url plus .png inside the files directory; the
                // delete result is ignored and the SQL delete runs in any case.
                File iconFile = new File(context.getFilesDir().getAbsolutePath(), String.format("%s.png", url));
                if (iconFile.exists()) {
                    iconFile.delete();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        // Returns true whenever the statement runs, even if no row matched, which lets addFavorite
        // proceed for new urls.
        return executeSql(sql);
    }

    public boolean removeHistory(String url) {

        return deleteHistory(url, true);
    }

    public boolean deleteHistory(String url, boolean delIcon) {

        String sql = String.format("DELETE FROM history WHERE url='%s'", escapeSql(url));
        if(delIcon) {
            try {
                // Same icon naming and handling as for favorites, so a url stored in both tables
                // shares one icon file.
                File iconFile = new File(context.getFilesDir().getAbsolutePath(), String.format("%s.png", url));
                if (iconFile.exists()) {
                    iconFile.delete();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return executeSql(sql);
    }

    // Execute raw SQL query
    public Cursor rawQuery(String argQuery) {
        return rawQuery(argQuery, null);
    }

    // Execute raw SQL query with its values as parameters
    public Cursor rawQuery(String argQuery, String[] args) {

        Cursor cursor = null;

        // Database not open?
        if (database == null) {return cursor;}

        // Execute query
        try {
            cursor = database.rawQuery(argQuery, args);
            // The returned cursor is already on its first row; the caller must close it. Null
            // means the database is not open or the query failed.
            if(cursor != null) {cursor.moveToFirst();}
        }

        catch(Exception e) {
            Log.e("executeQuery()", "Error executing query '" + argQuery + "'");
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    // Function to execute SQL query
    public boolean executeSql(String queryString) {

        // Database not open?
        if (database == null) {return false;}

        // Execute query
        try {
            // True only means the statement ran without an exception, not that any row changed.
            database.execSQL(queryString);
        }

        catch(Exception e) {
            Log.e("DBManager executeSql()", "Error executing query '" + queryString + "'");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // Get value for key from config table
    public Pair getConfig(String keyName) {
        return getValue("config", keyName);
    }

    // Get value for key from profile table
    public Pair getProfile(String keyName) {
        return getValue("profile", keyName);
    }

    // Add or replace value for key in config table
    public Pair setConfig(String keyName, String value) {
        return setValue("config", keyName, value);
    }

    // Add or replace value for key in profile table
    public Pair setProfile(String keyName, String value) {
        return setValue("profile", keyName, value);
    }
}
