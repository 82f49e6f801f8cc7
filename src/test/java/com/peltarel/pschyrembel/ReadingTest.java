/*
 * Robolectric tests of reading: the start screen, articles opened as pages, the product gate,
 * search, further results, menu content pages and a fetched evaluation page. Each test installs
 * the content database and launches MainActivity. The helper open clicks an article, settles and
 * returns the page of the topmost web view, which for articles is a new page above the content
 * view. scriptOn and decodedResults read the scripts a view has loaded; decodedResults takes the
 * last matching one and decodes its Base64 html field.
 */
package com.peltarel.pschyrembel;

import android.util.Base64;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import host.ApiServer;
import host.Device;
import host.DeviceWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class ReadingTest {

    private MainActivity activity;
    private WebView content;

    @Before
    public void launch() throws Exception {
        Device.installContentDatabase();
        activity = Device.launch();
        content = activity.findViewById(R.id.content_view);
    }

    private String open(String url) throws Exception {
        Device.call("click", "[\"article\",\"" + url + "\"]");
        Device.settle();
        return Device.page(Device.topPage());
    }

    private boolean scriptOn(WebView view, String start) {
        for (String load : Device.loads(view))
            if (load.startsWith("javascript:try { " + start))
                return true;
        return false;
    }

    private String decodedResults(WebView view, String function) {
        String last = null;
        for (String load : Device.loads(view))
            if (load.startsWith("javascript:try { " + function))
                last = load;
        // Takes the html field of the last match and turns JSON-escaped slashes back into plain
        // ones, since "/" belongs to the Base64 alphabet.
        String b64 = last.replaceFirst("(?s).*\"html\":\"([^\"]*)\".*", "$1").replace("\\/", "/");
        return new String(Base64.decode(b64, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    @Test
    public void startShowsMenuAndDashboard() {
        assertEquals("view_dashboard", activity.getCurrentViewName());
        // The dashboard in the content view holds an SVG rect, and the menu lists neueste_artikel.
        assertTrue(Device.page(content).contains("<rect"));
        assertTrue(Device.page(activity.findViewById(R.id.menu_view)).contains("neueste_artikel"));
    }

    @Test
    public void articleOpensAsPageAndGoesBack() throws Exception {
        String page = open("content://pschyrembel/diabetes-mellitus");
        // Articles open as a new page above the content view.
        assertNotSame(content, Device.topPage());
        // Without a session this article shows the subscription note.
        assertTrue(page.contains("Den vollständigen Artikel lesen Sie mit einem Abonnement"));
        assertTrue(page.contains("data-product=\"pschy\""));

        Device.link("content://pschyrembel/insulin");
        Device.settle();
        assertTrue(Device.page(Device.topPage()).contains("Blutzuckersenkendes Hormon"));

        Device.call("goback", "[]");
        activity.onBackPressed();
        Device.settle();
        activity.onBackPressed();
        // After stepping back through the opened pages, the last back press shows the exit toast
        // instead of closing.
        assertEquals("Zum Beenden erneut Zurück drücken", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void productGateDecidesTheView() throws Exception {
        assertTrue(open("content://pschyrembel/insulin").contains("Blutzuckersenkendes Hormon"));
        // Insulin shows its text together with the subscription note.
        assertTrue(Device.page(Device.topPage()).contains("mit einem Abonnement. <a"));
        activity.applyAuth(ApiServer.session("arzt@example.org", "pschy"));
        Device.settle();
        String full = open("content://pschyrembel/diabetes-mellitus");
        assertTrue(full.contains("Therapie mit <a href=\"content://pschyrembel/insulin\">"));
        assertFalse(full.contains("mit einem Abonnement. <a"));
        // This article stays gated even with the session, so the gate depends on the article, not
        // only on being logged in.
        assertTrue(open("content://pschyrembel/herzinsuffizienz").contains("mit einem Abonnement. <a"));
        String calc = open("content://pschyrembel/webpages/bmi");
        assertTrue(calc.contains("<div class=\"medcalc_intro\">"));
        // No script tag may be opened directly inside another in the calculator page.
        assertFalse(calc.matches("(?s).*<script[^>]*>\\s*<script.*"));
        assertTrue(open("content://pschyrembel/webpages/nyha").contains("NYHA IV: Beschwerden in Ruhe"));
    }

    @Test
    public void searchNeedsThreeCharacters() throws Exception {
        WebView results = activity.findViewById(R.id.headerbottom_view);
        Device.call("getresults", "[\"autocomplete\",\"diab\",\"true\"]");
        // With "true" the results go to headerbottom_view; with "false" they go to the content
        // view as displaySearchAuto.
        assertTrue(Device.until(() -> decodedResults(results, "androidDisplaySearchResults").contains("Diabetes mellitus")));
        Device.call("getresults", "[\"autocomplete\",\"herz\",\"false\"]");
        assertTrue(Device.until(() -> scriptOn(content, "displaySearchAuto")));
        assertTrue(decodedResults(content, "displaySearchAuto").contains("class=\"hld herold\""));
        Device.call("getresults", "[\"autocomplete\",\"di\",\"true\"]");
        Device.settle();
        // Two characters give an empty html result.
        assertEquals("", decodedResults(results, "androidDisplaySearchResults"));
    }

    @Test
    public void moreResultsLeaveOutTheCurrentPage() throws Exception {
        open("content://pschyrembel/diabetes-mellitus");
        WebView page = Device.topPage();
        Device.call("moreresults", "[\"diabetes\",\"content://pschyrembel/diabetes-mellitus.NA.html\"]");
        Device.settle();
        // The count of 3 leaves out the page passed as the current url.
        assertTrue(scriptOn(page, "moreResultsAvailableCallback(3)"));
        Device.call("getresults", "[\"summary\",\"content://pschyrembel/diabetes-mellitus\",\"Diabetes\"]");
        Device.call("getresults", "[\"summary\",\"null\",\"x\"]");
        Device.settle();
        // The summary with url "null" shows no bubble, so only one showSummaryBubble load exists.
        assertEquals(1, Device.loads(page).stream().filter(l -> l.startsWith("javascript:try { showSummaryBubble")).count());

        Device.call("menuclick", "[\"more_results\",\"diabetes\",\"content://pschyrembel/diabetes-mellitus.html\"]");
        Device.settle();
        String list = Device.page(content);
        assertTrue(list.contains("Insulin") && list.contains("Herzinsuffizienz") && list.contains("class=\"herold\""));
        // The list rendered in the content view omits the current article.
        assertFalse(list.contains(">Diabetes mellitus<"));
    }

    @Test
    public void contentPagesShowTheirText() throws Exception {
        // Each pair is a menu key and text its page must show; an embedded "," adds a second
        // argument to the JSON array.
        String[][] pages = {{"kontakt", "redaktion@lexicon.example"}, {"impressum", "Musterstraße"},
                {"datenschutz", "Wir speichern"}, {"disclaimer", "keinen Arztbesuch"}, {"calc_overview", "BMI-Rechner"},
                {"lab_overview", "HbA1c"}, {"classification_overview", "NYHA-Klassifikation"},
                {"krankheiten_und_therapie", "Stoffwechsel"}, {"neueste_artikel", "Insulin-Schemata"},
                {"herold", "Herzinsuffizienz"}, {"herold_ad", "im Abonnement"},
                {"articlesummary\",\"content://pschyrembel/diabetes-mellitus", "chronisch erhöhter Blutzucker"},
                {"unbekannt\",\"eins", "Parameter 0 = eins"}};
        for (String[] p : pages) {
            Device.call("menuclick", "[\"" + p[0] + "\"]");
            Device.settle();
            assertTrue(p[0], Device.page(content).contains(p[1]));
        }
        // Menu pages render in the content view without opening a page above it.
        assertSame(content, Device.topPage());
    }

    @Test
    public void evaluationShowsTheFetchedPage() throws Exception {
        // Port 0 lets the loopback server take any free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/bericht.html", exchange -> {
            byte[] body = "<p>Bericht von heute</p>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String host = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
            Device.call("profiledata", "[\"vorname\",\"" + host + "\"]");
            // Profile entries vorname and nachname give the host and path the evaluate page
            // fetches.
            Device.call("profiledata", "[\"nachname\",\"bericht.html\"]");
            Device.call("menuclick", "[\"evaluate\"]");
            Device.settle();
            assertTrue(Device.page(content).contains("Bericht von heute"));
            // the fetched page resolves its own links and runs in its own origin, without file access
            assertEquals(host + "/bericht.html", shadowOf(content).getLastLoadDataWithBaseURL().baseUrl);
            assertFalse(content.getSettings().getAllowUniversalAccessFromFileURLs());
            assertFalse(content.getSettings().getAllowFileAccessFromFileURLs());
        } finally {
            server.stop(0);
        }
    }
}
