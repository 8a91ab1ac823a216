// Stand-in for the monitoring runtime's timing: measures each signature for real, logs it, and keeps the launching flag.
package com.safedk.android.analytics;

import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class StartTimeStats {
    public enum LaunchStatus { LauncherActivity }

    private static final StartTimeStats instance = new StartTimeStats();
    private final Map<String, Long> started = new HashMap<>();
    private boolean launching;

    public static StartTimeStats getInstance() {
        return instance;
    }

    public synchronized void startMeasure(String sdkPackage, String signature) {
        started.put(signature, System.nanoTime());
    }

    public synchronized void stopMeasure(String signature) {
        Long start = started.remove(signature);
        if (start != null) Logger.d("SafeDKTiming", signature + " took " + (System.nanoTime() - start) / 1000 + " us");
    }

    public synchronized void setLaunching(Boolean launching, LaunchStatus status) {
        this.launching = launching;
    }

    public synchronized boolean isLaunching() {
        return launching;
    }
}
