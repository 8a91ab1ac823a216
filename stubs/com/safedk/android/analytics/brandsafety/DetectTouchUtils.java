// Stand-in for the monitoring runtime's touch detection: logs each touch down an SDK's WebView gets.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;
import android.webkit.WebView;

import com.safedk.android.utils.Logger;

public class DetectTouchUtils {
    public static void webViewOnTouch(WebView view, MotionEvent event) {
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Logger.d("SafeDKTouch", "touch on " + view + " at " + event.getX() + "," + event.getY());
        }
    }
}
