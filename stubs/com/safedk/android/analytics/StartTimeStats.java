// Stand-in for the monitoring runtime's timing: measures each signature for real and keeps the launching flag.
package com.safedk.android.analytics;

import java.util.HashMap;
import java.util.Map;

public class StartTimeStats {
    public enum LaunchStatus { LauncherActivity }

    private static final StartTimeStats instance = new StartTimeStats();
    private final Map<String, Long> started = new HashMap<>();
    private final Map<String, Long> totals = new HashMap<>();
    private boolean launching;
    private LaunchStatus launchStatus;

    public static StartTimeStats getInstance() {
        return instance;
    }

    public synchronized void startMeasure(String sdkPackage, String signature) {
        started.put(signature, System.nanoTime());
    }

    public synchronized void stopMeasure(String signature) {
        Long start = started.remove(signature);
        if (start != null) totals.merge(signature, System.nanoTime() - start, Long::sum);
    }

    /** Total nanoseconds measured for a signature, or null when none was. */
    public synchronized Long total(String signature) {
        return totals.get(signature);
    }

    public synchronized void setLaunching(Boolean launching, LaunchStatus status) {
        this.launching = launching;
        this.launchStatus = status;
    }

    public synchronized boolean isLaunching() {
        return launching;
    }
}
