/*
 * Robolectric tests of account handling in MainActivity: login, logout, registration, restoring a
 * stored session, products taken from the session header, usage pings, feedback and PDF export.
 * Each test starts from a launched activity with the content database installed, calls app
 * functions by name with a JSON argument array through Device.call, waits with Device.settle or
 * Device.until, and then checks the requests ApiServer recorded and the javascript URLs loaded
 * into the web views. The lookup helpers return the last match, so a repeated call is judged by
 * its newest effect.
 */
package com.peltarel.pschyrembel;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.service.AppUtils;
import app.service.AsyncTaskRunner;
import app.service.DatabaseManager;
import app.service.FeedbackTask;
import app.service.LoginTask;
import host.ApiServer;
import host.Device;
import host.DeviceWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class AccountTest {

    private MainActivity activity;
    private DatabaseManager db;

    @Before
    public void launch() throws Exception {
        Device.installContentDatabase();
        activity = Device.launch();
        db = activity.getDatabaseManager();
    }

    /**
     * Credentials are given to profiledata in Base64 without line breaks.
     */
    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private void credentials(String user, String password) {
        Device.call("profiledata", "[\"username\",\"" + b64(user) + "\"]");
        Device.call("profiledata", "[\"password\",\"" + b64(password) + "\"]");
    }

    /**
     * Scans every URL loaded into the content view and keeps the last propagateSessionData call,
     * the newest session state; null if there was none.
     */
    private String lastSession() {
        String last = null;
        for (String load : Device.loads(activity.findViewById(R.id.content_view)))
            if (load.startsWith("javascript:try { propagateSessionData("))
                last = load;
        return last;
    }

    /**
     * Returns the latest recorded request for the path, or null when none was made.
     */
    private Map<String, String> request(String path) {
        Map<String, String> last = null;
        for (Map<String, String> r : ApiServer.REQUESTS)
            if (r.get("path").equals(path))
                last = r;
        return last;
    }

    @Test
    public void loginOpensHeldArticlesAndLogoutEndsIt() throws Exception {
        credentials("arzt@example.org", "geheim");
        Device.call("loginwanted", "[\"1\"]");
        Device.settle();
        // The server receives the password decoded, although it was passed through b64 above.
        assertEquals("geheim", request("/api/login").get("password"));
        assertTrue(lastSession().contains("\"email\":\"arzt@example.org\""));
        // userIsAuthorized with 1 in the menu view shows the login reached the menu too.
        assertTrue(Device.loads(activity.findViewById(R.id.menu_view)).stream().anyMatch(l -> l.startsWith("javascript:try { userIsAuthorized(1, ")));
        Device.call("click", "[\"article\",\"content://pschyrembel/herzinsuffizienz\"]");
        Device.settle();
        // After login the held article renders without the subscription notice.
        assertFalse(Device.page(Device.topPage()).contains("mit einem Abonnement. <a"));

        // Clearing the record makes request below see only what the logout sent.
        ApiServer.REQUESTS.clear();
        Device.call("loginwanted", "[\"0\"]");
        Device.settle();
        // After logout the tracking request carries an empty X-JSON header and the hld product is
        // gone.
        assertEquals("", request("/api/trackApp").get("X-JSON"));
        assertFalse(activity.hasProduct("hld"));
        assertTrue(lastSession().contains("\"authenticated\":\"false\""));
    }

    @Test
    public void storedSessionIsRestoredAndAnonymousOneLogsInAgain() throws Exception {
        // A stored session without a user, plus stored credentials and loginWanted 1, is set
        // before a fresh launch, so startup has to restore it and log in again.
        db.setConfig("X-JSON", ApiServer.session(null, null));
        db.setProfile("username", b64("student@example.org"));
        db.setProfile("password", b64("lernen"));
        db.setProfile("loginWanted", "1");
        activity = Device.launch();
        // Polled, since the login runs in the background after launch.
        assertTrue(Device.until(() -> lastSession() != null && lastSession().contains("student@example.org")));
        assertEquals("lernen", request("/api/login").get("password"));
    }

    @Test
    public void wrongPasswordAndTakenNameCarryTheServersMessage() throws Exception {
        credentials("arzt@example.org", "falsch");
        Device.call("loginwanted", "[\"1\"]");
        Device.settle();
        // A 403 keeps both the server's message and the status code in the session data.
        assertTrue(lastSession().contains("\"lastLoginErrorMessage\":\"Benutzername oder Passwort falsch.\""));
        assertTrue(lastSession().contains("\"lastResponseStatusCode\":403"));

        // The same credentials again fail registration with the server's message for a taken name;
        // fresh ones then register and the session shows the new email.
        Device.call("regwanted", "[\"1\"]");
        Device.settle();
        assertTrue(lastSession().contains("\"lastLoginErrorMessage\":\"Dieser Benutzername ist vergeben.\""));

        credentials("neu@example.org", "passwort");
        Device.call("regwanted", "[\"1\"]");
        Device.settle();
        assertTrue(lastSession().contains("\"email\":\"neu@example.org\""));
    }

    @Test
    public void otherStatusGivesTheGenericMessage() throws Exception {
        // An unknown API path must end in the generic login message, with no 4xx status put into
        // the session.
        new LoginTask().execute(new String[]{"https://www.medlexicon.example/api/unbekannt/login", b64("a"), b64("b"), null}).get();
        Device.settle();
        assertTrue(lastSession().contains("\"lastLoginErrorMessage\":\"Login fehlgeschlagen.\""));
        assertFalse(lastSession().contains("lastResponseStatusCode\":4"));
    }

    @Test
    public void sessionHeaderDecidesProducts() throws Exception {
        // The products argument is a comma list, so pschy,hld grants hld but not debug.
        activity.applyAuth(ApiServer.session("arzt@example.org", "pschy,hld"));
        Device.settle();
        assertTrue(activity.hasProduct("hld"));
        assertFalse(activity.hasProduct("debug"));
        assertEquals("arzt@example.org", activity.getEmail());
        // applyAuthResult with an empty session removes the products and the email again.
        activity.applyAuthResult(ApiServer.session(null, null), true, null);
        Device.settle();
        assertFalse(activity.hasProduct("hld"));
        assertNull(activity.getEmail());
    }

    @Test
    public void dataPingSendsQueuedRowsAndDeletesExactlyThose() throws Exception {
        // 55 queued rows with ts 0 to 54 plus the ping make 56; the wait ends once a trackApp
        // request was seen and fewer than 56 rows are left.
        for (int i = 0; i < 55; i++)
            db.executeSql("INSERT INTO dataping (k, v, ts) VALUES ('View', 'x" + i + "', " + i + ")");
        Device.call("ping", "[\"ArticleShown\",\"insulin\"]");
        assertTrue(Device.until(() -> request("/api/trackApp") != null && AppUtils.queryToJsonArray(db, "dataping", "ID", "").length() < 56));
        Map<String, String> sent = request("/api/trackApp");
        assertEquals("Android", sent.get("os"));
        String coll = new String(Base64.decode(sent.get("coll"), Base64.NO_WRAP), StandardCharsets.UTF_8);
        assertTrue(coll.contains("\"v\":\"x0\""));
        // The first row by ts must now be x50: the oldest 50 rows, x0 to x49, were deleted and the
        // rest kept.
        assertTrue(Device.until(() -> AppUtils.queryToJsonArray(db, "dataping", "v", "ORDER BY ts").toString().startsWith("[{\"v\":\"x50\"}")));
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        Device.call("click", "[\"feedback\",\"insulin\",\"Insulin\"]");
        Device.settle();
        WebView page = Device.topPage();
        Device.call("profiledata", "[\"commentname\",\"Anna\"]");
        Device.call("profiledata", "[\"commentusername\",\"anna@example.org\"]");
        Device.call("profiledata", "[\"commenttext\",\"Gut.\"]");
        Device.call("profiledata", "[\"commentsubject\",\"Insulin\"]");
        Device.call("debug", "[\"send_feedback\"]");
        assertTrue(Device.until(() -> Device.loads(page).contains("javascript:try { feedback_success(true)} catch(err) { }")));
        assertEquals("Gut.", request("/api/feedback/").get("message"));
        // An empty comment text makes send_feedback report failure.
        db.setProfile("commenttext", "");
        Device.call("debug", "[\"send_feedback\"]");
        assertTrue(Device.until(() -> Device.loads(page).contains("javascript:try { feedback_success(false)} catch(err) { }")));
        // a network error is reported as a failure too
        DeviceWebView.LOADS.clear();
        // Clearing the loads first makes sure the false seen next comes from this task, not from
        // the empty-text attempt above.
        new FeedbackTask().execute(new String[]{"https://offline.medlexicon.example/api/feedback/", "Anna", "anna@example.org", "Gut.", "Insulin", null});
        assertTrue(Device.until(() -> Device.loads(page).contains("javascript:try { feedback_success(false)} catch(err) { }")));
    }

    @Test
    public void failedTaskReachesItsErrorHandler() throws Exception {
        List<Exception> errors = new ArrayList<>();
        // An exception thrown in doInBackground must reach onError exactly once.
        new AsyncTaskRunner() {
            protected Object doInBackground(Object... args) {
                throw new IllegalStateException("kaputt");
            }

            protected void onError(Exception ex) {
                errors.add(ex);
            }
        }.execute();
        assertTrue(Device.until(() -> errors.size() == 1));
    }

    @Test
    public void pdfOfAHeldArticleIsShared() throws Exception {
        Device.call("click", "[\"article\",\"content://pschyrembel/diabetes-mellitus\"]");
        Device.settle();
        Device.call("render_pdf", "[\"diabetes-mellitus\"]");
        Device.settle();
        // Without a subscription render_pdf posts nothing to the export endpoint.
        assertNull(request("/pdf/export.php"));
        activity.applyAuth(ApiServer.session("arzt@example.org", "pschy"));
        Device.settle();
        // request returns the last export post, which must be the held article's and name the
        // user.
        Device.call("render_pdf", "[\"webpages/bmi\"]");
        Device.call("render_pdf", "[\"diabetes-mellitus\"]");
        assertTrue(Device.until(() -> shadowOf(activity).peekNextStartedActivity() != null));
        String posted = new String(Base64.decode(request("/pdf/export.php").get("content"), Base64.NO_WRAP), StandardCharsets.UTF_8);
        assertTrue(posted.contains("Artikel diabetes-mellitus") && posted.contains("arzt@example.org"));
        // The started activity is a chooser wrapping the share intent; the PDF goes out through
        // the FileProvider URI and the cached file must begin with %PDF.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri pdf = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.peltarel.pschyrembel.fileprovider/pdf/pschyrembel.pdf", pdf.toString());
        byte[] file = Files.readAllBytes(new File(activity.getExternalCacheDir(), "pschyrembel.pdf").toPath());
        assertEquals("%PDF", new String(file, 0, 4, StandardCharsets.US_ASCII));
        assertTrue(Device.loads(Device.topPage()).contains("javascript:try { close_pdf()} catch(err) { }"));
    }
}
