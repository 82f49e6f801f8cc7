/*
 * Runs the app's single activity, which builds every screen by filling HTML asset templates with
 * text from AppCoreJNI and the local DatabaseManager, then loading the result into a fixed set of
 * WebViews plus a stack of overlay pages laid over the content view. Pages call back into Java
 * through the WebViewInterface bound as "Android". Java pushes state into pages with runScript,
 * which always switches to the UI thread and wraps each call in a JavaScript try/catch. Session
 * data lives in one JSONObject filled from a stored Base64 auth header and its JWT payload, and a
 * scheduled task re-checks subscription, database updates and auth age every 10 seconds. Order
 * matters at startup: onCreate wires views and executors, setDatabaseManager marks the database
 * ready, and initialize picks the first screen and sets ready, which gates back handling, overlays
 * and lifecycle work.
 */
package com.peltarel.pschyrembel;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import de.prinz5.trouvarapp.AppCoreJNI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.service.AppUtils;
import app.service.BillingManager;
import app.service.DataPingTask;
import app.service.DatabaseManager;
import app.service.DbUpdateTask;
import app.service.DownloadObserver;
import app.service.FeedbackTask;
import app.service.FetchUrlTask;
import app.service.LoginTask;
import app.service.PageState;
import app.service.PdfDownloadTask;
import app.service.SplashTask;

/**
 * Owns all WebViews and their state, and listens to ScrollWebView scroll events so that overlay
 * pages can move the auto-hiding header.
 */
@SuppressWarnings("all")
public class MainActivity extends AppCompatActivity implements ScrollWebView.OnScrollViewListener {
    /**
     * Set only through setDatabaseManager. Many methods dereference it without a guard, so they
     * must not run before that call.
     */
    private DatabaseManager databaseManager;
    private ViewGroup mainContainer;
    /**
     * The overlay page being built. It is non-null from its creation in showOverlay until its
     * first onPageStarted, which adds it to the layout and the page stack and then clears this
     * field.
     */
    private ScrollWebView overlayView;
    private View hintContainer;
    private View headerContainer;
    /**
     * Base page under all overlays. focusTopPage falls back to it, and renderView records
     * currentViewName only for loads into this view.
     */
    private WebView contentView;
    private WebView headerView;
    private WebView headerBottomView;
    private WebView fontSliderView;
    private WebView hintView;
    private WebView historyView;
    private WebView menuView;
    /**
     * Local database file. initialize treats a missing or zero-length file as "not installed" and
     * shows the load screen.
     */
    File dbFile;
    /**
     * Set from the session's "debug" product in pushSession. It switches JavaScript error logging,
     * debug-only markup and the shorter update-check interval.
     */
    private AtomicBoolean debugMode;
    /**
     * Saves the arguments of the render call that triggered a storage permission request, under
     * the keys "view", "htmlFile", "arguments", "modal" and "returnresults". renderView clears the
     * map before each new request, so only the latest call is kept for replay.
     */
    private ConcurrentHashMap pendingPermission;
    /**
     * Shared client instances for the fixed WebViews. They are static classes, so they reach the
     * activity through DGApplication.getMainActivity() rather than through a field.
     */
    private static WebViewClient urlHandlingClient = new UrlHandlingWebViewClient(),
        dashboardClient = new DashboardWebViewClient(),
        menuClient = new MenuWebViewClient();
    /**
     * True between the first Back press on an empty page stack and the resetBackPressed run 2000
     * ms later. A second press in that window exits.
     */
    private boolean backPressedOnce;
    /**
     * Set at the end of initialize. showOverlay, onBackPressed, onPause, onResume and onDestroy
     * check it before doing any work.
     */
    private boolean ready;
    private boolean databaseReady;
    private Handler handler;
    /**
     * Becomes true when the slide-in starts and false when the slide-out ends, so during a
     * slide-out it still reads true.
     */
    private boolean menuOpen;
    private Animation menuSlideIn, menuSlideOut, slideInFromRight, slideOutToRight;
    /**
     * One worker thread and an unbounded queue, so searches run one at a time in the order
     * submitted.
     */
    private ThreadPoolExecutor searchExecutor;
    /**
     * Futures of submitted searches. Each new search cancels and removes all of them first.
     */
    private List<Future> pendingSearches;
    private ValueAnimator headerBottomAnimator;
    /**
     * Pair of view name and argument list for the last plain overlay, used by showOverlay to
     * ignore an identical repeat.
     */
    private Pair lastOverlay;
    private AssetManager assets;
    /**
     * Holds JWT claims plus the lastRequestAuth and lastSuccessfulAuth stamps. resetSession
     * replaces it with an empty object.
     */
    private JSONObject session;
    /**
     * Non-null while a periodic check is scheduled. stopSessionCheck sets it back to null so
     * scheduleSessionCheck can start a new one.
     */
    private ScheduledFuture sessionCheckTask;
    private ScheduledExecutorService scheduler;
    /**
     * Activity start time in milliseconds. initialize uses it to keep the splash screen up for at
     * least 3 seconds.
     */
    private long startTime;
    private BlockingQueue workQueue;
    /**
     * Base URL for loadDataWithBaseURL. Every renderView resets it to the asset root, and only
     * view_evaluate sets it to something else.
     */
    private String currentPath, currentViewName, baseUrl;
    private RelativeLayout contentLayout;
    private boolean headerAutoHide;
    /**
     * Header height in pixels, read from the dimension resource. It is also the translation at
     * which the header counts as fully hidden.
     */
    private int headerHeight;
    /**
     * Overlay pages from bottom to top. The last element is the visible page, and all page-level
     * scroll, screenshot and focus logic reads only that element.
     */
    private List<PageState> pageStack;

    /**
     * Runs on the scheduler thread every 10 seconds. It refreshes the subscription status and asks
     * for a database update check. Once the last auth request is at least 600 seconds old, it
     * calls trackEvent(null, null), which stores no event but still sends the queued data pings.
     */
    private Runnable sessionCheck = new Runnable() {
        @Override
        public void run() {
            try {
                BillingManager bm = BillingManager.getInstance(MainActivity.this);
                bm.checkSubscriptionStatus();

                // checkDbUpdate(false) returns early unless its own interval has passed, so
                // calling it every 10 seconds does not start an update task each time.
                checkDbUpdate(false);

                // Without a recorded auth request there is no age to measure, so the run stops
                // here.
                if (!session.has("lastRequestAuth") || session.getString("lastRequestAuth") == null) {
                    return;
                }
                // This pattern matches the one login, register and applyAuthResult use to write
                // lastRequestAuth. A stamp in any other form throws ParseException, which the
                // catch below swallows.
                DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
                long sessionTimeStamp = dfm.parse(session.getString("lastRequestAuth")).getTime() / 1000L,
                    timeNow = System.currentTimeMillis() / 1000L;
                // Example: a stamp written 300 seconds ago gives 300 < 600 and the run returns.
                // After 600 seconds the ping below is sent on every run.
                if (timeNow - sessionTimeStamp < 600L)
                    return;
                trackEvent(null, null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    private final Runnable resetBackPressed = new Runnable() {
        @Override
        public void run() {
            backPressedOnce = false;
        }
    };

    /**
     * Uses decimal steps of 1000 and picks the largest unit whose value exceeds 1, printed with
     * two decimals in the German locale, so the decimal separator is a comma. Example: 1500000
     * bytes gives Mbytes 1.5 and the result "1,50 MB". Exactly 1000 bytes gives kbytes 1, which is
     * not above 1, so the result is "1000 B".
     */
    private String formatBytes(double bytes) {
        double kbytes = bytes / 1000, Mbytes = kbytes / 1000, Gbytes = Mbytes / 1000, Tbytes = Gbytes / 1000;
        if (Tbytes > 1)
            return String.format(Locale.GERMANY, "%.02f TB", Tbytes);
        if (Gbytes > 1)
            return String.format(Locale.GERMANY, "%.02f GB", Gbytes);
        if (Mbytes > 1)
            return String.format(Locale.GERMANY, "%.02f MB", Mbytes);
        if (kbytes > 1)
            return String.format(Locale.GERMANY, "%.02f kB", kbytes);
        return String.format(Locale.GERMANY, "%d B", (long) bytes);
    }

    /**
     * Renders up to 50 rows, oldest first, from history or favs into the item_history_alt.html
     * template, one copy per row. It returns "" when there are no rows or no template. On an
     * exception it returns whatever items were built before the failure.
     */
    private String buildItemsHtml(boolean isFavorites) {
        String qString = String.format("SELECT url,title,ts,view FROM history WHERE 1 ORDER BY ts ASC LIMIT 50");
        if (isFavorites)
            qString = String.format("SELECT url,title,ts,view FROM favs WHERE 1 ORDER BY ts ASC LIMIT 50");
        String items = "", itemhtml = null;
        Cursor pc = null;
        try {
            // The loop below reads from the cursor's current position without moving it first.
            pc = databaseManager.rawQuery(qString);
            if (pc == null || pc.getCount() == 0)
                return "";
            itemhtml = AppUtils.readAsset(assets, "item_history_alt.html");
            if (itemhtml == null)
                return "";
            for (; !pc.isAfterLast(); pc.moveToNext()) {
                String item = itemhtml;
                // Each column replaces its own %name% placeholder, for example column "title"
                // fills "%title%". Placeholders without a matching column stay in place until the
                // fixed replacements below.
                for (int i = 0; i < pc.getColumnCount(); i++)
                    item = item.replace(String.format("%%%s%%", pc.getColumnName(i)), pc.getString(i));
                // replacements that depend on real database results only
                item = item.replace("%currentdocdir%", getFilesDir().toURI().getPath().replaceAll("/+$", ""));
                // Seconds since the epoch, same unit as the other %currenttimestamp% replacements
                // in renderView.
                item = item.replace("%currenttimestamp%", String.valueOf(System.currentTimeMillis() / 1000L));
                String url = AppUtils.getColumnString(pc, "url", false);
                // Each run of characters other than letters, digits and underscore becomes one
                // hyphen, for example "a/b c.d" becomes "a-b-c-d". saveScreenshot uses the same
                // pattern for its PNG names.
                String cluri = url.replaceAll("[^a-zA-Z0-9_]+", "-");
                item = item.replace("%cleanurl%", cluri);
                // The product token comes from AppCoreJNI for the article's content URL built from
                // the row's url column.
                items += item.replace("%product%", AppCoreJNI.getProductToken(String.format("content://pschyrembel/%s.html", url)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (pc != null && !pc.isClosed())
                pc.close();
        }
        return items;
    }

    /**
     * Reports finished files as a percentage, with zero total files reported as 0 to avoid
     * dividing by zero. Example: 3 of 12 files gives "updateCopyProgress('25.00')". Locale.US
     * keeps a dot as the decimal separator in the script text.
     */
    private void pushCopyProgress() {
        DownloadObserver downloadObserver = DownloadObserver.getInstance();
        long filesCompleted = downloadObserver.getFilesCompleted(),
            filesTotal = downloadObserver.getFilesTotal();
        float ratio;
        if (filesTotal == 0)
            ratio = 0.0f;
        else
            ratio = filesCompleted * 100.0f / filesTotal;
        runScript(String.format(Locale.US, "updateCopyProgress('%.2f')", ratio), contentView);
    }

    /**
     * Loads the menu and overlay animations and builds the header-shadow height animator. It runs
     * in onCreate after the views are looked up, because setTarget below takes headerBottomView at
     * call time.
     */
    private void initAnimations() {
        menuSlideIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_from_right);
        // Marking the menu open at the start of the slide-in lets toggleMenu and stopMenuSlide
        // treat it as open immediately.
        menuSlideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                menuOpen = true;
                menuView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        menuSlideOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_to_right);
        menuSlideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                menuView.setVisibility(View.INVISIBLE);
                menuOpen = false;
            }
        });

        // One Animation instance is shared by every overlay page's entry. A repeat cancels it, so
        // it plays at most once per start.
        slideInFromRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_from_right);
        slideInFromRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
                arg0.cancel();
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });
        // Gets no listener here. unloadPages sets a new listener each time it uses this animation.
        slideOutToRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_to_right);
        // Both values are 0 until animateHeaderBottom sets the real from and to heights before
        // each start.
        headerBottomAnimator = ValueAnimator.ofInt(0, 0);
        headerBottomAnimator.setTarget(headerBottomView);
        headerBottomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation)
            {
                // Each frame writes the animated integer straight into the view's layout height.
                ViewGroup.LayoutParams layoutParams = headerBottomView.getLayoutParams();
                layoutParams.height = (int) updatedAnimation.getAnimatedValue();
                headerBottomView.setLayoutParams(layoutParams);
            }
        });
        headerBottomAnimator.setDuration(300L);
    }

    public static Boolean handleNavigation(WebView view, String url) {
        if (url == null)
            return null;
        if (url.startsWith("content://pschyrembel/")) {
            // Content-to-content links
            WebViewInterface wvi = new WebViewInterface(view);
            JSONArray args = new JSONArray();
            args.put("article");
            args.put(url);
            // Content links are not loaded into the WebView. They are handed to WebViewInterface
            // as a "click" call with the arguments ["article", url].
            wvi.callAndroidFunction("click", args.toString(), null, null);
            return true;
        }
        if (url.startsWith("file:///android_asset/")) {
            // resource
            if (url.contains("?"))
                return true;
            return null;
        }
        if (url.startsWith("extbrowser://")) {
            // link to external website
            MainActivity mainActivity = DGApplication.getMainActivity();
            if (mainActivity != null) {
                url = url.replace("extbrowser://", "http://");
                mainActivity.openExternalUrl(url);
            }
            return true;
        }
        if (url.startsWith("extbrowsers://")) {
            // link to external website
            MainActivity mainActivity = DGApplication.getMainActivity();
            if (mainActivity != null) {
                url = url.replace("extbrowsers://", "https://");
                mainActivity.openExternalUrl(url);
            }
            return true;
        }
        return null;
    }

    private WebView removePageAt(int i) {
        // Removing the element of the page stack and passing the WebView of the element removed
        return pageStack.remove(i).getWebView();
    }

    /**
     * The empty name never equals a real view name, so the next overlay request is never taken for
     * a repeat.
     */
    private void clearLastOverlay() {
        lastOverlay = new Pair("", new ArrayList());
    }

    /**
     * Acts only when the history panel is fully shown, meaning visible and at translation 0.
     * During its slide or while hidden it does nothing.
     */
    public void closeHistory(Boolean isFavorites) {
        if (historyView.getVisibility() != View.VISIBLE)
            return;
        if (historyView.getTranslationY() != 0.0f)
            return;
        toggleHistory(isFavorites);
    }

    /**
     * Level 1 builds a new ScrollWebView page below the header and pushes it over the current
     * pages. Any other level replaces contentView's page and forgets the last overlay. Example:
     * showAbo calls ("benutzerkonto", empty list, 1). Before initialize sets ready, every call is
     * ignored.
     */
    public void showOverlay(String viewName, ArrayList arguments, int overlayLevel) {
        if (!ready)
            return;
        // Any open menu slides away before the new page appears.
        stopMenuSlide();
        String overlay = String.format("view_%s", viewName);
        switch (overlayLevel) {
            // Although listed first, this branch takes every level except 1, including 0.
            default: // no overlay
                loadView(contentView, overlay, arguments, false);
                clearLastOverlay();
                break;
            case 1: // plain overlay
                // ArrayList.equals compares elements, so the same view with equal arguments counts
                // as a repeat even when the lists are different objects.
                if (viewName.equals(lastOverlay.first) && arguments.equals(lastOverlay.second))
                    return; // same overlay as the last one
                // Send the current topmost page to the back
                runScriptOnTop("sentToBack()", true);
                lastOverlay = new Pair(viewName, arguments);
                // The layout params are shared with onPageStarted below, which adds the page with
                // them. RelativeLayout.BELOW keeps the page under the header view.
                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.BELOW, R.id.header_view);
                overlayView = new ScrollWebView(MainActivity.this);
                // The page stays GONE until its first onPageStarted makes it visible and slides it
                // in.
                overlayView.setVisibility(View.GONE);

                overlayView.setWebViewClient(new WebViewClient() {

                    @Override
                    public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                        return shouldInterceptRequest(view, request.getUrl().toString());
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
                        // Only content-assets URLs are served from AppCoreJNI, and other non-null
                        // URLs use the default loader. A null URL keeps the empty array and gets
                        // the 404 response below.
                        byte[] content = new byte[]{};
                        if (url != null) {
                            if (url.startsWith("content-assets://pschyrembel/"))
                                content = AppCoreJNI.get(url);
                            else return super.shouldInterceptRequest(view, url);
                        }
                        InputStream data = new ByteArrayInputStream(content);
                        // The MIME type is the part before the first ';'. Example: "text/css;
                        // charset=utf-8" gives "text/css".
                        if (content.length > 0) {
                            String[] type = AppCoreJNI.getContentType(url).split(";");
                            return new WebResourceResponse(type[0], (type.length > 0 ? "UTF8" : ""), data);
                        }
                        // Found-nothing and null cases answer with status 404 and an empty body
                        // instead of falling through to a network load.
                        return new WebResourceResponse("text/html", "UTF-8", 404, "404", new HashMap(), data);
                    }

                    // A page has been loaded - scroll the main content view to its top
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // The script goes to contentView, the base page, not to the overlay that
                        // just finished loading.
                        runScript("scrollToTop()", contentView);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // Only the first page start of a new WebView has no parent. Later starts
                        // in the same view, such as in-page navigation, return here so the page is
                        // never added or pushed twice.
                        if (view.getParent() == null) {
                            view.setVisibility(View.VISIBLE);
                            view.setAnimationCacheEnabled(true);
                            view.startAnimation(slideInFromRight);
                            // Adding the page to the current layout and pushing it to the stack
                            contentLayout.addView(view, params);
                            // The page is stored with the currentPath renderView set for this
                            // overlay, which is the article path or "". saveScreenshot later
                            // derives its file name from it.
                            pageStack.add(new PageState(view, currentPath));
                        } else
                            return;
                        view.setFocusable(true);
                        view.setFocusableInTouchMode(true);
                        view.requestFocus(View.FOCUS_DOWN);
                        view.getSettings().setSupportZoom(false);
                        view.getSettings().setBuiltInZoomControls(false);
                        // clear cache
                        view.clearCache(true);
                        // From here the page is reachable only through pageStack, and runScript no
                        // longer treats it as the pending overlay.
                        overlayView = null;
                    }

                    // Would this page be effected by a URL scheme it should handle itself?
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // A null result leaves the decision to the default WebViewClient
                        // behaviour.
                        Boolean result = handleNavigation(view, url);
                        if (result == null)
                            return super.shouldOverrideUrlLoading(view, url);
                        return result;
                    }
                });

                overlayView.setWebChromeClient(new WebChromeClient());
                // Registers the activity for scroll events, which drive header hiding and the
                // stored scroll position of this page.
                overlayView.setOnScrollViewListener(this);
                // modal is true, so renderView also slides the header back in.
                loadView(overlayView, overlay, arguments, true);
                break;
        }
    }

    public void hideFontSlider() {
        fontSliderView.setVisibility(View.GONE);
        // Resets the range icon in the header, since the slider and the header page are separate
        // WebViews.
        runScript("reset_range_icon()", headerView);
    }

    /**
     * The message is inserted into a single-quoted JavaScript string. A null message is replaced
     * by a fixed copy-error text.
     */
    public void pushDbInstallError(String message) {
        runScript(String.format("updateDlError('Datenbank konnte nicht installiert werden: %s')", message == null ? "Kopierfehler." : message), contentView);
    }

    /**
     * Does nothing while a slide-out is running. A running slide-in is cancelled, and because the
     * slide-in sets menuOpen at its start, the menu then slides out.
     */
    public void stopMenuSlide() {
        if (menuView == null || menuSlideIn == null || menuSlideOut == null)
            return;
        if (menuSlideOut.hasStarted() && !menuSlideOut.hasEnded())
            return;
        if (menuSlideIn.hasStarted() && !menuSlideIn.hasEnded())
            menuSlideIn.cancel();
        if (menuOpen)
            menuView.startAnimation(menuSlideOut);
    }

    public void pushCopyDone() {
        runScript("updateCopyDone()", contentView);
    }

    /**
     * Each hint is shown at most once: the config key "hint_<name>" is set to "seen" before the
     * hint loads. clearHints deletes these keys so hints can appear again. The template name is
     * used as given, without a "view_" prefix.
     */
    public void showHint(String hintName) {
        if (databaseManager == null)
            return;
        String hintVisible = (String) databaseManager.getConfig(String.format("hint_%s", hintName)).first;
        if ("seen".equals(hintVisible))
            return;
        databaseManager.setConfig(String.format("hint_%s", hintName), "seen");
        hintContainer.setVisibility(View.VISIBLE);
        loadView(hintView, hintName, new ArrayList(), false);
        return;
    }

    public void pushDbDownloadError(String message) {
        // A null message is replaced by a fixed transfer-error text before it is inserted into the
        // single-quoted JavaScript string.
        runScript(String.format("updateDlError('Datenbank konnte nicht heruntergeladen werden: %s')", message == null ? "\u00dcbertragungsfehler." : message), contentView);
    }


    // Saves a screenshot of the visible part of the given page if its scroll position
    // has changed since it was saved last.
    public void saveScreenshot(final WebView v) {
        try {
            // Find the WebView's page and stop if it couldn't be found
            if (v == null || pageStack.size() == 0)
                return;
            // Only the visible top page is captured. Any other WebView passed in is ignored.
            PageState pageState = pageStack.get(pageStack.size() - 1);
            if (!v.equals(pageState.getWebView()))
                return;

            // Check if the WebView's scroll postion has changed since the last time it was saved
            final int scrollY = v.getScrollY();
            // An unchanged scroll position means the saved image is still current.
            if (scrollY == pageState.getScrollY())
                return;

            // Check if the last save is longer than 10 seconds ago
            final long currentTimestamp = System.currentTimeMillis() / 1000;
            // Example: a last save at 95 seconds and now at 100 gives 5 < 10, so the call is
            // skipped. Math.abs also rejects saves when the clock has moved back less than 10
            // seconds. Skipped calls leave the stored scroll position and timestamp unchanged.
            if (Math.abs(currentTimestamp - pageState.getTimestamp()) < 10L)
                return;

            final String pagePath = pageState.getPath();
            // The file name comes from the last path segment, for example "a/b/c" gives "c". A
            // path of only slashes splits into an empty array and stops here.
            String[] pathParts = pagePath.split("/");
            if (pathParts.length == 0)
                return;
            final String pageName = pathParts[pathParts.length - 1];

            // save current scroll position and timestamp for the page
            pageState.setScrollY(scrollY);
            pageState.setTimestamp(currentTimestamp);

            // render the page down to the visible area and crop that area
            final int width = v.getWidth();
            // getContentHeight is in CSS pixels. Multiplying by the display density gives device
            // pixels, for example 2000 at density 2 gives 4000.
            final int contentHeight = (int) ((float) v.getContentHeight() * getResources().getDisplayMetrics().density);
            int visibleHeight = v.getHeight();
            // Limits the capture to the content left below the scroll position. Example: scrollY
            // 3500, view height 1000 and content 4000 give a visible height of 500.
            if (visibleHeight > contentHeight - scrollY)
                visibleHeight = contentHeight - scrollY;
            final int height = visibleHeight;
            if (width <= 0 || height <= 0)
                return;
            final int topOffset = scrollY;
            // The bitmap holds everything from the top of the page down to the bottom of the
            // visible area, and the crop keeps only the rows from scrollY down.
            // enableSlowWholeDocumentDraw in onCreate lets draw render parts outside the viewport.
            Bitmap b = Bitmap.createBitmap(width, height + topOffset, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            final Bitmap cropped = Bitmap.createBitmap(b, 0, topOffset, width, height);

            // release the other Bitmap's memory
            b.recycle();

            // save the PNG to a file asynchronously
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileOutputStream out = null;
                    try {
                        // Remove illegal characters from pagename, to have a valid
                        // filename that addresses the article named in $pagePath
                        String saveName = String.format("%s.png", pageName.replaceAll("[^a-zA-Z0-9_]+", "-"));
                        File outputFile = new File(getFilesDir(), saveName);
                        out = new FileOutputStream(outputFile.getAbsolutePath());
                        // PNG is lossless, so the quality argument has no effect here.
                        cropped.compress(Bitmap.CompressFormat.PNG, 100, out);

                    } catch (Throwable t) {
                        t.printStackTrace();
                    } finally {
                        try {
                            if (out != null)
                                out.close();
                        } catch (IOException t) {
                            t.printStackTrace();
                        }
                    }
                }
            }).start();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void pushDownloadDone() {
        // Progress and the cancel control are both updated on the content page only.
        runScript("updateDlDone()", contentView);
        runScript("hideDownloadCancel()", contentView);
    }

    /**
     * Resets the observer's progress before enqueuing, so the progress bars start from zero. The
     * download URL carries the database layout from AppCoreJNI as its dbLayout query value.
     */
    public void startDbDownload() {
        String downloadUrl = String.format("%s?dbLayout=%s", "https://downloads.dictionary.example/db/download/", AppCoreJNI.getApiMeta("db_layout"));
        DownloadObserver.getInstance().resetProgress();
        DownloadObserver.getInstance().enqueueUrl(downloadUrl);
    }

    public void setHeaderAutoHide(boolean val) {
        // Read by onScrollChanged. With auto-hide off, only the page's scroll top is tracked and
        // the header stays put.
        headerAutoHide = val;
    }

    public void pushPausedDownload() {
        runScript("showPausedDownload()", contentView);
    }

    public String getCurrentViewName() {
        return currentViewName;
    }

    /**
     * is called when the activity is destroyed
     */
    protected void shutdownScheduler() {
        // shutdown stops new tasks from being accepted. shutdownNow also tries to interrupt a
        // running check and drops queued ones.
        scheduler.shutdown();
        scheduler.shutdownNow();
        return;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    /**
     * The shared text is framed by blank lines with the site first. Example: site "S" and text "T"
     * give "\nS\n\nT\n\n". Any failure to start the chooser is only logged.
     */
    public void shareText(String site, String text) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Pschyrembel");
            String beginning = "\n" + site + "\n\n",
                    ending = "\n\n";
            sendIntent.putExtra(Intent.EXTRA_TEXT, beginning + text + ending);
            startActivity(Intent.createChooser(sendIntent, "Teilen via"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isDebugMode() {
        // Returns false when debugMode has not been created yet, as before onCreate.
        return debugMode != null && debugMode.get();
    }

    public void toggleHistory() {
        toggleHistory(false);
    }

    /**
     * When opening, it cancels any running animation, moves the panel up by its own height, makes
     * it visible, reloads the history or favorites list and slides it down to 0 over 200 ms. When
     * closing, it slides the panel up and sets it GONE at the end. Any translation other than 0
     * counts as closed, so a toggle during the close animation reopens the panel.
     */
    public void toggleHistory(Boolean isFavorites) {
        historyView.animate().cancel();
        if (historyView.getTranslationY() != 0.0f ||
                historyView.getVisibility() != View.VISIBLE) {
            // A negative translation places the panel fully above its resting position, so the
            // animation below slides it down into view.
            historyView.setTranslationY(-historyView.getHeight());
            historyView.setVisibility(View.VISIBLE);
            historyView.setWebChromeClient(new WebChromeClient());
            if (!isFavorites)
                loadView(historyView, "view_history_alt", new ArrayList(), false);
            else
                loadView(historyView, "view_favs_alt", new ArrayList(), false);

            historyView.animate().setDuration(200L).translationY(0f);
        } else {
            historyView.animate().setDuration(200L).translationY(historyView.getHeight() * -1).withEndAction(new Runnable() {
                @Override
                public void run() {
                    historyView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Returns null when the session has no email or reading it fails. It is synchronized, as is
     * hasProduct.
     */
    public synchronized String getEmail() {
        try {
            if (session == null || !session.has("email"))
                return null;
            return session.getString("email");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The stored range must lie between 60 and 140, otherwise 100 is used, for example a stored
     * "150" or an unparsable value. The value is sent to every view, since runScript with one
     * argument targets all of them.
     */
    public void toggleFontSlider() {
        if (fontSliderView.getVisibility() == View.VISIBLE) {
            hideFontSlider();
        } else {
            int currentFontsizerange = AppUtils.parseIntOrZero((String) databaseManager.getProfile("fontsizerange").first);
            if (currentFontsizerange < 60 || currentFontsizerange > 140)
                currentFontsizerange = 100;
            runScript(String.format("setFontsize(%d)", currentFontsizerange));
            fontSliderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tries the store app's market: link first and falls back to the web listing when no activity
     * handles it. The flags open the listing as a separate document that leaves no history entry.
     */
    public void openPlayStore() {
        final String pname = getPackageName();
        Uri uri = Uri.parse("market://details?id=" + pname);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pname)));
        }
    }

    /**
     * Ignores the call while either animation is running, so quick repeated taps do not stack
     * animations.
     */
    public void toggleMenu() {
        if (menuView == null || menuSlideIn == null || menuSlideOut == null)
            return;
        if ((menuSlideIn.hasStarted() && !menuSlideIn.hasEnded()) ||
                (menuSlideOut.hasStarted() && !menuSlideOut.hasEnded()))
            return;
        if (menuOpen)
            menuView.startAnimation(menuSlideOut);
        else
            menuView.startAnimation(menuSlideIn);
    }

    public void closeNotification() {
        // Sent to all views with an empty argument.
        runScript("closeNotification('')");
        return;
    }

    // unloadCurrent set true results in unloading all pages, set false to unload only the currently displayed page
    protected void unloadPages(boolean unloadCurrent) {
        // With no overlay pages there is nothing to unload, and contentView is left untouched.
        if (pageStack.size() <= 0)
            return;
        // Removes pages from the bottom, index 0, until the stack is empty. Each page gets
        // unloaded() before its view leaves the layout, and the top page's screenshot is saved
        // first while it is still in the stack.
        if (unloadCurrent) { // remove all pages
            hideHeader();
            saveScreenshot(pageStack.get(pageStack.size() - 1).getWebView());
            // unload all pages (including the currently viewed one) uncoditionally
            while (pageStack.size() > 0) {
                final WebView removed = removePageAt(0);
                runScript("unloaded()", removed);
                contentLayout.removeView(removed);
            }
            runScriptOnTop("broughtToFront()", true);
            // With the stack empty, focus returns to contentView.
            focusTopPage();
            pushProfile();
        } else { // only remove the currently viewed page
            // The top page leaves the stack before the animation, so focusTopPage and the listener
            // below already see the page beneath it. Its view stays in the layout until the
            // slide-out ends.
            int currentPageIndex = pageStack.size() - 1;
            saveScreenshot(pageStack.get(currentPageIndex).getWebView());
            final WebView removed = removePageAt(currentPageIndex);
            runScript("unloaded()", removed);
            focusTopPage();
            // Remove the page from the layout after the slide-out is finished
            slideOutToRight.setAnimationListener(new Animation.AnimationListener() {
                // Setting this listener replaces the previous one on the shared slideOutToRight.
                // At the start it shows the header if pages remain and hides it otherwise, then
                // tells the new top page it is in front and resends the profile.
                public void onAnimationStart(Animation arg0) {
                    if (pageStack.size() == 0)
                        hideHeader();
                    else
                        showHeader();
                    runScriptOnTop("broughtToFront()", true);
                    pushProfile();
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationEnd(Animation arg0) {
                    // Posting defers the view removal until after the animation callback has
                    // returned.
                    contentLayout.post(new Runnable() {
                        public void run() {
                            contentLayout.removeView(removed);
                        }
                    });
                }
            });

            // Starting the slide-out fires the listener above, which finishes the header, focus
            // and layout steps.
            removed.startAnimation(slideOutToRight);
        }
    }

    public void closeSearch() {
        runScript("close_search()", headerView);
    }

    /**
     * Sends {"html":""} to the results page inside a single-quoted script argument, which empties
     * the result list.
     */
    public void clearSearch() {
        try {
            JSONObject jso = new JSONObject();
            jso.put("html", "");
            runScript("androidDisplaySearchResults('" + jso.toString() + "')", headerBottomView);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }


    public void pushCompletedFiles() {
        // Progress is refreshed first, so the percentage and the completed count change together.
        pushCopyProgress();
        runScript(String.format("updateCompletedFiles(%d)", DownloadObserver.getInstance().getFilesCompleted()));
        return;
    }

    public void pushTotalFiles() {
        pushCopyProgress();
        // Like pushCompletedFiles, it refreshes the percentage before reporting the new total to
        // all views.
        runScript(String.format("updateTotalFiles(%d)", DownloadObserver.getInstance().getFilesTotal()));
        return;
    }

    /**
     * Runs once, and only after setDatabaseManager. It restores auth, loads the header pages,
     * resets the update throttle, schedules splash removal and picks the first content screen from
     * the database file, the pending download state and the change marker. At the end it sets
     * ready and may register the download observer.
     */
    public void initialize() {
        if (ready || !databaseReady)
            return;
        // A null header makes applyAuthResult read the stored X-JSON header and rebuild the
        // session from it.
        applyAuth((String) null);
        loadView(headerView, "view_header", null, false);
        loadView(headerBottomView, "view_boxshadow_header", null, false);
        loadView(fontSliderView, "view_fontsize", null, false);
        hideHeader();
        closeHistory();
        hideHint();
        // A stored 0 makes the next checkDbUpdate see more than an hour elapsed, so the first
        // session check starts an update check.
        databaseManager.setConfig("lastDbUpdateCheckInitiated", String.valueOf(0));
        // remove the splash screen 3 seconds after the start of the activity at the earliest
        long timeDiff = (3000L - (System.currentTimeMillis() - startTime));
        // Example: if initialize runs 1200 ms after onCreate, timeDiff is 1800 and the splash goes
        // after 1800 ms. After 5000 ms, timeDiff is -2000, clamped to 0, and the splash goes at
        // once.
        long timeSpan = (long) AppUtils.clamp(timeDiff, 0L, 3000L);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                View viewToRemove = findViewById(R.id.splash_screen);
                mainContainer.removeView(viewToRemove);
            }
        }, timeSpan);
        // if we have pschyrembel.sqlcipher - stay on the same page - if not - redirect to download screen
        if (dbFile.exists() && dbFile.length() != 0) {
            // if there's a pending download, redirect to download screen
            int pendingState = DownloadObserver.getInstance().getPendingState();
            // Pending state 1 sends the user to the plain load screen and 2 to the update load
            // screen. Any other value goes on to check whether the installed database files match
            // the bundled ones.
            if (pendingState != 1) {
                if (pendingState == 2) {
                    loadView(contentView, "view_ladescreen_updates", null, false);
                } else {
                    boolean replaceDb = false;
                    try {
                        // get 'last_db_change' UID of file in the assets directory
                        final String dbChangeUid = AppUtils.readAsset(assets, "last_db_change");
                        // get 'last_db_change' UID of copied db directory
                        File schDbChangeTmpFile = new File(getFilesDir(), "last_db_change");
                        // A missing or empty marker file means the database was never copied
                        // completely, so it is replaced.
                        if (schDbChangeTmpFile.exists() && schDbChangeTmpFile.length() > 0) {
                            // get 'last_db_change' UID from file to decide a replacement of db files
                            final String schDbChangeTmp = AppUtils.readFile(schDbChangeTmpFile);
                            // The database is kept only if the bundled marker exists and equals
                            // the copied one. Example: asset "A" and file "B" give a replacement,
                            // and a missing asset marker also gives one.
                            replaceDb = !(dbChangeUid != null && (dbChangeUid.equals(schDbChangeTmp)));
                        } else {
                            replaceDb = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Any read error counts as a mismatch.
                        replaceDb = true;
                    }
                    // AppCoreJNI.open is tried only when the markers match, because of
                    // short-circuit evaluation. A failed open also forces the load screen.
                    replaceDb = replaceDb || !AppCoreJNI.open(dbFile.getAbsolutePath());
                    if (replaceDb) {
                        loadView(contentView, "view_ladescreen", null, false);
                    } else {
                        // The menu is loaded only when the database opened and the markers
                        // matched.
                        loadView(menuView, "menu", null, false);
                        double lastUpdate;
                        try {
                            // An unparsable value becomes 0, which is below the fixed threshold
                            // and shows the database load screen.
                            lastUpdate = Double.parseDouble(AppCoreJNI.getMeta("lastUpdate"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            lastUpdate = 0.0;
                        }
                        if (lastUpdate < 2.0171018182327E07) {
                            loadView(contentView, "view_ladescreen_db", null, false);
                        } else {
                            loadView(contentView, "view_dashboard", null, false);
                        }
                    }
                }
            } else {
                loadView(contentView, "view_ladescreen", null, false);
            }
        } else {
            loadView(contentView , "view_ladescreen", null, false);
        }
        // Sends the app version as an event, which also flushes the queued data pings.
        Pair versions = DGApplication.getVersionInfo();
        trackEvent("Version", String.format("%s.%s", versions.first, versions.second));
        // Creates the billing manager now, so onResume and the session check find an instance.
        BillingManager.getInstance(this);
        ready = true;
        // register the download observer only when the download manager is enabled
        if (DownloadObserver.getInstance().checkManagerEnabled())
            getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, DownloadObserver.getInstance());
        // ready is set before the observer is registered, so onDestroy unregisters only after
        // initialize has finished.
        return;
    }

    /**
     * The total is clamped to 0 or more and the position to between 0 and the total, so the
     * percentage stays within 0 to 100. Example: 25000000 of 100000000 bytes gives
     * "updateDlProgress('25.00')". A zero total reports 0.
     */
    public void pushDownloadProgress(long position) {
        Long downloadLength = DownloadObserver.getInstance().getBytesTotal();
        long downloadSize = (long) AppUtils.clamp(downloadLength, 0L, Long.MAX_VALUE);
        position = (long) AppUtils.clamp(position, 0L, downloadSize);
        float ratio;
        if (downloadSize == 0)
            ratio = 0.0f;
        else
            ratio = position * 100.0f / downloadSize;
        runScript(String.format(Locale.US, "updateDlProgress('%.2f')", ratio), contentView);
    }

    // starts the session check task
    public void startSessionCheck() {
        // Delegates so that a session check already scheduled is not duplicated.
        scheduleSessionCheck();
    }

    public void pushFileSize() {
        // Negative totals are clamped to 0 and sent as "0 B".
        long filesize = (long) AppUtils.clamp(DownloadObserver.getInstance().getBytesTotal(), 0L, Long.MAX_VALUE);
        runScript(String.format(Locale.US, "updateFileSize('%s')", formatBytes(filesize)), contentView);
    }

    /**
     * Schedules a session check every 10 seconds
     */
    public void scheduleSessionCheck() {
        try {
            // Only schedules when no task exists, so repeated calls from onResume and dashboard
            // renders do not stack checks. The initial delay of 0 runs the first check
            // immediately. After the scheduler is shut down, scheduling throws
            // RejectedExecutionException, which is logged.
            if (sessionCheckTask == null)
                sessionCheckTask = scheduler.scheduleWithFixedDelay(sessionCheck, 0L, 10L, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ree) {
            ree.printStackTrace();
        }
    }

    /**
     * Only the string "true" under "authenticated" passes. A missing key, any other value or a
     * JSON error pushes userIsAuthorized(0) to every view before returning false. Success pushes
     * nothing.
     */
    public boolean isAuthorized() {
        try {
            if (session.has("authenticated")) {
                Object authenticated = session.get("authenticated");
                if (authenticated == null || !"true".equals(authenticated)) {
                    runScript("userIsAuthorized(0)");
                    return false;
                }
                return true;
            }
            runScript("userIsAuthorized(0)");
            return false;
        } catch (JSONException je) {
            je.printStackTrace();
        }
        runScript("userIsAuthorized(0)");
        return false;
    }

    public void setDatabaseManager(DatabaseManager manager) {
        this.databaseManager = manager;
        // This flag, together with a non-null manager, is what initialize and isDatabaseReady wait
        // for.
        this.databaseReady = true;
        return;
    }

    /**
     * Needs an authorized session, and isAuthorized may push userIsAuthorized(0) as a side effect.
     * Then "pschy-products" must be a JSONArray containing the given token.
     */
    public synchronized boolean hasProduct(String productString) {
        if (!isAuthorized()) {
            return false;
        }
        try {
            if (!session.has("pschy-products"))
                return false;
            Object products = session.get("pschy-products");
            if (products instanceof JSONArray && AppUtils.jsonArrayContains((JSONArray) products, productString))
                return true;
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return false;
    }

    public boolean isDatabaseReady() {
        return this.databaseManager != null && this.databaseReady;
    }

    /**
     * Focuses the top overlay page, or contentView when the stack is empty.
     */
    protected void focusTopPage() {
        View focusedView = contentView;
        if (pageStack.size() > 0)
            focusedView = pageStack.get(pageStack.size() - 1).getWebView();
        focusedView.requestFocus(View.FOCUS_DOWN);
    }

    public void openExternalUrl(String url) {
        // The menu slides away before the external app opens. The URL goes to an ACTION_VIEW
        // intent unchanged.
        stopMenuSlide();
        Intent browse = new Intent(Intent.ACTION_VIEW);
        browse.setData(Uri.parse(url));
        startActivity(browse);
        return;
    }

    /**
     * The central renderer. It reads the template asset, fills the shared placeholders, adds
     * view-specific content in the switch, configures the WebView and its "Android" bridge, and
     * then either loads the HTML or returns it when onlyGetHtml is set. Along the way it may
     * reroute an article view by product token and request storage permissions. It also updates
     * currentPath, baseUrl and, for contentView, currentViewName. Example: "view_history_alt" gets
     * the view name "history_alt".
     */
    public String renderView(WebView wv, String htmlFile, List args, boolean modal, boolean onlyGetHtml) {
        String viewName = htmlFile.replaceAll("^view_", "");
        clearSearch();
        closeSearch();
        // Modal views bring the header back, as overlays do.
        if (modal)
            showHeader();
        AppUtils.allowWebViewTouch(wv);
        //region permission
        if ("view_ladescreen".equals(htmlFile) ||
            "view_ladescreen_db".equals(htmlFile) ||
            "view_ladescreen_replace_db".equals(htmlFile) ||
            "view_ladescreen_updates".equals(htmlFile)) {
            Environment.getExternalStorageState();
            // When either storage permission is missing, the call is saved and permissions are
            // requested only on Android 10 and below. Rendering continues either way, so the load
            // screen still appears. The request code 5 matches onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                pendingPermission.clear();
                pendingPermission.put("view", wv);
                pendingPermission.put("htmlFile", htmlFile);
                if (args != null)
                    pendingPermission.put("arguments", args);
                pendingPermission.put("modal", modal);
                pendingPermission.put("returnresults", onlyGetHtml);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
            }
        }
        //endregion
        if ("view_article".equals(htmlFile)) {
            // Article requests are rerouted by product token: "calc" goes to view_calc, "class" to
            // view_classification, and any other token the user lacks to view_articlena. Example:
            // a token the session does not hold shows the limited article. Any exception here also
            // gives view_articlena.
            try {
                if (args.size() > 0) {
                    String token = AppCoreJNI.getProductToken(String.format("%s.html", args.get(0)));
                    switch (token) {
                        case "calc":
                            htmlFile = "view_calc";
                            break;
                        case "class":
                            htmlFile = "view_classification";
                            break;
                        default:
                            if (!hasProduct(token))
                                htmlFile = "view_articlena";
                            break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                htmlFile = "view_articlena";
            }
        }
        // Only article views record their path, which a new overlay page copies in onPageStarted.
        // Every other view resets it to "".
        if (("view_article".equals(htmlFile) || "view_articlena".equals(htmlFile)) && args.size() > 0)
            currentPath = (String) args.get(0);
        else
            currentPath = "";
        // A template that is not found is replaced by view_default.html. The view name changes
        // with it, so the switch takes the view_default case.
        String htmlf = AppUtils.readAsset(assets, htmlFile + ".html");
        if (htmlf == null) {
            htmlf = AppUtils.readAsset(assets, "view_default" + ".html");
            htmlFile = "view_default";
        }
        // Without a database manager the name becomes "fehler", so the switch uses its default
        // case. contentView gets an empty white page and other views a short error page.
        if (databaseManager == null) {
            htmlFile = "fehler";
            if (wv.equals(contentView))
                htmlf = "<html><head></head><body style=\"background-color:#fff;\"></body></html>";
            else
                htmlf = "<html><head></head><body style=\"background-color:#fff;\">Fehler</body></html>";
        }
        // %viewname% gets the name without its "view_" prefix.
        htmlf = htmlf.replace("%viewname%", viewName);
        // update current fontsize value
        int currentFontsizerange;
        try {
            currentFontsizerange = AppUtils.parseIntOrZero((String) databaseManager.getProfile("fontsizerange").first);
            // An out-of-range size is also written back to the profile. Example: a stored 55 is
            // saved and used as 100.
            if (currentFontsizerange < 60 || currentFontsizerange > 140) {
                databaseManager.setProfile("fontsizerange", String.valueOf(100));
                currentFontsizerange = 100;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            currentFontsizerange = 100;
        }
        // The profile's font size, or the 100 fallback, is written into the page.
        htmlf = htmlf.replace("%currentfontsize%", String.valueOf(currentFontsizerange));
        htmlf = htmlf.replace("%optical_feedback%", String.valueOf(false));
        // An unset or empty stored price uses the fixed euro price.
        String price = (String) databaseManager.getConfig("IAPprice").first;
        if (price == null || price.isEmpty())
            price = "\u20ac7.99";
        htmlf = htmlf.replace("%price%", price);
        // Here %currentdocdir% becomes "", unlike buildItemsHtml, which fills it with the files
        // directory path.
        htmlf = htmlf.replace("%currentdocdir%", "");
        htmlf = htmlf.replace("%currenttimestamp%", String.valueOf(System.currentTimeMillis() / 1000L));
        // Reset on every render, so relative links in templates resolve against the asset root.
        // Only view_evaluate sets a different base.
        baseUrl = "file:///android_asset/";
        // The login overlay asset is read only for templates that contain its placeholder.
        if (htmlf.contains("%login_overlay%"))
            htmlf = htmlf.replace("%login_overlay%", AppUtils.readAsset(assets, "overlay_login.html"));
        if (debugMode.get())
            htmlf = htmlf.replace("%display_debug_only%", "");
        else
            htmlf = htmlf.replace("%display_debug_only%", "display:none;");
        Pair currentVersion = DGApplication.getVersionInfo();
        htmlf = htmlf.replace("%currentversion%", String.format("%s (%s)", currentVersion.first, currentVersion.second));
        htmlf = htmlf.replace("%currentdbversion%", AppCoreJNI.getMeta("lastUpdate"));
        // isAuthorized may push userIsAuthorized(0) to every view while this template is being
        // built.
        htmlf = htmlf.replace("%authorized%", isAuthorized() ? "authorized" : "not_authorized");
        String path = "", curl = "";
        // The initial id defaults to the bare JavaScript literal null.
        String id = "null";
        String resultData = "";
        // The JSON defaults to an empty array when no data file is found.
        String jsonData = "[]";
        String plainTextData = "";
        byte[] bytes;
        String cleanHtml;
        switch (htmlFile) {
            case "view_feedback":
                // The feedback view fills its URL and title from the first two arguments. It then
                // falls through into the article case, which also embeds the article.
                if (args.size() > 1) {
                    htmlf = htmlf.replace("%clean_url%", (CharSequence) args.get(0));
                    htmlf = htmlf.replace("%title%", (CharSequence) args.get(1));
                }
                // continues with the article rendering
            case "view_article": {
                String articlePath = "", articleHtml = "", workToken = "", productToken = "";
                // The article path becomes "<path>.html", and an optional second argument becomes
                // the hint text. Example: args ["a/b", "hint"] give path "a/b.html" and curl
                // "hint". Showing the article also records an ArticleShown event.
                if (args.size() > 0) {
                    articlePath = (String) args.get(0);
                    trackEvent("ArticleShown", articlePath);
                    path = String.format("%s.html", articlePath);
                    curl = args.size() > 1 ? (String) args.get(1) : "";
                    bytes = AppCoreJNI.get(path);
                    articleHtml = bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : "";
                    workToken = AppCoreJNI.getWorkToken(path);
                    productToken = AppCoreJNI.getProductToken(path);
                }
                cleanHtml = htmlf
                        .replace("%article%", articleHtml)
                        .replace("%url%", path)
                        .replace("%clean_url%", articlePath)
                        .replace("%workToken%", workToken)
                        .replace("%productToken%", productToken);
                // Every "</h1>" gets a resultHint div holding the second argument, placed just
                // before the closing tag.
                cleanHtml = cleanHtml.replace("</h1>", String.format("<div class=\"resultHint\">%s</div></h1>", curl));
                break;
            }
            case "view_articlena": {
                String articlePath = "", articleHtml = "", workToken = "", productToken = "";
                // The limited variant tries "<path>.NA.html" first and falls back to
                // "<path>.html". The work and product tokens come from whichever path was used
                // last.
                if (args.size() > 0) {
                    articlePath = (String) args.get(0);
                    trackEvent("ArticleShownNA", articlePath);
                    path = String.format("%s.NA.html", articlePath);
                    curl = args.size() > 1 ? (String) args.get(1) : "";
                    bytes = AppCoreJNI.get(path);
                    articleHtml = bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : "";
                    if (!(bytes.length > 0)) {
                        path = String.format("%s.html", articlePath);
                        bytes = AppCoreJNI.get(path);
                        articleHtml = bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : "";
                    }
                    workToken = AppCoreJNI.getWorkToken(path);
                    productToken = AppCoreJNI.getProductToken(path);
                }
                cleanHtml = htmlf
                        .replace("%article%", articleHtml)
                        .replace("%url%", path)
                        .replace("%clean_url%", articlePath)
                        .replace("%workToken%", workToken)
                        .replace("%productToken%", productToken);
                cleanHtml = cleanHtml.replace("</h1>", String.format("<div class=\"resultHint\">%s</div></h1>", curl));
                break;
            }
            case "view_kontakt":
                trackEvent("View", "kontakt");
                // Contact text comes from a fixed content URL. Nothing found gives an empty
                // section.
                bytes = AppCoreJNI.get("content://pschyrembel/webpages/kontakt.html");
                String kontakt = bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : "";
                cleanHtml = htmlf.replace("%kontakt%", kontakt);
                break;
            case "view_benutzerkonto":
                BillingManager billingManager = BillingManager.getInstance(this);
                // %cannotpurchase% is "0" for an active subscription and "1" otherwise.
                // %showrestore% is always "0".
                plainTextData = billingManager.isSubscribed() ? "0" : "1";
                cleanHtml = htmlf.replace("%cannotpurchase%", plainTextData);
                cleanHtml = cleanHtml.replace("%showrestore%", "0");
                break;
            case "view_einstellungen":
                String email = "";
                // A session without an email throws here. The exception is logged and the field
                // stays empty.
                try {
                    email = session.getString("email");
                } catch (JSONException jx) {
                    jx.printStackTrace();
                }
                if (email == null)
                    email = "";
                cleanHtml = htmlf.replace("%session_email%", email);
                break;
            case "view_favs_alt":
                // Both list views hide the header and close the menu before their items are built
                // from the favs or history table.
                hideHeader();
                stopMenuSlide();
                cleanHtml = htmlf.replace("%items%", buildItemsHtml(true));
                cleanHtml = cleanHtml.replace("%currenttimestamp%", String.valueOf(System.currentTimeMillis() / 1000L));
                break;
            case "view_history_alt":
                hideHeader();
                stopMenuSlide();
                cleanHtml = htmlf.replace("%items%", buildItemsHtml(false));
                cleanHtml = cleanHtml.replace("%currenttimestamp%", String.valueOf(System.currentTimeMillis() / 1000L));
                break;
            case "view_dashboard":
            case "menu":
                // The SVG logo is inlined as text. Rendering the dashboard, but not the menu, also
                // starts the session check.
                bytes = AppCoreJNI.get("content://pschyrembel/svg/hld.svg");
                htmlf = htmlf.replace("%hld_logo%", bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : "");
                if ("view_dashboard".equals(htmlFile))
                    scheduleSessionCheck();
                cleanHtml = htmlf;
                break;
            case "view_more_results":
                // Expects [query hash, current file]. Rows whose URL gives the current file, as
                // "<url>.html" or "<url>.NA.html", are skipped so the open article is not listed
                // again. Each row key fills its %key% placeholder, and %issue% gets its marker
                // only for product token "hld".
                if (args.size() > 1) {
                    String qhash = (String) args.get(0);
                    String currentFile = (String) args.get(1);
                    try {
                        JSONArray rs = AppCoreJNI.searchMore(qhash);
                        plainTextData = AppUtils.readAsset(assets, "item_more_results.html");
                        for (int i = 0; i < rs.length(); i++) {
                            JSONObject row = rs.getJSONObject(i);
                            String rowFile = String.format("%s.html", row.getString("url"));
                            if (rowFile.equals(currentFile) ||
                                String.format("%s.NA.html", row.getString("url")).equals(currentFile))
                                continue;
                            String nItemEl = plainTextData;
                            Iterator<String> keys = row.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                nItemEl = nItemEl.replace(String.format("%%%s%%", key), row.getString(key));
                            }
                            resultData += nItemEl.replace("%issue%", "hld".equals(AppCoreJNI.getProductToken(rowFile)) ? "herold" : "");
                        }
                    } catch (JSONException ex) {
                        // One malformed row drops all results collected so far.
                        ex.printStackTrace();
                        resultData = "";
                    }
                }
                htmlf = htmlf.replace("%results%", resultData);
                cleanHtml = htmlf;
                break;
            case "view_calc_overview":
                //overview
                bytes = AppCoreJNI.get("content://pschyrembel/webpages/kalkulatoren.html");
                cleanHtml = htmlf.replace("%content%", (bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : ""));
                break;
            case "view_lab_overview":
                //overview
                trackEvent("View", "lab_overview");
                bytes = AppCoreJNI.get("content://pschyrembel/webpages/laborwerte.html");
                cleanHtml = htmlf.replace("%content%", (bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : ""));
                break;
            case "view_classification_overview":
                //overview
                bytes = AppCoreJNI.get("content://pschyrembel/webpages/klassifikationen.html");
                cleanHtml = htmlf.replace("%content%", (bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : ""));
                break;
            case "view_classification": {
                String content = "";
                // A path such as "webpages/x" becomes the content URL prefix followed by
                // "webpages/x". The JSON sibling drops the "webpages/" segment, so it sits one
                // level up with a ".json" suffix.
                if (args.size() > 0) {
                    path = (String) args.get(0);
                    if (!path.startsWith("content://"))
                        path = path.replace("webpages/", "content://pschyrembel/webpages/");
                    // now open html file
                    trackEvent("ClassShown", path);
                    String htmlUrl = String.format("%s.html", path);
                    String json_file = String.format("%s.json", path).replace("webpages/", "");
                    bytes = AppCoreJNI.get(htmlUrl);
                    content = bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : "";
                    bytes = AppCoreJNI.get(json_file);
                    if (bytes.length > 0)
                        jsonData = new String(bytes, Charset.forName("UTF-8"));
                    // The initial id becomes a JavaScript value: null or "" gives null, "abc"
                    // gives 'abc', and the string "null" stays the bare literal.
                    if (args.size() > 1) {
                        id = (String) args.get(1);
                        if ((id == null) || (id.isEmpty()))
                            id = "null";
                        else if (!id.equals("null"))
                            id = String.format("'%s'", id);
                    }
                    // Without arguments this line is skipped, and %initial_id% stays in the page.
                    htmlf = htmlf.replace("%initial_id%", id);
                }
                cleanHtml = htmlf.replace("%content%", content);
                cleanHtml = cleanHtml.replace("%json%", jsonData);
                break;
            }
            case "view_calc":
                cleanHtml = "";
                // Turns the stored calculator fragment into a full page. It inserts a head with
                // stylesheets and scripts after <html>, opens the body before the medcalc div,
                // removes the "assets/medcalcs/" and "js/" prefixes anywhere in the text so
                // references resolve against the asset root, closes the body, and wraps the intro
                // between the heading and the calcArea and scoreArea divs.
                if (args.size() > 0) {
                    path = (String) args.get(0);
                    if (!path.startsWith("content://"))
                        path = path.replace("webpages/", "content://pschyrembel/webpages/");
                    // now open html file
                    trackEvent("CalcShown", path);
                    String htmlUrl = String.format("%s.html", path);
                    bytes = AppCoreJNI.get(htmlUrl);
                    if (bytes.length > 0) {
                        cleanHtml = new String(bytes, Charset.forName("UTF-8"));
                        cleanHtml = cleanHtml.replace("<html>", "<html>\n<head>\n<link rel=\"stylesheet\" href=\"article.css\" />\n<link rel=\"stylesheet\" href=\"style.css\" />\n<link rel=\"stylesheet\" href=\"calc-sbs.css\" />\n<script type=\"text/javascript\" src=\"jquery.js\">\n</script>\n<script type=\"text/javascript\" src=\"os.js\">\n</script>\n<script type=\"text/javascript\" src=\"scripts.js\">\n</script>\n<script type=\"text/javascript\" src=\"calc-sbs.js\">\n</script>");
                        cleanHtml = cleanHtml.replace("<div class=\"medcalc\">", "</head><body><div class=\"medcalc\">");
                        cleanHtml = cleanHtml.replace("assets/medcalcs/", "");
                        cleanHtml = cleanHtml.replace("js/", "");
                        cleanHtml = cleanHtml.replace("</html>", "</body></html>");
                        cleanHtml = cleanHtml.replace("</h1>", "</h1><div class=\"medcalc_intro\">");
                        cleanHtml = cleanHtml.replace("<div class='calcArea'>", "</div><div class='calcArea'>");
                        cleanHtml = cleanHtml.replace("<div class='scoreArea'>", "</div><div class='scoreArea'>");
                    }
                }
                // When nothing is found, %content% is replaced by an empty string.
                cleanHtml = htmlf.replace("%content%", cleanHtml);
                break;
            case "view_krankheiten_und_therapie": {
                // Uses fixed HTML and JSON paths. A JSON file that is not found gives an empty
                // array, as in the classification view.
                trackEvent("IllTherapShown", "content://pschyrembel/webpages/krankheiten-systematisch");
                bytes = AppCoreJNI.get(String.format("%s.html", "content://pschyrembel/webpages/krankheiten-systematisch"));
                cleanHtml = bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : "";
                String json_file = "content://pschyrembel/klassifikationen/pschy-krank.json";
                bytes = AppCoreJNI.get(json_file);
                jsonData = bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : "[]";
                cleanHtml = htmlf.replace("%content%", cleanHtml);
                cleanHtml = cleanHtml.replace("%json%", jsonData);
                break;
            }
            case "view_impressum":
                trackEvent("View", "impressum");
                bytes = AppCoreJNI.get("content://pschyrembel/webpages/impressum.html");
                cleanHtml = htmlf.replace("%impressum%", (bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : ""));
                break;
            case "view_herold":
            case "view_herold_ad":
                // The ad variant first tries its info page. If that is empty, or for the plain
                // view, the overview page loads with an initial id quoted the same way as in
                // view_classification.
                if ("herold_ad".equals(viewName)) {
                    trackEvent("View", "herold_ad");
                    bytes = AppCoreJNI.get("content://pschyrembel/webpages/HLDInfo.html");
                    resultData = bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : "";
                } else resultData = "";
                if ("".equals(resultData)) {
                    trackEvent("View", "herold_overview");
                    if (args.size() > 1) {
                        id = (String) args.get(1);
                        if ((id == null) || (id.isEmpty()))
                            id = "null";
                        else if (!id.equals("null"))
                            id = String.format("'%s'", id);
                    }
                    htmlf = htmlf.replace("%initial_id%", id);
                    bytes = AppCoreJNI.get("content://pschyrembel/HLD.html");
                    if (bytes.length > 0)
                        resultData = new String(bytes, Charset.forName("UTF-8"));
                }
                cleanHtml = htmlf.replace("%body%", resultData);
                break;
            case "view_datenschutz":
                trackEvent("View", "datenschutz");
                bytes = AppCoreJNI.get("content://pschyrembel/webpages/datenschutz.html");
                cleanHtml = htmlf.replace("%datenschutz%", (bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : ""));
                break;
            case "view_disclaimer":
                trackEvent("View", "disclaimer");
                bytes = AppCoreJNI.get("content://pschyrembel/webpages/rechtliche-hinweise.html");
                cleanHtml = htmlf.replace("%rechtliche-hinweise%", (bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : ""));
                break;
            case "view_neueste_artikel": {
                String itemhtml = AppUtils.readAsset(assets, "item_neueste_artikel.html");
                // Indices 0 to 8 give up to nine summaries. Any index without a summary is
                // skipped, and %num% carries the index so gaps stay visible.
                for (int i = 0; i <= 8; i++) {
                    path = String.format("content://pschyrembel/newestArticle%d.summary.html", i);
                    curl = String.format("content://pschyrembel/newestArticle%d", i);
                    bytes = AppCoreJNI.get(path);
                    if (!(bytes.length > 0))
                        continue;
                    String sel = new String(bytes, Charset.forName("UTF-8"));
                    resultData += itemhtml.replace("%summary%", sel).replace("%url%", curl).replace("%num%", String.valueOf(i));
                }
                cleanHtml = htmlf.replace("%content%", resultData);
                break;
            }
            case "view_articlesummary": {
                String summaryHtml = "";
                // Loads "<path>.summary.html". The second argument fills %titleClean%, and without
                // arguments the placeholders become empty.
                if (args.size() > 0) {
                    String articlePath = (String) args.get(0);
                    trackEvent("ArticleShownSummary", articlePath);
                    path = String.format("%s.summary.html", articlePath);
                    curl = args.size() > 1 ? (String) args.get(1) : "";
                    bytes = AppCoreJNI.get(path);
                    summaryHtml = bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : "";
                }
                cleanHtml = htmlf.replace("%article%", summaryHtml);
                cleanHtml = cleanHtml.replace("%url%", path);
                cleanHtml = cleanHtml.replace("%titleClean%", curl);
                break;
            }
            case "view_evaluate": {
                // The fetch key is "<first>/<last>" with both parts trimmed and null as "".
                // Example: first " A " and last null give "A/". get() waits for the task before
                // rendering. Any status other than 200, or any failure, gives empty content, and
                // the key also becomes the page's base URL.
                String firstName = (String) databaseManager.getProfile("vorname").first;
                firstName = firstName == null ? "" : firstName.trim();
                String lastName = (String) databaseManager.getProfile("nachname").first;
                String currentSession = String.format("%s/%s", firstName, lastName == null ? "" : lastName.trim());
                try {
                    Pair resp = (Pair) new FetchUrlTask().execute(new String[]{currentSession}).get();
                    int rc = (Integer) resp.first;
                    resultData = (String) resp.second;
                    if (rc != HttpURLConnection.HTTP_OK)
                        resultData = "";
                } catch (Exception ex) {
                    ex.printStackTrace();
                    resultData = "";
                }
                cleanHtml = htmlf.replace("%content%", resultData);
                baseUrl = currentSession;
                break;
            }
            case "view_default":
                // Lists each argument for debugging, for example "<br />Parameter 0 = x".
                if (args != null) {
                    plainTextData = "";
                    for (int i = 0; i < args.size(); i++)
                        plainTextData += String.format("<br />Parameter %d = %s", i, args.get(i));
                    cleanHtml = htmlf.replace("%params%", plainTextData);
                } else
                    cleanHtml = htmlf;
                break;
            case "view_ladescreen":
            case "view_ladescreen_db":
            case "view_ladescreen_updates":
                // Load screens stop the periodic session check. The dashboard render starts it
                // again.
                stopSessionCheck();
                cleanHtml = htmlf;
                break;
            default:
                cleanHtml = htmlf;
                break;
        }

        // Removes two fixed player script tags from the finished HTML, so those players are never
        // loaded.
        cleanHtml = cleanHtml.replace("<script>$(\".flowplayer\").flowplayer();</script>", "");
        cleanHtml = cleanHtml.replace("<script src=\"/js/lib/flowplayer/flowplayer.min.js\"></script>", "");
        wv.setClickable(true);
        // The long-press is consumed and long clicks are disabled, so no context menu or text
        // selection appears.
        wv.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        wv.setLongClickable(false);
        WebSettings settings = wv.getSettings();
        // No caching, JavaScript on, file and content access on, but file URLs get no cross-file
        // or universal access.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(true);
        // bind Interface to the WebView
        wv.addJavascriptInterface(new WebViewInterface(wv), "Android");
        // The bridge bound above applies to the next page load. A normal render loads the HTML and
        // returns "". For contentView it records the final view name after any rerouting, for
        // example "view_articlena".
        if (!onlyGetHtml) {
            wv.loadDataWithBaseURL(baseUrl, cleanHtml, "text/html", "utf-8", null);
            if (wv.equals(contentView))
                currentViewName = htmlFile;
            return "";
        }
        return cleanHtml;
    }

    public void loadView(WebView wv, String htmlFile, List args, boolean modal) {
        renderView(wv, htmlFile, args, modal, false);
        return;
    }

    /**
     * Logs in only when a username and password are stored and loginWanted is "1".
     */
    public void autoLogin() {
        String userName = (String) databaseManager.getProfile("username").first,
                passWord = (String) databaseManager.getProfile("password").first,
                loginWanted = (String) databaseManager.getProfile("loginWanted").first;
        if (userName == null || userName.isEmpty() || passWord == null || passWord.isEmpty() || !"1".equals(loginWanted))
            return;
        login(userName, passWord);
        return;
    }

    /**
     * Stamps lastRequestAuth first, which sessionCheck later measures. Then it runs LoginTask with
     * the login endpoint, the credentials and the stored header, waiting for it with get(). Any
     * failure is only logged.
     */
    public void login(String username, String password) {
        try {
            // apply timestamp
            Calendar calendar = Calendar.getInstance();
            DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
            session.put("lastRequestAuth", dfm.format(calendar.getTime()));
            String jsonHttpHeader = (String) databaseManager.getConfig("X-JSON").first;
            new LoginTask().execute(new String[]{String.format("%s/login", "https://www.medlexicon.example/api"), username, password, jsonHttpHeader}).get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    public void showHeader() {
        // Does nothing when the header is already at translation 0 or lower on screen. Otherwise
        // any running header animation is replaced by a 200 ms slide to 0.
        if (headerContainer.getTranslationY() >= 0.0f)
            return;
        headerContainer.animate().cancel();
        headerContainer.animate().setDuration(200L).translationY(0f);
    }

    public void openHistory() {
        openHistory(false);
    }

    /**
     * Opens the panel only when it is not already fully shown. Otherwise toggleHistory would close
     * it.
     */
    public void openHistory(Boolean isFavorites) {
        if (historyView.getVisibility() == View.VISIBLE &&
                historyView.getTranslationY() == 0.0f)
            return;
        toggleHistory(isFavorites);
    }

    public void sharePdf(Uri pdfUri) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
            // The receiving app gets temporary read access to the PDF URI through the grant flag.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Teilen via"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    /**
     * Stores a non-empty event with single quotes doubled, for example "it's" becomes "it''s". It
     * then collects up to 50 unsent rows, oldest first, as a Base64 JSON array with their IDs
     * listed as "0,<id>,...". DataPingTask sends the batch with the device ID and stored header
     * even when the batch is empty.
     */
    public void trackEvent(final String key, final String value) {
        if (this.databaseManager == null)
            Log.e("DataPing", "DBManager not initialized");
        if (key != null && key.length() > 0) {
            long unixTime = System.currentTimeMillis() / 1000L;
            String insertSql = String.format("INSERT INTO dataping ('k','v', 'ts') VALUES ('%s','%s', '%d')", key.replace("'","''"), value.replace("'","''"), unixTime);
            databaseManager.executeSql(insertSql);
        }
        String ids = "0";
        JSONArray queue = AppUtils.queryToJsonArray(databaseManager, "dataping", "ID,k,v,ts", "WHERE sent=0 ORDER BY ts ASC LIMIT 50");
        String queueStringBase64 = "";
        if (queue.length() > 0) {
            for (int i=0; i < queue.length(); i++){
                try {
                    ids += "," + queue.getJSONObject(i).getString("ID");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            queueStringBase64 = Base64.encodeToString(queue.toString().getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        }
        String appvals = "Android";
        String deviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String token = (String) databaseManager.getConfig("X-JSON").first;
        new DataPingTask().execute(new String[]{String.format("%s/trackApp", "https://www.medlexicon.example/api"), appvals, deviceID, "", queueStringBase64, token, ids});
    }

    public void onTrackEvent(String key, String value) {
    }

    /**
     * A null header restores the session from the stored X-JSON config without recording a new
     * successful auth.
     */
    public void applyAuth(String resultHeader) {
        applyAuthResult(resultHeader, false, null);
    }

    /**
     * Runs on the UI thread. clearSession first empties the session and copies any error status
     * and message into it. A non-null header is persisted with a lastSuccessfulAuth stamp. The
     * header is Base64 JSON whose "TD-SESSION" value is a JWT, and every claim of its payload is
     * copied into the session. The method then stamps lastRequestAuth and pushes the session to
     * all pages.
     */
    public void applyAuthResult(final String resultHeader, final boolean clearSession, final Map errResponse) {
        // changes to the WebView instances need to be done within the
        // main activity (UI) thread
        runOnUiThread(new Runnable() {
            public void run() {
                if (clearSession) {
                    resetSession();
                    if (errResponse != null) {
                        // The defaults are used when the error map lacks either key.
                        Integer statusCode = 0;
                        String statusMessage = "";
                        if (errResponse.containsKey("lastResponseStatusCode"))
                            statusCode = (Integer) errResponse.get("lastResponseStatusCode");
                        if (errResponse.containsKey("lastLoginErrorMessage"))
                            statusMessage = (String) errResponse.get("lastLoginErrorMessage");
                        try {
                            session.put("lastResponseStatusCode", statusCode);
                            session.put("lastLoginErrorMessage", statusMessage);
                        } catch (JSONException jx) {
                            jx.printStackTrace();
                        }
                    }
                }
                String header = resultHeader;
                if (header == null) header = (String) databaseManager.getConfig("X-JSON").first;
                else {
                    Calendar calendar = Calendar.getInstance();
                    DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
                    try {
                        session.put("lastSuccessfulAuth", dfm.format(calendar.getTime()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    databaseManager.setConfig("X-JSON", header);
                }
                // With no header given and none stored, it returns before pushSession.
                if (header == null)
                    return;
                try {
                    String authboxdecoded = new String(Base64.decode(header, Base64.NO_WRAP), Charset.forName("UTF-8"));
                    JSONObject jbox = new JSONObject(authboxdecoded);
                    String td_session = jbox.getString("TD-SESSION");
                    // A JWT is header.payload.signature, so tdu[1] is the base64url-encoded claims
                    // object.
                    String[] tdu = td_session.split("\\.");
                    String jwtdecoded = new String(Base64.decode(tdu[1], Base64.URL_SAFE | Base64.NO_WRAP), Charset.forName("UTF-8")),
                            key = "";
                    JSONObject jwt = new JSONObject(jwtdecoded);
                    Iterator<String> keys = jwt.keys();
                    while (keys.hasNext()) {
                        key = keys.next();
                        session.put(key, jwt.get(key));
                    }
                    Calendar calendar = Calendar.getInstance();
                    DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
                    session.put("lastRequestAuth", dfm.format(calendar.getTime()));
                    // An explicit string "false" triggers autoLogin, but not when the session was
                    // just cleared.
                    if (!clearSession && session.has("authenticated")
                            && "false".equals(session.get("authenticated")))
                        autoLogin(); // takes effect only if last login info was saved
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs even when decoding failed, so pages always get the current, possibly empty,
                // session.
                pushSession();
                return;
            }
        });
        return;
    }

    public void pushMenuData() {
        try {
            JSONObject jso = new JSONObject();
            byte[] bytes = AppCoreJNI.get("content://pschyrembel/webpages/kalkulatoren.html");
            // Each HTML page is Base64-encoded, so it can sit inside the single-quoted script
            // argument without escaping.
            String htmlB64 = Base64.encodeToString((bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : "").getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
            jso.put("calc", htmlB64);
            bytes = AppCoreJNI.get("content://pschyrembel/webpages/klassifikationen.html");
            htmlB64 = Base64.encodeToString((bytes.length > 0 ? new String(bytes, Charset.forName("UTF-8")) : "").getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
            jso.put("class", htmlB64);
            runScript("propagateMenu('" + jso.toString() + "')");
        } catch (JSONException jx) {
            jx.printStackTrace();
        }
    }

    /**
     * Animates from the current layout height to the target converted from dp, over 300 ms. A
     * running animation is cancelled first. An equal target starts nothing.
     */
    public void animateHeaderBottom(int dpValue) {
        headerBottomAnimator.cancel();
        ViewGroup.LayoutParams lparams = headerBottomView.getLayoutParams();
        int fromHeight = lparams.height;
        int toHeight = AppUtils.dpToPx(dpValue, this);
        if (fromHeight == toHeight)
            return;
        headerBottomAnimator.setIntValues(fromHeight, toHeight);
        headerBottomAnimator.start();
    }

    /**
     * Sends every profile key and value row as JSON to all views. A failed query is only logged.
     */
    public void pushProfile() {
        String qString = "SELECT key,value FROM profile";
        Cursor pc = null;
        try {
            pc = databaseManager.rawQuery(qString);
            runScript("propagateProfileData('" + AppUtils.cursorToJson(pc) + "')");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pc != null && !pc.isClosed())
                pc.close();
        }
    }

    /**
     * Moves the header with the scroll distance of the top page only. Scrolling down with
     * direction 1 moves it up until -headerHeight, and scrolling up with direction 2 moves it back
     * down until 0. Example with headerHeight 120: translation -100 and delta 30 give -130,
     * clamped to -120. Translation -50 and delta -20 give -30.
     */
    @Override
    public void onScrollChanged(WebView v, int l, int t, int oldl, int oldt, int direction) {
        try {
            if (pageStack.size() == 0)
                return;
            PageState pageState = pageStack.get(pageStack.size() - 1);
            if (!v.equals(pageState.getWebView()))
                return;
            if (headerAutoHide && fontSliderView.getVisibility() != View.VISIBLE) {
                // At the top of the page the header is fully shown. lastScrollTop is not updated
                // on this path.
                if (t <= 0) {
                    headerContainer.setTranslationY(0.0f);
                    return;
                }
                int lastTop = pageState.getLastScrollTop();
                pageState.setLastScrollTop(t);
                // delta is measured from the top stored on the previous event, so the header moves
                // by exactly the scrolled distance.
                int delta = t - lastTop;
                // the header follows the scroll distance until it is fully hidden or fully shown
                if (delta > 0 && direction == 1) {
                    int translation = (int) headerContainer.getTranslationY();
                    if (translation > -headerHeight) {
                        int newTranslation = translation - delta;
                        if (newTranslation > -headerHeight) {
                            headerContainer.setTranslationY(newTranslation);
                            return;
                        }
                    }
                    headerContainer.setTranslationY(-headerHeight);
                    return;
                }
                // Only a negative delta together with direction 2 moves the header back down.
                // Other combinations leave it as it is.
                if (delta >= 0 || direction != 2)
                    return;
                int translation = (int) headerContainer.getTranslationY();
                if (translation < 0) {
                    int newTranslation = translation - delta;
                    if (newTranslation < 0) {
                        headerContainer.setTranslationY(newTranslation);
                        return;
                    }
                }
                headerContainer.setTranslationY(0.0f);
            } else if (!headerAutoHide) {
                pageState.setLastScrollTop(t);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both overrideUrl callbacks pass through handleNavigation, and null falls back to the default
     * behaviour.
     */
    private static class UrlHandlingWebViewClient extends WebViewClient {
        // Would this page be effected by a URL scheme it should handle itself?
        // return false to let the WebView handle supported URLs, return true to let them be handled by other applications
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Boolean result = handleNavigation(view, url);
            if (result == null)
                return super.shouldOverrideUrlLoading(view, url);
            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            return;
        }
    }

    /**
     * Attached to contentView. After each load it unloads every overlay page and pushes the
     * available update size. When the load screen matches the pending download state, it moves the
     * page to its progress slide, and for pending type 0 it also replays file size, progress and
     * done. The cache is cleared after every load.
     */
    private static class DashboardWebViewClient extends UrlHandlingWebViewClient {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            MainActivity ma = DGApplication.getMainActivity();
            if (ma != null) {
                ma.unloadPages(true);
                ma.pushUpdatesAvailable();
                if (ma.getCurrentViewName().equals("view_ladescreen") && DownloadObserver.getInstance().getPendingState() == 1) {
                    ma.runScript("slideNext()", view);
                    if (DownloadObserver.getInstance().getPendingType() == 0) {
                        ma.pushFileSize();
                        ma.pushDownloadProgress(DownloadObserver.getInstance().getBytesCompleted());
                        ma.pushDownloadDone();
                    }
                } else if (ma.getCurrentViewName().equals("view_ladescreen_updates") && DownloadObserver.getInstance().getPendingState() == 2) {
                    ma.runScript("mySwiper.slideTo(1)", view);
                    if (DownloadObserver.getInstance().getPendingType() == 0) {
                        ma.pushFileSize();
                        ma.pushDownloadProgress(DownloadObserver.getInstance().getBytesCompleted());
                        ma.pushDownloadDone();
                    }
                }
            }
            view.clearCache(true);
        }
    }

    /**
     * Pushes the update size to all views each time the menu page finishes loading.
     */
    private static class MenuWebViewClient extends UrlHandlingWebViewClient {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            MainActivity ma = DGApplication.getMainActivity();
            if (ma != null)
                ma.pushUpdatesAvailable();
        }
    }

    /**
     * Runs on the UI thread and adds file_size over update_files rows with status 0. Example:
     * 400000, 600000 and 500000 give 1500000 bytes, sent as "1,50 MB" together with the raw byte
     * count. It does nothing without a database manager or when the query returns null.
     */
    public void pushUpdatesAvailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (databaseManager == null)
                    return;
                final String query = String.format("SELECT * FROM update_files WHERE status=%d", 0);
                Cursor c = null;
                try {
                    c = databaseManager.rawQuery(query);
                    if (c == null)
                        return;
                    long filesize = 0;
                    for (; !c.isAfterLast(); c.moveToNext())
                        filesize += c.getLong(c.getColumnIndex("file_size"));
                    JSONObject jso = new JSONObject();
                    jso.put("totalsize", formatBytes(filesize));
                    jso.put("totalbytes", filesize);
                    runScript("updatesAvailable('" + jso.toString() + "')");
                } catch (JSONException je) {
                    je.printStackTrace();
                } finally {
                    if (c != null && !c.isClosed())
                        c.close();
                }
            }
        });
    }

    /**
     * A null target sends the script to every fixed view, every page in the stack and any pending
     * overlay.
     */
    public void runScript(String js) {
        runScript(js, null);
        return;
    }

    public void clearHints() {
        // Deletes every config key written by showHint, so all hints can show again.
        databaseManager.executeSql("DELETE FROM config WHERE key LIKE 'hint_%'");
        return;
    }

    /**
     * Ignored before ready. An open menu is closed and handling continues. A visible hint is
     * hidden. Otherwise, if history is not fully shown, the top page is removed, or with no pages
     * the exit needs a second press within 2000 ms. A fully shown history is closed. Every path
     * except the exit clears the last overlay.
     */
    @Override
    public void onBackPressed() {
        if (!ready)
            return;
        if (menuOpen)
            toggleMenu();
        if (hintContainer.getVisibility() == View.VISIBLE) {
            hideHint();
            focusTopPage();
        }
        else if (historyView.getVisibility() != View.VISIBLE ||
                historyView.getTranslationY() != 0.0f) {
            // Unload the top-most page if there's one,
            // else simulate double-pressing the Back button
            if (pageStack.size() > 0) {
                unloadPages(false);
            } else {
                // Example: the first press shows the toast and sets the flag. A second press
                // within 2000 ms exits, and after that the reset runnable clears the flag.
                if (backPressedOnce) {
                    super.onBackPressed();
                    return;
                }
                backPressedOnce = true;
                Toast.makeText(this, getString(R.string.app_back_twice_exit), Toast.LENGTH_SHORT).show();
                if (handler != null)
                    handler.postDelayed(resetBackPressed, 2000);
            }
        } else {
            closeHistory();
            focusTopPage();
        }
        clearLastOverlay();
        return;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before any WebView is created so saveScreenshot can draw beyond the viewport.
        // requestWindowFeature must precede setContentView.
        WebView.enableSlowWholeDocumentDraw();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registers this instance so handleNavigation and the static clients can reach it.
        DGApplication.setMainActivity(this);
        ready = false;
        databaseReady = false;
        debugMode = new AtomicBoolean(false);
        backPressedOnce = false;
        // A copy-on-write list lets runScript iterate the pages while they are pushed or removed.
        pageStack = new CopyOnWriteArrayList<PageState>();
        menuOpen = false;
        headerHeight = (int) getResources().getDimension(R.dimen.header_height);
        headerAutoHide = true;
        assets = getAssets();
        workQueue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum size 1 with the unbounded queue, so searches run strictly one after
        // another.
        searchExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, workQueue);
        pendingSearches = new ArrayList<>();
        // One scheduler thread runs the periodic session check.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        session = new JSONObject();
        headerContainer = findViewById(R.id.header_container);
        headerView = (WebView) findViewById(R.id.header_view);
        headerView.setFocusable(true);
        headerView.setFocusableInTouchMode(true);
        headerView.setWebViewClient(urlHandlingClient);
        AppUtils.blockWebViewMove(headerView);
        headerBottomView = (WebView) findViewById(R.id.headerbottom_view);
        headerBottomView.setBackgroundColor(Color.TRANSPARENT);
        headerBottomView.setWebViewClient(urlHandlingClient);
        AppUtils.blockWebViewMove(headerBottomView);
        fontSliderView = (WebView) findViewById(R.id.fontslider_view);
        fontSliderView.setBackgroundColor(Color.TRANSPARENT);
        fontSliderView.setWebViewClient(urlHandlingClient);
        mainContainer = (ViewGroup) findViewById(R.id.main_container);
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        contentView = (WebView) findViewById(R.id.content_view);
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus(View.FOCUS_DOWN);
        contentView.setWebViewClient(dashboardClient);
        contentView.setWebChromeClient(new WebChromeClient());
        currentViewName = "";
        menuView = (WebView) findViewById(R.id.menu_view);
        menuView.setWebViewClient(menuClient);
        historyView = (WebView) findViewById(R.id.history_view);
        historyView.setWebViewClient(urlHandlingClient);
        hintContainer = findViewById(R.id.hint);
        hintContainer.setBackgroundColor(Color.TRANSPARENT);
        hintView = (WebView) findViewById(R.id.hint_view);
        hintView.setBackgroundColor(Color.TRANSPARENT);
        hintView.setWebViewClient(urlHandlingClient);
        initAnimations();
        ApplicationInfo pInfo = getApplicationInfo();
        // Debuggable builds allow remote inspection of all WebViews.
        boolean isDebuggable = (0 != (pInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDebuggable) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        handler = new Handler();
        baseUrl = "file:///android_asset/";
        clearLastOverlay();
        // initialize checks this file to decide between the dashboard and the load screens.
        dbFile = new File(getFilesDir(), "pschyrembel.sqlcipher");
        startTime = System.currentTimeMillis();
        pendingPermission = new ConcurrentHashMap();
        return;
    }

    @Override
    protected void onDestroy() {
        // Removes the pending back-press reset, stops the scheduler and interrupts any running
        // search.
        super.onDestroy();
        if (handler != null)
            handler.removeCallbacks(resetBackPressed);
        shutdownScheduler();
        searchExecutor.shutdownNow();
        // The observer is unregistered only once initialize has completed.
        if (ready)
            getContentResolver().unregisterContentObserver(DownloadObserver.getInstance());
        return;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the slide-in menu and consumes the event. Other keys go to
        // the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                toggleMenu();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The periodic check stops while the activity is in the background. onResume restarts it.
        if (ready)
            pauseSessionCheck();
        return;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When both permissions are granted it returns, since the saved render already loaded its
        // page. Otherwise the saved view shows view_permission with the saved arguments and modal
        // flag.
        switch (requestCode) {
            case 5:
                if (grantResults.length > 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    return;
                } else {
                    if (pendingPermission.get("arguments") == null) {
                        loadView((WebView) pendingPermission.get("view"), "view_permission", null, (Boolean) pendingPermission.get("modal"));
                        return;
                    } else {
                        loadView((WebView) pendingPermission.get("view"), "view_permission", (List) pendingPermission.get("arguments"), (Boolean) pendingPermission.get("modal"));
                        return;
                    }
                }
        }
    }

    @Override
    protected void onResume() {
        // SplashTask runs and is waited for with get() before the session check is restarted.
        // Billing and the session check resume only after initialize has set ready.
        super.onResume();
        SplashTask splashService = new SplashTask();
        try {
            splashService.execute((Object[]) new Void[0]).get();
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        } catch (InterruptedException iex) {
            iex.printStackTrace();
        }
        if (ready) {
            BillingManager.getInstance(this);
            startSessionCheck();
        }
        return;
    }

    /**
     * Wraps the code as "javascript:try { <js>} catch(err) { }", adding a console.log of the error
     * in debug mode. Example: "foo()" becomes "javascript:try { foo()} catch(err) { }". A null
     * target reaches content, header, header shadow, font slider, menu, every stacked page and the
     * pending overlay, but not the hint or history views.
     */
    public void runScript(final String js, final WebView target) {
        // changes to the WebView instances need to be done within the
        // main activity (UI) thread
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    String script = "javascript:try { " + js + "} catch(err) { }";
                    if (debugMode.get())
                        script = "javascript:try { " + js + "} catch(err) { console.log(err); }";
                    if (target == null) {
                        contentView.loadUrl(script);
                        headerView.loadUrl(script);
                        headerBottomView.loadUrl(script);
                        fontSliderView.loadUrl(script);
                        menuView.loadUrl(script);
                        for (int i = 0; i < pageStack.size(); i++) {
                            try {
                                pageStack.get(i).getWebView().loadUrl(script);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        try {
                            if (overlayView != null)
                                overlayView.loadUrl(script);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        target.loadUrl(script);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        return;
    }

    /**
     * Registers only when a username and password are stored and regWanted is "1".
     */
    public void pushPasswordLogin() {
        String userName = (String) databaseManager.getProfile("username").first,
                passWord = (String) databaseManager.getProfile("password").first,
                regWanted = (String) databaseManager.getProfile("regWanted").first;
        if (userName == null || userName.isEmpty() || passWord == null || passWord.isEmpty() || !"1".equals(regWanted))
            return;
        register(userName, passWord);
        return;
    }

    /**
     * With contentRoot the script goes only to the top page, or nowhere if the stack is empty.
     * Without it, the script goes to all views.
     */
    public void runScriptOnTop(String js, boolean contentRoot) {
        WebView target = null;
        if (contentRoot) {
            if (pageStack.size() <= 0)
                return;
            target = pageStack.get(pageStack.size() - 1).getWebView();
        }
        runScript(js, target);
        return;
    }

    /**
     * Works like login, with its own lastRequestAuth stamp and a blocking LoginTask call, but
     * posts to the register endpoint.
     */
    public void register(String username, String password) {
        try {
            // apply timestamp
            Calendar calendar = Calendar.getInstance();
            DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
            session.put("lastRequestAuth", dfm.format(calendar.getTime()));
            String jsonHttpHeader = (String) databaseManager.getConfig("X-JSON").first;
            new LoginTask().execute(new String[]{String.format("%s/register", "https://www.medlexicon.example/api"), username, password, jsonHttpHeader}).get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    /**
     * Without a callback id the result is only logged. Otherwise the named function on every view
     * gets {"result": ...} as a single-quoted string.
     */
    public void callSuccessCallback(String callbackId, Object result, String serviceName) {
        if (callbackId == null) {
            Log.d("callSuccessCallback", String.format("Result of function %s = %s", serviceName, String.valueOf(result)));
        } else {
            JSONObject jso = null;
            try {
                jso = new JSONObject();
                jso.put("result", result);
                runScript(String.format("%s('%s')", callbackId, jso.toString()));
            } catch (JSONException jx) {
                jx.printStackTrace();
            }
        }
        return;
    }

    public void refreshMenu() {
        // Reloads the menu page on the UI thread, so it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadView(menuView, "menu", null, false);
            }
        });
    }

    public void pauseSessionCheck() {
        stopSessionCheck();
    }

    /**
     * Replays the last saved render call with its view, template and modal flag. When no arguments
     * were saved, it passes null.
     */
    public void applyPendingPermission() {
        if (pendingPermission.get("arguments") == null)
            loadView((WebView) pendingPermission.get("view"), (String) pendingPermission.get("htmlFile"), null, (Boolean) pendingPermission.get("modal"));
        else
            loadView((WebView) pendingPermission.get("view"), (String) pendingPermission.get("htmlFile"), (List) pendingPermission.get("arguments"), (Boolean) pendingPermission.get("modal"));
    }

    // stops the session check task
    public void stopSessionCheck() {
        // cancel(true) may interrupt a check that is currently running.
        try {
            if (sessionCheckTask != null)
                sessionCheckTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even if cancelling failed, so scheduleSessionCheck can always start a new task.
        sessionCheckTask = null;
    }

    /**
     * Needs a database layout from AppCoreJNI. Without resume, it runs only when more than 3600
     * seconds have passed since the last initiated check, or 600 in debug mode. Example: last 1000
     * and now 4000 give 3000, which is skipped normally but runs in debug. With resume, the
     * interval is skipped and progress is reset first.
     */
    public void checkDbUpdate(boolean resume) {
        if (databaseManager == null)
            return;
        try {
            String db_layout = AppCoreJNI.getApiMeta("db_layout");
            if (db_layout == null || db_layout.isEmpty())
                return;
            String host = "https://www.medlexicon.example/db/update/";
            String installed_db_version = AppCoreJNI.getMeta("lastUpdate");
            String lastdbupdatecheckint = (String) databaseManager.getConfig("lastDbUpdateCheckInitiated").first;
            // A stored value that is not a number throws here, and the catch at the end skips the
            // check.
            long lastUpdateInitiated = lastdbupdatecheckint == null ? 0L : Long.parseLong(lastdbupdatecheckint);
            String lastDbUpdateInstalled = (String) databaseManager.getConfig("lastDbUpdateInstalled").first;
            if (lastDbUpdateInstalled == null || lastDbUpdateInstalled.isEmpty())
                lastDbUpdateInstalled = "0";
            long currentUnixTime = System.currentTimeMillis() / 1000L;
            // Perform update every hour
            if (!resume && !(currentUnixTime - lastUpdateInitiated > 3600 || (debugMode.get() && (currentUnixTime - lastUpdateInitiated > 600L))))
                return;
            if (resume) {
                DownloadObserver.getInstance().resetProgress();
            }
            new DbUpdateTask().execute(host, lastDbUpdateInstalled, installed_db_version, db_layout, resume ? "true" : "false");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void requestPdf(String article) {
        String stdhtml = "";
        String usermail = "";
        if (article == null || article.isEmpty())
            return;
        String articleUrl = String.format("content://pschyrembel/%s.html", article);
        String producttoken = AppCoreJNI.getProductToken(articleUrl);
        if ("calc".equals(producttoken) || "class".equals(producttoken))
            return;

        if (!hasProduct(producttoken))
            return;
        byte[] bytes = AppCoreJNI.get(articleUrl);
        if (bytes.length == 0)
            return;
        stdhtml = new String(bytes, StandardCharsets.UTF_8);
        String fnhtml = AppUtils.readAsset(assets, "pdf_copyright.html");
        Calendar calendar = Calendar.getInstance();
        DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
        fnhtml = fnhtml.replace("%currentdate_formatted%", dfm.format(calendar.getTime()));
        fnhtml = fnhtml.replace("%slug%", article);
        try {
            if (session.has("email") && session.getString("email") != null)
                usermail = session.getString("email");
        } catch (JSONException jx) {
            jx.printStackTrace();
        }
        fnhtml = fnhtml.replace("%username%",usermail);
        String payload = Base64.encodeToString(String.format("%s%s",stdhtml,fnhtml).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        new PdfDownloadTask().execute(new String[]{"https://notification.medlexicon.example/pdf/export.php", payload});
        return;
    }

    public void submitFeedback() {
        // Sends the comment fields saved in the profile with the stored auth header. Unset fields
        // go in as null.
        String name = (String) databaseManager.getProfile("commentname").first;
        String email = (String) databaseManager.getProfile("commentusername").first;
        String text = (String) databaseManager.getProfile("commenttext").first;
        String subject = (String) databaseManager.getProfile("commentsubject").first;
        String jsonHttpHeader = (String) databaseManager.getConfig("X-JSON").first;
        new FeedbackTask().execute(new String[]{String.format("%s/feedback/", "https://www.medlexicon.example/api"), name, email, text, subject, jsonHttpHeader});
        return;
    }

    public void closeHistory() {
        closeHistory(false);
    }

    /**
     * Also empties the stored X-JSON header, so a later applyAuth(null) no longer restores the old
     * session.
     */
    public void resetSession() {
        session = new JSONObject();
        if (databaseManager == null)
            return;
        databaseManager.setConfig("X-JSON", "");
        return;
    }

    public void clickFirstResult() {
        runScript("clickFirstResult()", headerBottomView);
    }

    public void hideHeader() {
        // Does nothing when the header is already hidden. Otherwise it also closes the font slider
        // and slides the header up over 200 ms.
        if (headerContainer.getTranslationY() <= (-headerHeight))
            return;
        hideFontSlider();
        headerContainer.animate().cancel();
        headerContainer.animate().setDuration(200L).translationY(-headerHeight);
    }

    /**
     * Copies the database file to "app.db" in the external cache, replacing any earlier copy. The
     * copy is attached through the FileProvider authority when it is readable. The mail body
     * includes the stored "foo" config value, or "" when unset.
     */
    public void sendDatabaseFile() {
        String fooValue = (String) databaseManager.getConfig("foo").first;
        if (fooValue == null)
            fooValue = "";

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, "DB File");
        i.putExtra(Intent.EXTRA_TEXT, String.format("Datenbankdatei im Anhang, Value f\u00fcr 'foo' ist '%s'", fooValue));

        File fileLocation = new File(AppUtils.getDatabaseFilePath(getApplicationContext()));
        // the copy lies where the FileProvider serves it
        File destinationFile = new File(getExternalCacheDir(), "app.db");
        // The copy is made only when the source is a readable regular file.
        if (fileLocation.exists() && !fileLocation.isDirectory() && fileLocation.canRead()) {
            FileInputStream inputStream = null;
            FileOutputStream destinationStream = null;
            try {
                inputStream = new FileInputStream(fileLocation.getAbsolutePath());
                destinationStream = new FileOutputStream(destinationFile);
                AppUtils.copyStream(inputStream, destinationStream);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("tag", "Failed to copy asset file: " + fileLocation.getAbsolutePath(), e);
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (destinationStream != null)
                        destinationStream.close();
                } catch (IOException ignore) {
                }
            }
        }
        // The attachment and read grant are added only when a readable copy is present.
        if (destinationFile.exists() && !destinationFile.isDirectory() && destinationFile.canRead()) {
            i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.peltarel.pschyrembel.fileprovider", destinationFile));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // This final type replaces "text/plain", so the chooser offers mail apps. Without one, an
        // error message is shown.
        i.setType("message/rfc822");
        try {
            startActivity(Intent.createChooser(i, getString(R.string.mail_send)));
        } catch (android.content.ActivityNotFoundException ex) {
            AppUtils.showError(this, getString(R.string.mail_no_client_error));
        }
        return;
    }

    public void hideHint() {
        hintContainer.setVisibility(View.GONE);
        // Replaces the hint with an empty transparent page, so the old hint is gone the next time
        // the container is shown.
        hintView.loadDataWithBaseURL(baseUrl, "<!DOCTYPE html><html><head><title></title></head><body style=\"background-color:rgba(0,0,0,0);\"></body></html>", "text/html", "utf-8", null);
        return;
    }

    public void sendEmail(String subject, String message, String[] recipients) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        // The type is replaced with the mail type before the chooser opens. Without a mail app, an
        // error message is shown.
        intent.setType("message/rfc822");
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.mail_send)));
        } catch (android.content.ActivityNotFoundException ex) {
            AppUtils.showError(this, getString(R.string.mail_no_client_error));
        }
        return;
    }

    /**
     * Cancels all earlier searches, then runs the new one on the single search thread. Each row
     * fills its %key% placeholders, and product token "hld" gets its own issue and product
     * markers. The HTML is Base64-encoded and goes to the header shadow view when hint links are
     * disabled, otherwise to the content view. Example: "ab" only clears results, while "abc"
     * starts a search.
     */
    public void search(String keyword, boolean disableHintLinks) {
        // cancel(true) also interrupts a search that is already running.
        while (pendingSearches.size() > 0) {
            Future f = pendingSearches.get(0);
            pendingSearches.remove(f);
            f.cancel(true);
        }
        // keywords shorter than three characters only clear the results
        if (keyword == null || keyword.length() < 3) {
            // Keywords shorter than three characters, or null, only clear the results.
            clearSearch();
            return;
        }
        final String query = keyword;
        final boolean hideHintLinks = disableHintLinks;

        Future result = searchExecutor.submit(new Runnable() {
            public void run() {
                try {
                    JSONArray rs = AppCoreJNI.search(query);

                    String nItemEl = AppUtils.readAsset(assets, "item_search_result.html"),
                            data = "";
                    for (int i = 0; i < rs.length(); i++) {
                        JSONObject row = rs.getJSONObject(i);
                        Iterator<String> keys = row.keys();
                        String temp_el = nItemEl;
                        while (keys.hasNext()) {
                            String key = keys.next();
                            temp_el = temp_el.replace(String.format("%%%s%%", key), row.getString(key));
                        }
                        if ("hld".equals(row.getString("productToken")))
                            temp_el = temp_el.replace("%issue%", "herold").replace("%product%", "hld");
                        else
                            temp_el = temp_el.replace("%issue%", "").replace("%product%", "pschy");
                        data += temp_el;
                    }
                    data = Base64.encodeToString(data.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
                    JSONObject jso = new JSONObject();
                    jso.put("html", data);
                    // Interruption is checked only before delivery, so a cancelled search still
                    // finishes its lookup but shows nothing.
                    if (!Thread.currentThread().isInterrupted()) {
                        final String result = hideHintLinks ? ("androidDisplaySearchResults('" + jso.toString() + "')") : ("displaySearchAuto('" + jso.toString() + "')");
                        WebView wv = hideHintLinks ? headerBottomView : contentView;
                        runScript(result, wv);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        pendingSearches.add(result);
        return;
    }

    /**
     * Sets debug mode from the "debug" product, which requires an authorized session. It then
     * clones the session through a toString round trip, drops both timestamps and sends the copy
     * to all views in two scripts.
     */
    public void pushSession() {
        try {
            debugMode.set(hasProduct("debug"));
            JSONObject jso = new JSONObject(session.toString()); // clone manually
            jso.remove("lastSuccessfulAuth");
            jso.remove("lastRequestAuth");
            runScript("propagateSessionData('" + jso.toString() + "')");
            runScript("userIsAuthorized(" + (isAuthorized() ? "1" : "0") + ", '" + jso.toString() + "')");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return;
    }

    public void onNoDownloadsPending() {
        // Like onDownloadAborted, it only hides the cancel control on the content page.
        runScript("hideDownloadCancel()", contentView);
    }

    public void onDownloadAborted() {
        runScript("hideDownloadCancel()", contentView);
    }

    public void showAbo() {
        // Opens the account view as a plain overlay, level 1, with no arguments.
        showOverlay("benutzerkonto", new ArrayList(), 1);
    }

    /**
     * Without a callback id the message is only logged. Otherwise backslashes are doubled before
     * quotes are escaped, so the JSON survives inside a single-quoted JavaScript string. Example:
     * the message it's gives {"error":"it\'s"}.
     */
    public void callErrorCallback(String callbackId, String message) {
        if (callbackId == null)
            Log.d("callErrorCallback", message);
        else {
            JSONObject jso = null;
            try {
                jso = new JSONObject();
                jso.put("error", message);
                runScript(String.format("%s('%s')", callbackId, jso.toString().replace("\\", "\\\\").replace("'", "\\'")));
            } catch (JSONException jx) {
                jx.printStackTrace();
            }
        }
        return;
    }
}
