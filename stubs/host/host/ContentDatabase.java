/*
 * STAND-IN data: builds the content database that the engine stand-in (AppCoreJNI in stubs/app)
 * reads, from the text data in stubs/content: full.tsv (url, type, product, work, title, body),
 * meta.tsv (key, value; "api:" keys go to api_meta) and each update-<time>.tsv, whose documents
 * are laid over the full data in a database whose lastUpdate is <time>.
 */
package host;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ContentDatabase {

    public static final File DATA = new File(System.getProperty("user.dir"), "stubs/content");

    /** Builds the full database, or with an update's time the database of that update. */
    public static File build(File target, String updateTime) throws Exception {
        target.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(target, null);
        try {
            db.execSQL("CREATE TABLE documents (url TEXT PRIMARY KEY, type TEXT, product TEXT, work TEXT, title TEXT, body BLOB)");
            db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)");
            db.execSQL("CREATE TABLE api_meta (key TEXT PRIMARY KEY, value TEXT)");
            addDocuments(db, new File(DATA, "full.tsv"));
            for (String line : Files.readAllLines(new File(DATA, "meta.tsv").toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t", 2);
                ContentValues values = new ContentValues();
                values.put("key", f[0].replaceFirst("^api:", ""));
                values.put("value", f[1]);
                db.insertWithOnConflict(f[0].startsWith("api:") ? "api_meta" : "meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            if (updateTime != null) {
                addDocuments(db, new File(DATA, "update-" + updateTime + ".tsv"));
                db.execSQL("UPDATE meta SET value=? WHERE key='lastUpdate'", new Object[]{updateTime});
            }
        } finally {
            db.close();
        }
        return target;
    }

    /** The times of the updates in stubs/content, oldest first. */
    public static String[] updateTimes() {
        String[] names = DATA.list((dir, name) -> name.startsWith("update-") && name.endsWith(".tsv"));
        for (int i = 0; i < names.length; i++)
            names[i] = names[i].substring("update-".length(), names[i].length() - ".tsv".length());
        java.util.Arrays.sort(names);
        return names;
    }

    private static void addDocuments(SQLiteDatabase db, File tsv) throws Exception {
        for (String line : Files.readAllLines(tsv.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", 6);
            ContentValues values = new ContentValues();
            values.put("url", f[0]);
            values.put("type", f[1]);
            values.put("product", f[2]);
            values.put("work", f[3]);
            values.put("title", f[4]);
            values.put("body", f[5].getBytes(StandardCharsets.UTF_8));
            db.insertWithOnConflict("documents", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
