/*
 * Static helpers used by the task classes and the rest of the app. They copy and read streams into
 * text, turn SQLite cursors into JSON arrays or a JSON string that can be embedded in a script,
 * and parse numbers leniently. They also form-encode JSON objects for HTTP POST bodies, control
 * WebView touch handling, build database paths and show a modal error dialog. The class is
 * abstract and has only static members, so it is used without an instance and keeps no state
 * between calls. readAsset and readFile both delegate to readStream, and the network tasks build
 * their request bodies with toUrlEncodedForm.
 */
package app.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.peltarel.pschyrembel.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppUtils {

    /**
     * Copies source to target in chunks until end of stream. Closing the buffered wrapper also
     * closes source, but target stays open for the caller to flush and close.
     */
    public static void copyStream(InputStream source, OutputStream target) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(source);
        int bytesRead;
        byte[] buffer = new byte[4096];
        // read returns -1 only at end of stream, so a read of 0 bytes does not stop the loop; only
        // bytesRead bytes of the buffer are written each pass.
        while ((bytesRead = bis.read(buffer)) != -1) {
            target.write(buffer, 0, bytesRead);
        }
        bis.close();
    }

    /**
     * Installs a listener that consumes ACTION_MOVE events, so the WebView never sees drags and
     * cannot scroll by touch. Down and up events still pass through, so taps keep working.
     */
    public static void blockWebViewMove(WebView webView) {
        webView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
    }

    /**
     * Replaces any earlier listener with one that consumes nothing, which hands every touch event
     * back to the WebView and undoes blockWebViewMove.
     */
    public static void allowWebViewTouch(WebView webView) {
        webView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * @param db      on which to run the rawQuery method
     * @param table   from which to select
     * @param columns right after SELECT (passed as is and not filtered)
     * @param filter  one or more JOINs, ORDER BY, etc
     * @return A JSON representation of the result of the select statement
     */
    public static JSONArray queryToJsonArray(DatabaseManager db, String table,
                                             String columns, String filter) {
        JSONArray arr = new JSONArray();
        Cursor cur = null;

        try {
            // The parts are joined as raw SQL text. For example, columns "id,name", table "t" and
            // filter "ORDER BY name" give "SELECT id,name FROM t ORDER BY name".
            String sql = String.format("SELECT %s FROM %s", columns, table);
            if (filter != null && !filter.isEmpty()) {
                sql = sql + " " + filter;
            }
            cur = db.rawQuery(sql);
            if (cur != null) {
                // Rows are read from the cursor's current position until it passes the last row,
                // with no moveToFirst here. Output therefore begins wherever rawQuery leaves the
                // cursor.
                while (!cur.isAfterLast()) {
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < cur.getColumnCount(); i++) {
                        // Each value is read with getString and keyed by its column name, so
                        // numeric columns come out as JSON strings.
                        row.put(cur.getColumnName(i), cur.getString(i));
                    }
                    arr.put(row);
                    cur.moveToNext();
                }
            }
        } catch (Exception e) {
            // Any failure discards the rows gathered so far and returns an empty array, so an
            // error looks the same as a query with no rows.
            return new JSONArray();
        } finally {
            if (cur != null) {
                if (!cur.isClosed()) {
                    cur.close();
                }
            }
        }

        return arr;
    }

    public static String getDatabaseFilePath(Context context) {
        // Relies on getDatabaseDirectory ending in a slash, so the resource file name is appended
        // directly.
        return getDatabaseDirectory(context) + context.getString(R.string.database_file_name);
    }

    public static String getDatabaseDirectory(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String dataPath = "";
        try {
            // If the package lookup fails, dataPath stays empty and the method returns the bare
            // "/databases/".
            dataPath = packageManager.getPackageInfo(packageName, 0).applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        return dataPath + "/databases/";
    }

    /**
     * Integer.valueOf throws NumberFormatException for null, blank, non-numeric or out-of-range
     * text, and each of those yields 0. For example, "42" gives 42 while "4.2" gives 0.
     */
    public static int parseIntOrZero(String s) {
        int n = 0;
        try {
            n = Integer.valueOf(s);
        } catch (NumberFormatException ignore) {
        }
        return n;
    }

    /*
    @param cursor positioned at the first item
    @return a JSON array as string with curly brackets and [key, value] pairs inside
    */
    public static String cursorToJson(Cursor cursor) {
        // A null or empty cursor gives "" rather than "[]". Null columns print as the text null
        // inside quotes. The result goes into a JavaScript string literal in single quotes, so
        // each JSON escape is escaped once more: a newline is written as \\n, " as \\\", \ as
        // \\\\ and ' as \'.
        String result = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result += "";
                result += "[";  // Array open
                for (int i = 0; i < cursor.getCount(); i++) {
                    // Only the first two columns are used, by position, as key and value. A cursor
                    // with fewer than two columns adds no objects, but the brackets are still
                    // written.
                    if (cursor.getColumnCount() >= 2) {
                        String column1 = cursor.getString(0);
                        if (column1 != null) {
                            // The backslash is replaced first. Otherwise the backslashes added for
                            // quotes and newlines would be doubled again.
                            column1 = column1.replace("\\", "\\\\\\\\").replace("\"", "\\\\\"").replace("'", "\\'").replace("\n", "\\\\n");
                        }
                        String column2 = cursor.getString(1);
                        if (column2 != null) {
                            column2 = column2.replace("\\", "\\\\\\\\").replace("\"", "\\\\\"").replace("'", "\\'").replace("\n", "\\\\n");
                        }
                        result += String.format("{\"key\":\"%s\",\"value\":\"%s\"}", column1, column2);

                        // "," if it's not the last one
                        if (i < cursor.getCount() - 1) {
                            result += ",";
                        }

                    }

                    // The cursor advances once per counted row, so it ends after the last row and
                    // the caller gets it back in that position.
                    cursor.moveToNext();
                }
                result += "]";  // Array close
            }
        }

        return result;
    }

    /**
     * Works like parseIntOrZero but uses the long range. For example, "3000000000" gives
     * 3000000000 here, while parseIntOrZero would give 0.
     */
    public static long parseLongOrZero(String s) {
        long n = 0;
        try {
            n = Long.valueOf(s);
        } catch (NumberFormatException ignore) {
        }
        return n;
    }

    /**
     * Converts an integer in dp units to its actual size in pixels for a given context
     */
    public static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel. At density
        // 1.5, 10 dp gives 15.5 and becomes 15, while 3 dp gives 5.0 and becomes 5.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Gives null or "" when the cursor is null, the column name is unknown, or the value is SQL
     * NULL. Which of the two it gives depends on the flag.
     */
    public static String getColumnString(Cursor cursor, String columnName, Boolean nullAsEmptyStr) {
        String columnVal = null;

        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(columnName);
            if (columnIndex != -1) {
                columnVal = cursor.getString(columnIndex);
            }
        }

        // A false flag turns a missing value into "", and a true flag leaves it null.
        if (!nullAsEmptyStr && columnVal == null) {
            columnVal = "";
        }

        return columnVal;
    }

    public static String readStream(InputStream is) {
        try {
            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            String aux = "";

            // readLine strips line endings, and the loop appends "\n" after every line, the last
            // one included. Input "a\r\nb" therefore becomes "a\nb\n", and an empty stream gives
            // "".
            while ((aux = reader.readLine()) != null) {
                builder.append(aux).append("\n");
            }

            reader.close();

            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception, so null means a read error and differs from "" for
        // empty input.
        return null;
    }

    /**
     * Matching uses equals, so types must agree: an Integer 1 does not match a Long 1 stored in
     * the array.
     */
    public static boolean jsonArrayContains(JSONArray list, Object item) {
        if (list == null) {
            return false;
        }

        for (int i = 0; i < list.length(); i++) {
            try {
                Object element = list.get(i);

                if (element == null) {
                    if (item == null) {
                        return true;
                    }
                } else if (element.equals(item)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Keys are written as they are, and only the values are URL-encoded as UTF-8. For example,
     * {"a":"x y"} gives "a=x+y", and an empty object gives "".
     */
    public static String toUrlEncodedForm(JSONObject json) {
        Iterator<String> i = json.keys();
        Boolean first = true;
        String urlParameters = "";

        while (i.hasNext()) {
            String key = i.next();
            String value = "";

            try {
                // A value that is not a string is converted with toString, so a number 5 is sent
                // as "5".
                value = json.get(key).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The first pair has no leading "&" and every later pair gets one. Pair order follows
            // the iteration order of keys().
            if (first) {
                urlParameters = key + "=" + value;
                first = false;
            } else {
                urlParameters += "&" + key + "=" + value;
            }
        }

        return urlParameters;
    }

    /**
     * The comparison against minValue runs first. If minValue is greater than maxValue, a value
     * below minValue returns minValue and a value above it returns maxValue.
     */
    public static Comparable clamp(Comparable value, Comparable minValue, Comparable maxValue) {
        if (value.compareTo(minValue) < 0) {
            return minValue;
        }
        if (value.compareTo(maxValue) > 0) {
            return maxValue;
        }
        return value;
    }

    /**
     * Returns null if the asset cannot be opened or read, because readStream also reports its
     * failures as null.
     */
    public static String readAsset(AssetManager assets, String file) {
        String ans = null;
        try {
            InputStream in = assets.open(file);
            ans = AppUtils.readStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ans;
    }

    /**
     * Like readAsset, but for a file on disk; a missing or unreadable file gives null.
     */
    public static String readFile(File file) {
        String ans = null;
        try {
            FileInputStream in = new FileInputStream(file);
            ans = AppUtils.readStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ans;
    }

    public static void showError(Context context, String msg) {
        showDialog(context, "Fehler", msg);
    }

    private static void showDialog(Context context, String title, String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // The dialog cannot be cancelled with back or an outside tap, so only the neutral button
        // closes it.
        alertDialog.setCancelable(false);
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setNeutralButton(context.getString(R.string.button_error_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        alertDialog.create().show();
    }
}
