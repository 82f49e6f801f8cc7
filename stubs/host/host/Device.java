/*
 * STAND-IN for the device: launches MainActivity under Robolectric and plays the device's part.
 * Its package manager knows the system downloads provider; its WebViews run their clients'
 * page-load callbacks (DeviceWebView); it delivers the DownloadManager's downloads (fetches each
 * request's URI into its destination, marks it successful and notifies
 * content://downloads/my_downloads). It starts the API stand-in (ApiServer) first.
 *
 * As a program (README: the start command) it reads lines from standard input:
 *   <function> <JSON array of arguments>   a bridge call, as the top page makes it
 *   link <url>                             the top page's client gets shouldOverrideUrlLoading
 *   back                                   the Back button
 * and after each prints every page and javascript: call newly loaded into each WebView, and every
 * Intent the app started.
 */
package host;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.peltarel.pschyrembel.MainActivity;
import com.peltarel.pschyrembel.R;
import com.peltarel.pschyrembel.WebViewInterface;

import app.service.BillingManager;
import app.service.DatabaseManager;
import app.service.DownloadObserver;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class Device {

    public static MainActivity activity;
    /** While set, the DownloadManager's downloads wait, as on a device without network. */
    public static boolean holdDownloads;
    private static ActivityController<MainActivity> controller;
    private static final Set<Long> delivered = new HashSet<>();
    private static int printed;

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Device.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        launch();
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            try {
                if (line.isEmpty())
                    continue;
                if (line.equals("back"))
                    activity.onBackPressed();
                else if (line.startsWith("link "))
                    link(line.substring(5).trim());
                else
                    call(line.split("\\s+", 2)[0], line.contains(" ") ? line.split("\\s+", 2)[1] : "[]");
                settle();
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            print();
        }
    }

    /** Starts the API stand-in, then MainActivity, and lets it settle. */
    public static MainActivity launch() throws Exception {
        ApiServer.start();
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(downloads);
        if (controller != null)
            controller.pause().stop().destroy();
        newProcess();
        delivered.clear();
        DeviceWebView.LOADS.clear();
        ApiServer.REQUESTS.clear();
        printed = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
        return activity;
    }

    /** A new app process: no singleton of the last run is left, nor the FileProvider's roots. */
    public static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{DatabaseManager.class, DownloadObserver.class, BillingManager.class})
            for (Field field : type.getDeclaredFields())
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Installs the content database built from stubs/content, as the app does after a download. */
    public static void installContentDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentDatabase.build(new File(context.getFilesDir(), "pschyrembel.sqlcipher"), null);
        try (InputStream in = context.getAssets().open("last_db_change")) {
            Files.copy(in, new File(context.getFilesDir(), "last_db_change").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Everything loaded into the view so far: page HTML and "javascript:" URLs. */
    public static List<String> loads(WebView view) {
        List<String> result = new ArrayList<>();
        for (Object[] load : DeviceWebView.LOADS)
            if (load[0] == view)
                result.add((String) load[1]);
        return result;
    }

    /** The last page loaded into the view. */
    public static String page(WebView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** Settles until the condition holds (at most 20 s). */
    public static boolean until(java.util.function.BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean())
                return true;
            step();
        }
        return condition.getAsBoolean();
    }

    /** A bridge call, as the top page (the content view when no page is open) makes it. */
    public static void call(String function, String jsonArgs) {
        ((WebViewInterface) shadowOf(topPage()).getJavascriptInterface("Android")).callAndroidFunction(function, jsonArgs, "onSuccess", "onError");
        ShadowLooper.idleMainLooper();
    }

    /** A link followed on the top page. */
    public static void link(String url) {
        WebView top = topPage();
        shadowOf(top).getWebViewClient().shouldOverrideUrlLoading(top, url);
    }

    public static WebView topPage() {
        ViewGroup content = activity.findViewById(R.id.content);
        return (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    /** Runs the main looper, the page callbacks and the downloads until nothing more happens. */
    public static void settle() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 8 && System.currentTimeMillis() < deadline; ) {
            int loads = DeviceWebView.LOADS.size();
            boolean worked = step();
            quiet = (worked || loads != DeviceWebView.LOADS.size() || !looper.isIdle()) ? 0 : quiet + 1;
        }
    }

    /** One device step: 100 ms of the main looper, the downloads, a pause for background work. */
    private static boolean step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        boolean worked = deliverDownloads();
        Thread.sleep(40);
        return worked;
    }

    private static boolean deliverDownloads() throws Exception {
        if (holdDownloads)
            return false;
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        boolean worked = false;
        List<Long> ids = new ArrayList<>();
        try (Cursor c = manager.query(new DownloadManager.Query())) {
            while (c.moveToNext())
                ids.add(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
        for (long id : ids) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null || !delivered.add(id))
                continue;
            ShadowDownloadManager.ShadowRequest r = shadowOf(request);
            File target = new File(r.getDestination().getPath());
            target.getParentFile().mkdirs();
            try (InputStream in = new URL(r.getUri().toString()).openStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                r.setTotalSize(target.length());
                r.setBytesSoFar(target.length() / 2);
                r.setStatus(DownloadManager.STATUS_RUNNING);
                notifyDownloads();
                r.setBytesSoFar(target.length());
                r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                e.printStackTrace(System.out);
                r.setStatus(DownloadManager.STATUS_FAILED);
            }
            notifyDownloads();
            worked = true;
        }
        return worked;
    }

    private static void notifyDownloads() {
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
    }

    /** Prints what was newly loaded into each WebView and the Intents the app started. */
    public static void print() {
        while (printed < DeviceWebView.LOADS.size()) {
            Object[] load = DeviceWebView.LOADS.get(printed++);
            WebView view = (WebView) load[0];
            String data = (String) load[1], names = name(view);
            // a script run on several views at once is printed once
            while (printed < DeviceWebView.LOADS.size() && data.equals(DeviceWebView.LOADS.get(printed)[1]))
                names += "," + name((WebView) DeviceWebView.LOADS.get(printed++)[0]);
            if (data.startsWith("javascript:"))
                System.out.println("[" + names + "] " + shorten(data.replaceFirst("^javascript:try \\{ ", "").replaceFirst("\\} catch\\(err\\) \\{.*\\}$", "")));
            else
                System.out.println("[" + names + "] page" + (view.getId() == R.id.content_view ? " " + activity.getCurrentViewName() : "") + ": " + shorten(text(data)));
        }
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            System.out.println("[intent] " + intent + " " + (intent.getExtras() == null ? "" : intent.getExtras().toString()));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        System.out.flush();
    }

    private static String name(WebView view) {
        return view.getId() == View.NO_ID ? "page" : view.getResources().getResourceEntryName(view.getId());
    }

    public static String text(String html) {
        return html.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    private static String shorten(String s) {
        return s.length() > 200 ? s.substring(0, 200) + "…" : s;
    }
}
