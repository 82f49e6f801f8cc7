/*
 * Startup tests: without the content database the activity shows the loading screen, and
 * DatabaseManager keeps or replaces its app database depending on a version file.
 * Device.newProcess starts a new process before each getInstance, whose first element is the
 * manager.
 */
package com.peltarel.pschyrembel;

import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

import app.service.DatabaseManager;
import host.Device;
import host.DeviceWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class StartTest {

    @Test
    public void startWithoutContentDatabaseShowsTheLoadingScreen() throws Exception {
        MainActivity activity = Device.launch();
        assertEquals("view_ladescreen", activity.getCurrentViewName());
        assertTrue(Device.page(activity.findViewById(R.id.content_view)).contains("download.js"));
        assertTrue(Device.page(activity.findViewById(R.id.header_view)).contains("togglemenu"));
        assertTrue(Device.page(activity.findViewById(R.id.headerbottom_view)).contains("androidDisplaySearchResults"));
        assertTrue(Device.page(activity.findViewById(R.id.fontslider_view)).contains("fontsizerange"));
        // Every web view has its page loaded, and no splash screen view is left.
        assertNull(activity.findViewById(R.id.splash_screen));
    }

    @Test
    public void appDatabaseIsCopiedOnlyWhenItsVersionChanges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Device.newProcess();
        DatabaseManager db = (DatabaseManager) DatabaseManager.getInstance(context).first;
        db.setConfig("kept", "yes");

        Device.newProcess();
        db = (DatabaseManager) DatabaseManager.getInstance(context).first;
        // An unchanged version file keeps the existing app database and its values.
        assertEquals("yes", db.getConfig("kept").first);

        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "last_app_db_change"))) {
            out.write("0\n");
        }
        Device.newProcess();
        db = (DatabaseManager) DatabaseManager.getInstance(context).first;
        // Writing 0 to last_app_db_change makes the stored version differ, so the next process
        // copies the app database again and the value is lost.
        assertNull(db.getConfig("kept").first);
    }

    @Test
    public void configAndProfileValues() throws Exception {
        Device.newProcess();
        DatabaseManager db = (DatabaseManager) DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).first;
        assertTrue((Boolean) db.setProfile("name", "O'Brien").first);
        assertTrue((Boolean) db.setProfile("name", "Müller").first);
        // A second setProfile overwrites the first value.
        assertEquals("Müller", db.getProfile("name").first);
        // Config and profile are separate: a profile key is absent from config.
        assertNull(db.getConfig("name").first);
        assertNotNull(db.getConfig("missing").second);
        // A null config value is refused with false.
        assertFalse((Boolean) db.setConfig("nothing", null).first);
    }
}
