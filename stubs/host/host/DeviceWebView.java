/*
 * STAND-IN for the device's WebView engine (a Robolectric shadow): no page is rendered and no
 * script runs, but each page loaded into a WebView gets its client's onPageStarted and
 * onPageFinished, as on a device, and every load is logged for the device stand-in and the tests.
 * A WebView takes the size its layout gives it, and a page's content counts as 2000 CSS pixels high.
 */
package host;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {

    /** One load: the WebView, and the page's HTML or the "javascript:" URL. */
    public static final List<Object[]> LOADS = new CopyOnWriteArrayList<>();

    @RealObject
    private WebView real;

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        LOADS.add(new Object[]{real, url});
        if (!url.startsWith("javascript:"))
            pageLoaded(url);
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        LOADS.add(new Object[]{real, data});
        pageLoaded(baseUrl);
    }

    // measured and laid out as a plain View, where a device's WebView asks its engine
    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        reflector(PlainView.class, real).onMeasure(widthSpec, heightSpec);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(PlainView.class, real).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface PlainView {
        @Direct
        void onMeasure(int widthSpec, int heightSpec);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    protected int getContentHeight() {
        return 2000;
    }

    private void pageLoaded(final String url) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (getWebViewClient() != null) {
                    getWebViewClient().onPageStarted(real, url, null);
                    getWebViewClient().onPageFinished(real, url);
                }
            }
        });
    }
}
