/*
 * Robolectric tests that drive the app's JavaScript bridge through Device.call and then check
 * database rows, view visibility, scripts loaded into web views and rendered pages. Each test
 * installs the content database, launches MainActivity and keeps its DatabaseManager for direct
 * queries and writes. The helper rows turns a table into an exact JSON string, and ran looks for a
 * script among a view's loads. Calls that render something are followed by Device.settle before
 * the result is read, and asynchronous results are polled with Device.until.
 */
package com.peltarel.pschyrembel;

import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import org.json.JSONArray;

import app.service.AppUtils;
import app.service.DatabaseManager;
import host.ApiServer;
import host.Device;
import host.DeviceWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class ProfileTest {

    private MainActivity activity;
    private DatabaseManager db;

    @Before
    public void launch() throws Exception {
        // Installed before launch; StartTest shows that without it the activity opens on the
        // loading screen instead of the dashboard.
        Device.installContentDatabase();
        activity = Device.launch();
        db = activity.getDatabaseManager();
    }

    /**
     * Returns url, title and view of every row ordered by ts as one JSON array string, so
     * assertions compare both content and order exactly.
     */
    private String rows(String table) {
        return AppUtils.queryToJsonArray(db, table, "url,title,view", "ORDER BY ts").toString();
    }

    /**
     * Matches only a script loaded in the app's exact try/catch wrapper, character for character,
     * including no space before the closing brace.
     */
    private boolean ran(int viewId, String script) {
        return Device.loads(activity.findViewById(viewId)).contains("javascript:try { " + script + "} catch(err) { }");
    }

    @Test
    public void favoritesAreStoredListedAndRemoved() throws Exception {
        Device.call("addtofavs", "[\"insulin\",\"Insulin\"]");
        Device.call("addtofavs", "[\"insulin\",\"Insulin\",\"article\"]");
        Device.call("addtofavs", "[\"leer\",\"null\"]");
        // One insulin row survives the two calls, carrying view article, and the entry whose title
        // is the string "null" is not stored.
        assertEquals("[{\"url\":\"insulin\",\"title\":\"Insulin\",\"view\":\"article\"}]", rows("favs"));
        Device.call("openfavs", "[]");
        Device.settle();
        // The same history_view web view also shows the favourites list.
        WebView list = activity.findViewById(R.id.history_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The list item id is the stored url and its class carries the product and the view.
        assertTrue(Device.page(list).contains("<li id=\"insulin\" class=\"pschy article\">"));
        Device.call("closefavs", "[]");
        Device.settle();
        assertEquals(View.GONE, list.getVisibility());
        Device.call("removefromfavs", "[\"insulin\"]");
        assertEquals("[]", rows("favs"));
    }

    @Test
    public void historyIsStoredWithAScreenshotListedAndCleared() throws Exception {
        Device.call("click", "[\"article\",\"content://pschyrembel/insulin\"]");
        Device.settle();
        Device.topPage().scrollTo(0, 40);
        Device.call("addtohistory", "[\"insulin\",\"Insulin\"]");
        Device.call("addtohistory", "[\"diabetes-mellitus\",\"Diabetes mellitus\"]");
        // The screenshot is written asynchronously, so the test polls until a non-empty file named
        // after the url appears in the files directory.
        assertTrue(Device.until(() -> new File(activity.getFilesDir(), "insulin.png").length() > 0));
        Device.call("togglehistory", "[]");
        Device.settle();
        String page = Device.page(activity.findViewById(R.id.history_view));
        assertTrue(page.contains("Insulin") && page.contains("Diabetes mellitus"));
        Device.call("removefromhistory", "[\"insulin\"]");
        // Removing one url leaves the other history row in place.
        assertFalse(rows("history").contains("insulin"));
        Device.call("clearhistory", "[]");
        assertEquals("[]", rows("history"));
    }

    @Test
    public void profileDataIsStoredAndPushed() throws Exception {
        Device.call("profiledata", "[\"vorname\",\"Anna\"]");
        assertEquals("Anna", db.getProfile("vorname").first);
        // The push to the menu view carries the whole profile, including the existing
        // fontsizerange of 100, not just the changed key.
        assertTrue(ran(R.id.menu_view, "propagateProfileData('[{\"key\":\"fontsizerange\",\"value\":\"100\"},{\"key\":\"vorname\",\"value\":\"Anna\"}]')"));
        activity.applyAuth(ApiServer.session("arzt@example.org", "pschy"));
        Device.call("click", "[\"einstellungen\"]");
        Device.settle();
        // After a session is applied, the settings page shows the session's email in the
        // session_email span.
        assertTrue(Device.page(Device.topPage()).contains("<span id=\"session_email\">arzt@example.org</span>"));
    }

    @Test
    public void fontSliderAndMagnify() throws Exception {
        View slider = activity.findViewById(R.id.fontslider_view);
        db.setProfile("fontsizerange", "180");
        Device.call("magnify", "[\"2\"]");
        assertEquals(View.VISIBLE, slider.getVisibility());
        // Although the stored size is 180, mode 2 runs setFontsize(100) on the content view.
        assertTrue(ran(R.id.content_view, "setFontsize(100)"));
        Device.call("magnify", "[\"3\"]");
        assertEquals(View.GONE, slider.getVisibility());
        Device.call("magnify", "[\"1\"]");
        Device.call("magnify_abs", "[120]");
        assertTrue(ran(R.id.header_view, "magnify()"));
        // The absolute value reaches the header as a JSON object inside a quoted string, hence the
        // escaped inner quotes.
        assertTrue(ran(R.id.header_view, "magnify_abs(\"{\\\"value\\\":120}\")"));
    }

    @Test
    public void headerFollowsScrollingAndMenuToggles() throws Exception {
        View header = activity.findViewById(R.id.header_container);
        Device.call("click", "[\"article\",\"content://pschyrembel/insulin\"]");
        Device.settle();
        Device.call("headerscroll", "[\"1\",\"cb\"]");
        // The callback id passed with headerscroll comes back as the result of onSuccess.
        assertTrue(ran(R.id.content_view, "onSuccess('{\"result\":\"cb\"}')"));
        Device.call("header_visible", "[\"1\"]");
        Device.settle();
        assertEquals(0f, header.getTranslationY(), 0f);
        Device.topPage().scrollTo(0, 30);
        // Header offset mirrors the scroll position: scrolling to 30 gives -30, back to 10 gives
        // -10.
        assertEquals(-30f, header.getTranslationY(), 0f);
        Device.topPage().scrollTo(0, 10);
        assertEquals(-10f, header.getTranslationY(), 0f);
        Device.call("headerscroll", "[\"0\",\"cb\"]");
        Device.topPage().scrollTo(0, 60);
        // With headerscroll 0 the header stops following: scrolling to 60 leaves it at -10.
        assertEquals(-10f, header.getTranslationY(), 0f);

        WebView menu = activity.findViewById(R.id.menu_view);
        Device.call("togglemenu", "[]");
        Device.settle();
        assertEquals(View.VISIBLE, menu.getVisibility());
        Device.call("propagate_side_menu", "[]");
        assertTrue(Device.loads(menu).stream().anyMatch(l -> l.startsWith("javascript:try { propagateMenu('{\"calc\":\"")));
        ((WebViewInterface) org.robolectric.Shadows.shadowOf(Device.topPage()).getJavascriptInterface("Android")).getSearchResultsHeight(40);
        Device.settle();
        // The height passed to getSearchResultsHeight is in dp and is applied to headerbottom_view
        // in pixels.
        assertEquals(AppUtils.dpToPx(40, activity), activity.findViewById(R.id.headerbottom_view).getLayoutParams().height);
    }

    @Test
    public void hintShowsOnce() throws Exception {
        View hint = activity.findViewById(R.id.hint);
        Device.call("debug", "[\"abo\"]");
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertTrue(Device.page(activity.findViewById(R.id.hint_view)).contains("Mit dem Stern"));
        Device.call("debug", "[\"closehelp\"]");
        assertEquals(View.GONE, hint.getVisibility());
        Device.call("debug", "[\"abo\"]");
        // The hint appears on the first abo call only; after closehelp a repeat call keeps it
        // hidden.
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void favoriteAndHistoryRowsAreReplacedAndTrimmed() {
        assertTrue(db.addFavorite("a", "Erst", "article"));
        assertTrue(db.addFavorite("a", "Dann", "article"));
        assertFalse(db.addFavorite("null", "x", "article"));
        // A second addFavorite for the same url replaces the title (Erst becomes Dann), and url
        // "null" is refused with false.
        assertEquals("[{\"url\":\"a\",\"title\":\"Dann\",\"view\":\"article\"}]", rows("favs"));
        // Rows with ts 0 to 59 are inserted directly, bypassing addHistory and its trimming.
        for (int i = 0; i < 60; i++)
            db.executeSql("INSERT INTO history (url, title, ts, view) VALUES ('h" + i + "', 't', " + i + ", 'article')");
        assertTrue(db.addHistory("neu", "Neu", "article"));
        Cursor c = db.rawQuery("SELECT count(*), min(ts) FROM history");
        assertEquals(50, c.getInt(0));
        // 60 rows plus the new one make 61; trimming keeps 50, dropping the 11 oldest (ts 0 to
        // 10), so the smallest ts left is 11.
        assertEquals(11, c.getInt(1));
        c.close();
        assertTrue(db.removeHistory("neu"));
        assertFalse(rows("history").contains("neu"));
    }

    @Test
    public void cursorAndQueryToJson() throws Exception {
        Cursor empty = db.rawQuery("SELECT key, value FROM config WHERE key = 'none'");
        // An empty cursor yields an empty string, while queryToJsonArray yields "[]" even for a
        // missing table.
        assertEquals("", AppUtils.cursorToJson(empty));
        empty.close();
        assertEquals("[]", AppUtils.queryToJsonArray(db, "favs", "url", "").toString());
        assertEquals("[]", AppUtils.queryToJsonArray(db, "no_such_table", "url", "").toString());
        db.setProfile("zeilen", "a\nb");
        Cursor filled = db.rawQuery("SELECT key, value FROM profile WHERE key = 'zeilen'");
        // The newline comes out as two backslashes and n: escaped once for JSON and once more for
        // the single-quoted page literal.
        assertEquals("[{\"key\":\"zeilen\",\"value\":\"a\\\\nb\"}]", AppUtils.cursorToJson(filled));
        filled.close();
        // the page reads the result through a string literal in single quotes, then as JSON
        db.setProfile("zeilen", "O'Neil \"Dr.\" a\\b");
        filled = db.rawQuery("SELECT key, value FROM profile WHERE key = 'zeilen'");
        // Dropping one backslash before each character mimics how the page reads the literal, and
        // the rest must parse as JSON with quotes, apostrophe and backslash intact.
        String fromLiteral = AppUtils.cursorToJson(filled).replaceAll("\\\\(.)", "$1");
        assertEquals("O'Neil \"Dr.\" a\\b", new JSONArray(fromLiteral).getJSONObject(0).getString("value"));
        filled.close();
        // A missing profile key gives null as the value.
        assertNull(db.getProfile("none").first);
    }
}
