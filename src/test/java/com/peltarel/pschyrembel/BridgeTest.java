/*
 * Robolectric tests of the bridge commands the page calls through Device.call: sharing, mailing
 * the database, store and browser links, vibration, the sayhello callbacks, screenshots, the
 * permission view, the subscription view and logging. Results are read from the intents the
 * activity starts, from Robolectric shadows and from the javascript URLs loaded into the content
 * view.
 */
package com.peltarel.pschyrembel;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import app.service.AppUtils;
import host.Device;
import host.DeviceWebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class BridgeTest {

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        Device.installContentDatabase();
        activity = Device.launch();
    }

    /**
     * Some commands wrap their intent in a chooser; unwrapping it lets tests check the inner
     * intent either way.
     */
    private Intent started() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /**
     * Callbacks arrive as a javascript URL wrapping the script in try/catch; only that exact form
     * counts.
     */
    private boolean ran(String script) {
        return Device.loads(activity.findViewById(R.id.content_view)).contains("javascript:try { " + script + "} catch(err) { }");
    }

    @Test
    public void shareSendsTitleAndUrl() {
        Device.call("debug", "[\"share\",\"https://lexicon.example/insulin\",\"Insulin\"]");
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text is newline, URL, blank line, title, blank line.
        assertEquals("\nhttps://lexicon.example/insulin\n\nInsulin\n\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void databaseAndFeedbackMails() throws Exception {
        Device.call("debug", "[\"senddb\"]");
        Intent mail = started();
        assertEquals("message/rfc822", mail.getType());
        // the copy goes out through the FileProvider, readable by the mail app
        assertEquals("content://com.peltarel.pschyrembel.fileprovider/pdf/app.db", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The read grant lets the mail app open the copy, which must equal the database file byte
        // for byte.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(new File(AppUtils.getDatabaseFilePath(activity)).toPath()),
                Files.readAllBytes(new File(activity.getExternalCacheDir(), "app.db").toPath()));
        // senddb2 addresses the feedback mailbox; after checkActivities(true) no activity is found
        // for the intent, so the same command shows the no-mail-app alert instead.
        Device.call("debug", "[\"senddb2\"]");
        assertArrayEquals(new String[]{"feedback@lexicon.example"}, started().getStringArrayExtra(Intent.EXTRA_EMAIL));
        shadowOf(activity.getApplication()).checkActivities(true);
        Device.call("debug", "[\"senddb2\"]");
        assertEquals("Es ist kein E-Mail-Programm installiert.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void storeAndBrowserLinks() {
        Device.call("debug", "[\"gotostore\"]");
        // The store link uses the market scheme with the package id; an extbrowser link is opened
        // as http in the browser.
        assertEquals("market://details?id=com.peltarel.pschyrembel", started().getDataString());
        Device.call("http", "[\"https://lexicon.example/\"]");
        assertEquals("https://lexicon.example/", started().getDataString());
        Device.link("extbrowser://lexicon.example/a");
        assertEquals("http://lexicon.example/a", started().getDataString());
    }

    @Test
    public void vibrateScreenshotAndCallbacks() throws Exception {
        Device.call("debug", "[\"vibrate\"]");
        // The vibration lasts 100 ms.
        assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Device.call("sayhello", "[\"Anna\"]");
        assertTrue(ran("onSuccess('{\"result\":\"Anna\"}')"));
        // Without its argument sayhello reports the missing argument through onError instead of
        // onSuccess.
        Device.call("sayhello", "[]");
        assertTrue(ran("onError('{\"error\":\"Error calling function sayhello. Error : Missing argument\"}')"));

        Device.call("click", "[\"article\",\"content://pschyrembel/insulin\"]");
        Device.settle();
        // The page is scrolled before the screenshot; the image is named after the article and
        // written in the background, so the test polls for a non-empty file.
        Device.topPage().scrollTo(0, 25);
        Device.call("debug", "[\"screenshot\"]");
        assertTrue(Device.until(() -> new File(activity.getFilesDir(), "insulin.png").length() > 0));
    }

    @Test
    public void deniedPermissionShowsItsViewAndReloads() throws Exception {
        Device.call("menuclick", "[\"ladescreen\"]");
        // Request code 5 with both storage permissions denied switches to the permission view;
        // reloadpermission returns to the loading screen that asked.
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("view_permission", activity.getCurrentViewName());
        Device.call("reloadpermission", "[]");
        assertEquals("view_ladescreen", activity.getCurrentViewName());
    }

    @Test
    public void subscriptionViewAndSmallCommands() throws Exception {
        Device.call("debug", "[\"abo3\"]");
        Device.settle();
        assertTrue(Device.page(Device.topPage()).contains("buypremium"));
        Device.call("debug", "[\"hidenotification\"]");
        assertTrue(ran("closeNotification('')"));
        WebView page = Device.topPage();
        // rubberband 1 makes the top page overscroll always.
        Device.call("viewcmd", "[\"rubberband\",\"1\"]");
        assertEquals(View.OVER_SCROLL_ALWAYS, page.getOverScrollMode());
        Device.call("log_message", "[\"Hallo\"]");
        // An unknown function name is only logged under WebViewInterface, while log_message writes
        // to LOG_MESSAGE.
        Device.call("gibtsnicht", "[]");
        assertTrue(ShadowLog.getLogsForTag("LOG_MESSAGE").get(0).msg.equals("Hallo"));
        assertTrue(ShadowLog.getLogsForTag("WebViewInterface").get(0).msg.equals("Unknown function gibtsnicht"));
    }
}
