/*
 * Robolectric tests of UnityPlayerActivity. They check what launch does: permission request, push
 * client start, the launching flag of StartTimeStats and the no-title window. They also check that
 * lifecycle calls and input reach the UnityPlayer, read back from its told and events lists.
 * playerOf expects the player to be the first child of the content view.
 */
package io.voodoo.tenkyu

import android.Manifest
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.res.Configuration
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.Window
import com.pushmsg.sypj.Utils
import com.safedk.android.analytics.StartTimeStats
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnityPlayerActivityTest {

    private fun playerOf(activity: UnityPlayerActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as UnityPlayer

    @Test
    fun launchAsksPermissionsStartsPushAndShowsThePlayer() {
        // Clearing Utils's private static instance through reflection makes this test's activity
        // create a new client, so isStarted reflects only this launch.
        Utils::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val controller = Robolectric.buildActivity(UnityPlayerActivity::class.java).create()
        val activity = controller.get()
        // The launching flag is already set once create returns, and it is cleared by the time the
        // activity is resumed and visible.
        assertTrue(StartTimeStats.getInstance().isLaunching)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        // A single request with code 1 asks for both permissions, in this order.
        assertArrayEquals(arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        assertTrue(Utils.getInstance(activity).isStarted)
        assertTrue(activity.window.hasFeature(Window.FEATURE_NO_TITLE))

        controller.start().resume().visible()
        val player = playerOf(activity)
        assertTrue(player.isFocused)
        // The first thing the player is told is "start".
        assertEquals("start", player.told.first())
        assertFalse(StartTimeStats.getInstance().isLaunching)
    }

    @Test
    fun lifecycleReachesThePlayer() {
        val controller = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        val activity = controller.get()
        val player = playerOf(activity)
        // Clearing drops what launch told the player, so only this test's calls are compared.
        player.told.clear()

        activity.onWindowFocusChanged(false)
        activity.onLowMemory()
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        // These three memory calls must produce exactly two "lowMemory" entries.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        // ORIENTATION_LANDSCAPE is 2, which is why the expected entry reads
        // "configurationChanged:2".
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        val intent = Intent("io.voodoo.tenkyu.AGAIN")
        controller.newIntent(intent)
        // A new intent replaces the activity's intent and tells the player nothing.
        assertSame(intent, activity.intent)
        controller.pause().stop().destroy()

        assertEquals(
            listOf("windowFocusChanged:false", "lowMemory", "lowMemory", "configurationChanged:2", "pause", "stop", "quit"),
            player.told.filterNot { it.startsWith("resume") || it.startsWith("windowFocusChanged:true") }
        )
    }

    @Test
    fun inputReachesThePlayer() {
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        val player = playerOf(activity)
        val now = SystemClock.uptimeMillis()
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)
        val up = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)
        // This constructor builds an ACTION_MULTIPLE event that carries the characters "abc".
        val multiple = KeyEvent(now, "abc", 0, 0)
        val touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        val hover = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 10f, 10f, 0)
            .apply { source = InputDevice.SOURCE_MOUSE }

        assertTrue(activity.dispatchKeyEvent(down))
        assertTrue(activity.dispatchKeyEvent(up))
        assertTrue(activity.dispatchKeyEvent(multiple))
        assertTrue(activity.dispatchTouchEvent(touch))
        // A hover from a mouse source takes the generic-motion path, not the touch one.
        assertTrue(activity.dispatchGenericMotionEvent(hover))

        // The player gets the very same event objects, in dispatch order.
        assertEquals(listOf(down, up, multiple, touch, hover), player.events)
    }
}
