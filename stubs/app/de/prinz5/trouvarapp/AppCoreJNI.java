/*
 * STAND-IN for the maker's native content engine, which can't be had here. It reads a plain SQLite
 * content database of its own small format (see stubs/host/host/ContentDatabase.java, which builds it):
 *   documents(url, type, product, work, title, body)   meta(key, value)   api_meta(key, value)
 * Every answer is read from the file that open() was given.
 */
package de.prinz5.trouvarapp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppCoreJNI {

    private static SQLiteDatabase db;

    public static synchronized boolean open(String path) {
        try {
            SQLiteDatabase opened = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            opened.rawQuery("SELECT count(*) FROM documents", null).close();
            if (db != null)
                db.close();
            db = opened;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static byte[] get(String url) {
        byte[] body = (byte[]) value("SELECT body FROM documents WHERE url=?", url, true);
        return body == null ? new byte[0] : body;
    }

    public static String getContentType(String url) {
        return text("SELECT type FROM documents WHERE url=?", url);
    }

    public static String getProductToken(String url) {
        return text("SELECT product FROM documents WHERE url=?", url);
    }

    public static String getWorkToken(String url) {
        return text("SELECT work FROM documents WHERE url=?", url);
    }

    public static String getMeta(String key) {
        return text("SELECT value FROM meta WHERE key=?", key);
    }

    public static String getApiMeta(String key) {
        return text("SELECT value FROM api_meta WHERE key=?", key);
    }

    // the first ten articles whose title or text holds the term, title matches first
    public static JSONArray search(String term) {
        return find(term, 10);
    }

    // every article whose title or text holds the term
    public static JSONArray searchMore(String term) {
        return find(term, -1);
    }

    private static JSONArray find(String term, int limit) {
        return rows("SELECT substr(url, 1, length(url) - 5) AS url, title, product AS productToken FROM documents " +
                "WHERE url LIKE 'content://%.html' AND url NOT LIKE '%.NA.html' AND url NOT LIKE '%.summary.html' AND title <> '' " +
                "AND (title LIKE ? OR CAST(body AS TEXT) LIKE ?) ORDER BY title NOT LIKE ?, title LIMIT ?",
                "%" + term + "%", "%" + term + "%", "%" + term + "%", String.valueOf(limit));
    }

    private static String text(String sql, String arg) {
        Object value = value(sql, arg, false);
        return value == null ? "" : (String) value;
    }

    private static synchronized Object value(String sql, String arg, boolean blob) {
        if (db == null)
            return null;
        Cursor c = db.rawQuery(sql, new String[]{arg});
        try {
            if (!c.moveToFirst() || c.isNull(0))
                return null;
            return blob ? c.getBlob(0) : c.getString(0);
        } finally {
            c.close();
        }
    }

    private static synchronized JSONArray rows(String sql, String... args) {
        JSONArray result = new JSONArray();
        if (db == null)
            return result;
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++)
                    row.put(c.getColumnName(i), c.getString(i));
                result.put(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        return result;
    }
}
