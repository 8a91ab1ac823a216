// Stand-in for the Unity engine's player view: it runs no engine, it keeps what the activity told it.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Unity's real player view, which runs and renders the engine, these methods only append to
 * told and events, so tests can check the order.
 */
public class UnityPlayer extends FrameLayout {
    /** Each lifecycle call, in order: "pause", "resume", "windowFocusChanged:true", ... */
    public final List<String> told = new ArrayList<>();
    /** Each input event injected, in order. */
    public final List<InputEvent> events = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void pause() { told.add("pause"); }
    public void resume() { told.add("resume"); }
    public void stop() { told.add("stop"); }
    public void start() { told.add("start"); }
    public void quit() { told.add("quit"); }
    public void lowMemory() { told.add("lowMemory"); }
    public void configurationChanged(Configuration configuration) { told.add("configurationChanged:" + configuration.orientation); }
    public void windowFocusChanged(boolean hasFocus) { told.add("windowFocusChanged:" + hasFocus); }

    /** The player takes every event it is given. */
    public boolean injectEvent(InputEvent event) {
        events.add(event);
        return true;
    }
}
