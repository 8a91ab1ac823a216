// Stand-in for the push message client: it keeps one client per process and marks it started.
package com.pushmsg.sypj;

import android.content.Context;

public class Utils {
    private static Utils instance;
    private final Context context;
    private boolean started;

    private Utils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Utils getInstance(Context context) {
        if (instance == null) instance = new Utils(context);
        return instance;
    }

    /** Starts the push client. */
    public void initTui() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }
}
