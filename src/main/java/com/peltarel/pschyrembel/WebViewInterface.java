/*
 * Bridges page JavaScript in a WebView to native app actions. Script calls callAndroidFunction
 * with a command name, a JSON-array string of arguments and the names of success and error
 * callbacks. Each call is re-posted to the main activity's UI thread, the arguments are parsed,
 * and the lowercased name picks a branch that calls MainActivity, DatabaseManager, BillingManager,
 * DownloadObserver or the native AppCoreJNI layer. Results go back to the page through the named
 * callbacks or by running script functions on it. getSearchResultsHeight forwards a height the
 * same way, and both entry points do nothing when no main activity exists.
 */
package com.peltarel.pschyrembel;

import android.os.Handler;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.service.BillingManager;
import app.service.DatabaseManager;
import app.service.DownloadObserver;

import de.prinz5.trouvarapp.AppCoreJNI;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewInterface {
    /**
     * Held weakly so the bridge does not keep the WebView alive; get() returns null once the
     * WebView has been collected, and branches that use wv receive that null.
     */
    private WeakReference<WebView> webViewRef;

    /**
     * Dispatches one script command. The call returns to JavaScript as soon as the runnable is
     * queued, so results arrive asynchronously. Only sayhello, menuclick, click and headerscroll
     * call the success callback. The error callback is used only for sayhello without an argument
     * and for exceptions caught by the outer handler; every other path answers the page through
     * runScript or runScriptOnTop, or not at all.
     */
    @JavascriptInterface
    public void callAndroidFunction(final String functionName, final String arguments, final String onSuccessCallbackName, final String onErrorCallbackName) {
        // The activity comes from a static accessor on the application and is null when no main
        // activity is available, in which case the command is dropped without any callback.
        final MainActivity act = DGApplication.getMainActivity();
        if ( act == null ) {
            return;
        }

        // Everything below touches views or activity state, so it must run on the UI thread; the
        // captured final parameters keep their values until the runnable executes.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A malformed argument string is swallowed here and leaves args null. Branches
                // that check args != null then skip their work silently. For example, arguments
                // "[\"abc\"]" yields an array of length 1.
                JSONArray args = null;
                if ( arguments != null ) {
                    try {
                        args = new JSONArray(arguments);
                    }
                    catch (Exception ex) {
                    }
                }

                try {
                    // Read once per command; later branches such as rubberband, screenshot and the
                    // delayed history screenshot all use this same reference.
                    WebView wv = webViewRef.get();
                    // Matching is case-insensitive, so "SayHello" and "sayhello" reach the same
                    // branch. A null functionName throws here and is reported through the outer
                    // catch as an error callback.
                    switch (functionName.toLowerCase()) {
                        case "sayhello":
                            // Echoes the first argument back through the success callback, e.g.
                            // args ["hi"] calls the success callback with "hi".
                            if (args != null && args.length() > 0) {
                                act.callSuccessCallback(onSuccessCallbackName, args.get(0), functionName);
                            }
                            else {
                                String s = String.format("Error calling function %s. Error : Missing argument", functionName);
                                act.callErrorCallback(onErrorCallbackName, s);
                            }
                            break;
                        case "reloadpermission":
                            act.applyPendingPermission();
                            break;
                        case "viewcmd":
                            if ( args != null && args.length() > 0 ) {
                                // The cast requires a string; a number or object as the first
                                // element throws ClassCastException and ends in the error
                                // callback.
                                String cmd = (String)args.get(0);
                                switch (cmd) {
                                    case "scrolling":
                                        if ( args.length() > 1 ) {
                                            // The scroll state is read but not applied.
                                            boolean canScroll = "1".equals(args.get(1));
                                        }
                                        break;
                                    case "rubberband":
                                        // Only the exact string "1" turns overscroll on for all
                                        // content. A missing second element, "0" or the JSON
                                        // number 1 (which does not equal the string "1") all
                                        // select the if-content-scrolls mode.
                                        if ( args.length() > 1 && "1".equals(args.get(1)) ) {
                                            wv.setOverScrollMode( View.OVER_SCROLL_ALWAYS );
                                        }
                                        else {
                                            wv.setOverScrollMode( View.OVER_SCROLL_IF_CONTENT_SCROLLS );
                                        }
                                        break;
                                }
                            }
                            break;
                        case "menuclick":
                            if ( args != null && args.length() > 0 ) {
                                String itemId = (String)args.get(0);
                                // Elements after the item id are collected with getString, which
                                // turns numbers and booleans into their string form, e.g. ["item",
                                // 2, true] gives params ["2", "true"].
                                ArrayList<String> params = new ArrayList<>();
                                for (int i = 1; i < args.length(); i++) {
                                    params.add(args.getString(i));
                                }
                                // menuclick and click differ only in the third argument passed to
                                // showOverlay: 0 here, 1 in the click branch.
                                act.showOverlay(itemId, params, 0);
                                act.callSuccessCallback(onSuccessCallbackName, itemId, functionName);
                            }
                            break;
                        case "click":
                            if ( args != null && args.length() > 0 ) {
                                String itemId = (String)args.get(0);
                                ArrayList<String> params = new ArrayList<>();
                                for (int i = 1; i < args.length(); i++) {
                                    params.add(args.getString(i));
                                }
                                act.showOverlay(itemId, params, 1);
                                act.callSuccessCallback(onSuccessCallbackName, itemId, functionName);
                            }
                            break;
                        case "openhistory":
                            act.openHistory();
                            break;
                        case "closehistory":
                            act.closeHistory();
                            break;
                        case "togglehistory":
                            act.toggleHistory();
                            break;
                        // The favourites commands reuse the history methods and pass Boolean.TRUE
                        // to select the favourites variant.
                        case "openfavs":
                            act.openHistory(Boolean.TRUE);
                            break;
                        case "closefavs":
                            act.closeHistory(Boolean.TRUE);
                            break;
                        case "togglefavs":
                            act.toggleHistory(Boolean.TRUE);
                            break;
                        case "ping":
                            // Needs at least two elements; the first is passed to trackEvent as
                            // the url, the second as the content.
                            if ( args != null && args.length() > 1 ) {
                                String url = (String)args.get(0);
                                String content = (String)args.get(1);
                                // Every single quote is doubled before tracking, e.g. "it's"
                                // becomes "it''s".
                                content = content.replace("'", "''");
                                act.trackEvent(url, content);
                            }
                            break;
                        case "render_pdf":
                            if ( args != null && args.length() > 0 ) {
                                String url = args.getString(0);
                                act.requestPdf(url);
                            }
                            break;
                        case "propagate_updates":
                            act.pushUpdatesAvailable();
                            break;
                        case "propagate_side_menu":
                            act.pushMenuData();
                            break;
                        case "download_updates":
                            act.checkDbUpdate(true);
                            break;
                        case "cancel_downloads":
                            // Clears all entries held by the shared DownloadObserver instance, not
                            // only those started from this page.
                            DownloadObserver.getInstance().clearAll();
                            break;
                        case "clickfirstresult":
                            act.clickFirstResult();
                            break;
                        case "showarticle":
                            break;
                        case "debug":
                            if (args != null && args.length() > 0) {
                                String debugCmd = args.getString(0);
                                if ( debugCmd != null ) {
                                    debugCmd = debugCmd.toLowerCase();
                                }
                                // The debug subcommand is the first element, lowercased, so
                                // "SendDB" matches "senddb"; further parameters for a subcommand
                                // start at index 1.
                                switch (debugCmd) {
                                    case "instup":
                                        act.checkDbUpdate(true);
                                        break;
                                    case "senddb":
                                        act.sendDatabaseFile();
                                        break;
                                    case "send_feedback":
                                        act.submitFeedback();
                                        break;
                                    case "senddb2":
                                        act.sendEmail("Feedback Lexicon App", "", new String[]{"feedback@lexicon.example"});
                                        break;
                                    case "shownotification":
                                        break;
                                    case "hidenotification":
                                        act.closeNotification();
                                        break;
                                    case "screenshot":
                                        act.saveScreenshot(wv);
                                        break;
                                    case "abo":
                                        act.showHint("help_overlay_sample");
                                        break;
                                    case "abo2":
                                        act.showHint("help_overlay_sample2");
                                        break;
                                    case "abo3":
                                        act.showAbo();
                                        break;
                                    case "closehelp":
                                        act.hideHint();
                                        break;
                                    case "gotostore":
                                        act.openPlayStore();
                                        break;
                                    case "pingdata":
                                        // Requires three elements because index 0 holds the
                                        // subcommand; url and data are at indexes 1 and 2 and,
                                        // unlike ping, no quote doubling is applied.
                                        if (args.length() > 2) {
                                            String url = args.getString(1);
                                            String data = args.getString(2);
                                            act.trackEvent(url, data);
                                        }
                                        break;
                                    case "get_profile_data":
                                        act.pushProfile();
                                        break;
                                    case "get_session_data":
                                        act.pushSession();
                                        break;
                                    case "vibrate":
                                        // Vibrates for 100 ms, and only if the system service
                                        // exists and the device reports a vibrator.
                                        Vibrator v = (Vibrator)act.getSystemService(act.VIBRATOR_SERVICE);
                                        if (v != null) {
                                            if (v.hasVibrator()) {
                                                long milliseconds = 100;
                                                v.vibrate(milliseconds);
                                            }
                                        }
                                        break;
                                    case "share":
                                        // Same layout as pingdata: index 1 is the url and index 2
                                        // the title passed to shareText.
                                        if ( args.length() > 2 ) {
                                            String url = args.getString(1);
                                            String title = args.getString(2);
                                            act.shareText(url, title);
                                        }
                                        break;
                                    case "auth":
                                        break;
                                    case "usercanmakepayments":
                                        // Only logs the subscription state from BillingManager,
                                        // e.g. "User can not make payments" when isSubscribed
                                        // returns false.
                                        Log.d("DEBUG", String.format("User can%s make payments", (BillingManager.getInstance(act).isSubscribed() ? "" : " not")));
                                        break;
                                    case "validateproductidentifiers":
                                        break;
                                    case "buyproduct":
                                        BillingManager.getInstance(act).loadProductPrices();
                                        break;
                                    case "getreceipt":
                                        BillingManager.getInstance(act).checkSubscriptionStatus();
                                        break;
                                }
                            }
                            break;
                        case "hidesearchresults":
                            act.clearSearch();
                            break;
                        case "magnify":
                            // The mode is compared as a string: "1" runs magnify(), "0" runs
                            // demagnify(), "2" toggles and "3" hides the font slider; any other
                            // value does nothing.
                            if (args.length() > 0) {
                                String mode = args.getString(0);
                                if ("1".equals(mode)) {
                                    act.runScript("magnify()");
                                }
                                else if ("0".equals(mode)) {
                                    act.runScript("demagnify()");
                                }
                                else if ("2".equals(mode)) {
                                    act.toggleFontSlider();
                                }
                                else if ("3".equals(mode)) {
                                    act.hideFontSlider();
                                }
                            }
                            break;
                        case "magnify_abs":
                            if (args.length() > 0) {
                                // The value is wrapped in an object, serialized, then quoted as a
                                // JavaScript string literal. For a value of 120 the script is
                                // magnify_abs("{\"value\":120}"), so the page function receives a
                                // JSON string, not an object.
                                JSONObject obj = new JSONObject();
                                obj.put("value", args.get(0));
                                act.runScript("magnify_abs(" + JSONObject.quote(obj.toString()) + ")");
                            }
                            break;
                        case "header_visible":
                            if (args != null && args.length() > 0) {
                                String headerMode = args.getString(0);
                                // "0" hides and "1" shows the header; other values leave it
                                // unchanged.
                                if ( "0".equals(headerMode) ) {
                                    act.hideHeader();
                                }
                                else if ( "1".equals(headerMode) ) {
                                    act.showHeader();
                                }
                            }
                            break;
                        case "gestures":
                            break;
                        case "download_db":
                            act.startDbDownload();
                            break;
                        case "goback":
                            act.onBackPressed();
                            break;
                        case "togglemenu":
                            act.toggleMenu();
                            break;
                        case "headerscroll":
                            // Needs two elements: an integer flag and a value echoed to the
                            // success callback. "0" turns header auto-hide off and any other
                            // integer, e.g. "5", turns it on. A non-numeric flag is caught by the
                            // inner handler, so it is only printed and no error callback is sent.
                            if (args.length() > 1) {
                                try {
                                    String b = args.getString(0);
                                    int i = Integer.parseInt(b);
                                    if (i == 0) {
                                        act.setHeaderAutoHide(false);
                                    }
                                    else {
                                        act.setHeaderAutoHide(true);
                                    }
                                    act.callSuccessCallback(onSuccessCallbackName, args.get(1), functionName);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            break;
                        case "loginwanted":
                            if ( args != null && args.length() > 0) {
                                // The flag is stored in the profile before acting on it. "1"
                                // starts auto-login; any other value resets the session, calls
                                // trackEvent with nulls and pushes the new session state to the
                                // page.
                                String _loginWanted = args.getString(0);
                                act.getDatabaseManager().setProfile("loginWanted", _loginWanted);
                                if ( "1".equals(_loginWanted) ) {
                                    act.autoLogin();
                                }
                                else {
                                    act.resetSession();
                                    act.trackEvent(null, null);
                                    act.pushSession();
                                }
                            }
                            break;
                        case "regwanted":
                            if ( args != null && args.length() > 0) {
                                String _regWanted = args.getString(0);
                                // Stored like loginWanted; only "1" triggers the password login
                                // push, while other values are stored without further action.
                                act.getDatabaseManager().setProfile("regWanted", _regWanted);
                                if ("1".equals(_regWanted)) {
                                    act.pushPasswordLogin();
                                }
                            }
                            break;
                        case "addtofavs":
                            if ( args != null && args.length() > 1) {
                                String page = args.getString(0);
                                String title = args.getString(1);
                                // Page and title are required. A missing third element leaves the
                                // title type as "default"; addtohistory uses the same rule.
                                String titletype = "default";
                                if ( args.length() > 2 ) {
                                    titletype = args.getString(2);
                                }
                                act.getDatabaseManager().addFavorite(page, title, titletype);
                            }
                            break;
                        case "removefromfavs":
                            if ( args != null && args.length() > 0) {
                                String page = args.getString(0);
                                act.getDatabaseManager().removeFavorite(page);
                            }
                            break;
                        case "addtohistory":
                            if ( args != null && args.length() > 1) {
                                String page = args.getString(0);
                                String title = args.getString(1);
                                String titletype = "default";
                                if ( args.length() > 2 ) {
                                    titletype = args.getString(2);
                                }
                                act.getDatabaseManager().addHistory(page, title, titletype);
                                // Take a screenshot of the page shortly after it was added to the history
                                Handler h =new Handler();
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        act.saveScreenshot(wv);
                                    }
                                }, 300);
                            }
                            break;
                        case "removefromhistory":
                            if ( args != null && args.length() > 0) {
                                String page = args.getString(0);
                                act.getDatabaseManager().removeHistory(page);
                            }
                            break;
                        case "clearhistory":
                            act.getDatabaseManager().clearHistory();
                            break;
                        case "moreresults":
                            if (args != null && args.length() > 1) {
                                String query = args.getString(0);
                                String prevPage = args.getString(1);
                                // The native search returns an array of objects with a url field.
                                // A result counts only if neither url + ".html" nor url +
                                // ".NA.html" equals prevPage, e.g. url "abc" with prevPage
                                // "abc.NA.html" is not counted.
                                JSONArray arr = AppCoreJNI.search(query);
                                int searchResultsCount = 0;
                                // Count results other than the page currently shown
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject obj = arr.getJSONObject(i);
                                    if (!String.format("%s.html", obj.getString("url")).equals(prevPage) &&
                                            !String.format("%s.NA.html", obj.getString("url")).equals(prevPage)) {
                                        searchResultsCount += 1;
                                    }
                                }

                                // The count is passed to the page as a numeric literal in the
                                // script text, e.g. moreResultsAvailableCallback(3).
                                act.runScriptOnTop("moreResultsAvailableCallback(" + searchResultsCount + ")", true);
                            }
                            break;
                        case "getresults":
                            if ( args != null && args.length() > 0 ) {
                                String action = args.getString(0);
                                switch (action) {
                                    case "autocomplete":
                                        if (args.length() > 1) {
                                            String term = args.getString(1);
                                            boolean disableHintLinks = false;  // default
                                            if ( args.length() > 2 ) {
                                                // The optional third element disables hint links
                                                // only when it equals "true" in any letter case;
                                                // anything else, or its absence, keeps the default
                                                // false.
                                                disableHintLinks = "true".equalsIgnoreCase(args.getString(2));
                                            }
                                            act.search(term, disableHintLinks);
                                        }
                                        break;
                                    case "summary":
                                        if (args.length() > 1) {
                                            String link = args.getString(1);
                                            // The string "null" is treated like a missing link,
                                            // since script null arrives as that text. return
                                            // leaves the whole runnable, so nothing is tracked and
                                            // no script runs.
                                            if ( link == null || link.isEmpty() || "null".equals(link) ) {
                                                return;
                                            }
                                            act.trackEvent("SummaryBox", link);
                                            String title = "";
                                            if ( args.length() > 2 ) {
                                                title = args.getString(2);
                                                if ( title == null || "null".equals(title) ) {
                                                    title = "";
                                                }
                                            }
                                            // The summary is looked up natively under link +
                                            // ".summary.html". An empty result becomes an empty
                                            // html field; otherwise it is Base64-encoded with
                                            // NO_WRAP so it holds no line breaks inside the script
                                            // string.
                                            byte[] summaryHtml = AppCoreJNI.get(String.format("%s.summary.html", link));
                                            String summaryContent = null;
                                            if ( summaryHtml.length > 0 ) {
                                                summaryContent = Base64.encodeToString(summaryHtml, Base64.NO_WRAP);
                                            }
                                            else {
                                                summaryContent = "";
                                            }
                                            // As with magnify_abs, the object is passed as a
                                            // quoted JSON string, so showSummaryBubble receives
                                            // text carrying html, link and title.
                                            JSONObject obj = new JSONObject();
                                            obj.put("html", summaryContent);
                                            obj.put("link", link);
                                            obj.put("title", title);
                                            act.runScriptOnTop(String.format("showSummaryBubble(%s)", JSONObject.quote(obj.toString())), true);
                                        }
                                        break;
                                }
                            }
                            break;
                        case "profiledata":
                            if ( args != null && args.length() > 1) {
                                String key = args.getString(0);
                                String value = args.getString(1);
                                // Unlike the other profile writes, this takes the manager from the
                                // first field of what DatabaseManager.getInstance returns for the
                                // application context. pushProfile runs even when that manager is
                                // null and nothing was stored.
                                DatabaseManager dm = (DatabaseManager) DatabaseManager.getInstance(DGApplication.getAppContext()).first;
                                if ( dm != null ) {
                                    dm.setProfile(key, value);
                                }
                                act.pushProfile();
                            }
                            break;
                        case "buypremium":
                            // Same call as the buyproduct debug subcommand: it only loads product
                            // prices from BillingManager.
                            BillingManager.getInstance(act).loadProductPrices();
                            break;
                        case "http":
                            if ( args.length() > 0 ) {
                                String url = args.getString(0);
                                // The first argument is handed to openExternalUrl unchanged.
                                act.openExternalUrl(url);
                            }
                            break;
                        case "log_message":
                            if ( args != null && args.length() > 0) {
                                // The first element is cast to String, so a non-string value
                                // throws and ends in the error callback instead of being logged.
                                Log.i("LOG_MESSAGE", (String)args.get(0));
                            }
                            break;
                        case "form":
                            break;
                        default:
                            // Unknown names are only logged; neither callback is called, so the
                            // page gets no reply.
                            Log.e("WebViewInterface", "Unknown function "+functionName);
                            break;
                    }
                }
                catch (Exception ex) {
                    // Any exception thrown by a branch, such as a JSONException from getString on
                    // a missing index or a ClassCastException, is reported as "Error calling
                    // function <name>. Error : <message>" to the named error callback.
                    ex.printStackTrace();
                    act.callErrorCallback(onErrorCallbackName, String.format("Error calling function %s. Error : %s", functionName, ex.getMessage()));
                }
            }
        });

    }

    /**
     * Package-private constructor, so instances are created only inside this package; it takes the
     * WebView whose overscroll mode and screenshots the commands act on.
     */
    WebViewInterface(WebView webview) {
        webViewRef = new WeakReference( webview );
    }

    /**
     * Takes a height from script and passes it to animateHeaderBottom on the UI thread, since the
     * animation changes views; it is dropped when no main activity exists.
     */
    @JavascriptInterface
    public void getSearchResultsHeight(final int height) {
        final MainActivity act = DGApplication.getMainActivity();
        if ( act == null ) {
            return;
        }

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                act.animateHeaderBottom(height);
            }
        });
    }

}
