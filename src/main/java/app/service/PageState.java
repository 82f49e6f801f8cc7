package app.service;

import android.webkit.WebView;

/**
 * One page of the page stack: its WebView, the article path it shows and what was last saved of it.
 */
public class PageState {

    private WebView webView;
    private String path;
    private int scrollY, lastScrollTop;
    private long timestamp;

    public PageState(WebView webView, String path) {
        this.webView = webView;
        this.path = path;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getPath() {
        return path;
    }

    public int getScrollY() {
        return scrollY;
    }

    public void setScrollY(int value) {
        scrollY = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long value) {
        timestamp = value;
    }

    public int getLastScrollTop() {
        return lastScrollTop;
    }

    public void setLastScrollTop(int value) {
        lastScrollTop = value;
    }
}
