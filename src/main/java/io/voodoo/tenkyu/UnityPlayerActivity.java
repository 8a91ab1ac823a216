/*
 * A launcher Activity that hosts a UnityPlayer view and forwards lifecycle, memory, configuration,
 * focus and input events to it. mUnityPlayer is created in onCreate, so every override that
 * touches it depends on onCreate having run first. Before the player exists, onCreate asks for
 * runtime permissions and initializes Utils. StartTimeStats is marked as launching in onCreate,
 * and the flag is cleared in onStart and again in onDestroy.
 */
package io.voodoo.tenkyu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pushmsg.sypj.Utils;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity
{





  public void initPermision(Context context){
    checkPermision();
    // Utils is initialized right after the permission request is sent, without waiting for the
    // user's answer.
    Utils.getInstance(context).initTui();


  }

  public void checkPermision(){
    // Runtime permissions exist only from API 23 (M) on, so nothing is requested on older devices.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        String[] permissions = {Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for(int i = 0; i < permissions.length; i++){
          int result = ContextCompat.checkSelfPermission(this,permissions[i]);
          if(result != PackageManager.PERMISSION_GRANTED){
            // The whole array is requested whenever any single entry is missing. With both
            // permissions missing, requestPermissions is called twice with request code 1.
            ActivityCompat.requestPermissions(this, permissions, 1);
          }
        }
    }

  }

  protected UnityPlayer mUnityPlayer;

  @Override
  protected void onNewIntent(Intent intent) {
    // Replaces the stored intent so a later getIntent returns the newest one; super.onNewIntent is
    // not called.
    setIntent(intent);
  }

  @Override protected void onPause()
  {
    super.onPause();
    mUnityPlayer.pause();
  }

  @Override protected void onResume()
  {
    super.onResume();
    mUnityPlayer.resume();
  }

  @Override protected void onStop()
  {
    super.onStop();
    mUnityPlayer.stop();
  }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the running-critical level is treated as low memory; all other trim levels are
        // passed to super alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // Only ACTION_MULTIPLE events go straight to the player. Other key events go through super,
    // which reaches onKeyDown and onKeyUp below, and those inject them.
    if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
      return mUnityPlayer.injectEvent(event);
    return super.dispatchKeyEvent(event);
  }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)  { return mUnityPlayer.injectEvent(event); }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  { return mUnityPlayer.injectEvent(event); }
    @Override
    public boolean onTouchEvent(MotionEvent event)         { return mUnityPlayer.injectEvent(event); }
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }

  // Setup activity layout
  @Override protected void onCreate (Bundle savedInstanceState)
  {
        // Runs before requestWindowFeature and super.onCreate, so the permission dialog and Utils
        // setup begin before the window exists.
        initPermision(this);

    Logger.d("SafeDK|SafeDK: Launcher> Lio/voodoo/tenkyu/UnityPlayerActivity;->onCreate(Landroid/os/Bundle;)V");
    StartTimeStats.getInstance().setLaunching(true, StartTimeStats.LaunchStatus.LauncherActivity);
    // Must come before setContentView, because Android rejects window features requested after
    // content has been set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    mUnityPlayer = new UnityPlayer(this);
    setContentView(mUnityPlayer);
    mUnityPlayer.requestFocus();
  }

  @Override protected void onDestroy ()
  {
    Logger.d("SafeDK|SafeDK: Launcher> Lio/voodoo/tenkyu/UnityPlayerActivity;->onDestroy()V");
    mUnityPlayer.quit();
    super.onDestroy();
    // Clearing the flag here also covers an Activity destroyed without ever reaching onStart.
    StartTimeStats.getInstance().setLaunching(false, StartTimeStats.LaunchStatus.LauncherActivity);
  }

  @Override protected void onStart ()
  {
    Logger.d("SafeDK|SafeDK: Launcher> Lio/voodoo/tenkyu/UnityPlayerActivity;->onStart()V");
    super.onStart();
    mUnityPlayer.start();
    StartTimeStats.getInstance().setLaunching(false, StartTimeStats.LaunchStatus.LauncherActivity);
  }


}
