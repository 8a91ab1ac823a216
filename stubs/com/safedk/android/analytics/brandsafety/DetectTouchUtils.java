// Stand-in for the monitoring runtime's touch detection: counts the touches each WebView got.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Map;
import java.util.WeakHashMap;

public class DetectTouchUtils {
    private static final Map<WebView, Integer> touches = new WeakHashMap<>();

    public static synchronized void webViewOnTouch(WebView view, MotionEvent event) {
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) touches.merge(view, 1, Integer::sum);
    }

    public static synchronized int touches(WebView view) {
        return touches.getOrDefault(view, 0);
    }
}
