package com.peltarel.pschyrembel;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView that reports its scrolling: direction 1 when the content scrolls down (t grows),
 * 2 when it scrolls up.
 */
public class ScrollWebView extends WebView {

    public interface OnScrollViewListener {
        void onScrollChanged(WebView v, int l, int t, int oldl, int oldt, int direction);
    }

    private OnScrollViewListener onScrollViewListener;

    public ScrollWebView(Context context) {
        super(context);
    }

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        onScrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollViewListener != null)
            onScrollViewListener.onScrollChanged(this, l, t, oldl, oldt, t > oldt ? 1 : 2);
    }
}
