/*
 * Hosts an ad inside a bottom sheet that starts collapsed at a peek height and can be toggled to
 * expanded with a button. Every public entry point, and the listener property, first checks
 * DexBridge.isSDKEnabled and does nothing, measures to zero, or returns null when it is false.
 * loadAd builds the ad content, and showAd waits for the next layout pass to size the peek height
 * before inserting the ad and revealing the button. Sheet state changes swap the button icon and
 * are forwarded to the optional StateChangeListener.
 */
package io.voodoo.ads.sdk.ui.views

import android.content.Context
import android.content.res.Configuration
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView

import com.safedk.android.internal.DexBridge

import io.voodoo.ads.sdk.R
import io.voodoo.ads.sdk.service.content.unit.AdUnit
import io.voodoo.ads.sdk.service.utils.ClickTracker
import io.voodoo.ads.sdk.service.interfaces.AdEventsListener
import io.voodoo.ads.sdk.ui.views.content.AdContent

class ModalAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : CoordinatorLayout(context, attrs, defStyle) {

    private lateinit var container: FrameLayout
    private lateinit var expandButton: ImageView
    private lateinit var behavior: BottomSheetBehavior<FrameLayout>

    interface StateChangeListener {
        fun onCollapsed()
        fun onExpanded()
    }

    /**
     * When the DexBridge check fails, reads return null and writes are dropped, so a listener set
     * while disabled is not kept.
     */
    var stateChangeListener: StateChangeListener? = null
        get() = if (DexBridge.isSDKEnabled("com.vidcoin")) field else null
        set(value) {
            if (DexBridge.isSDKEnabled("com.vidcoin")) field = value
        }

    /**
     * When disabled, the lateinit views and behavior stay unassigned, which is why the public
     * methods return early before touching them.
     */
    init {
        if (DexBridge.isSDKEnabled("com.vidcoin")) {
            LayoutInflater.from(context).inflate(R.layout.va_view_modal_ad, this, true)

            // Replaces any params passed in, so the view fills its parent.
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            container = findViewById(R.id.va_modal_view_ad_container)
            expandButton = findViewById(R.id.va_modal_expand_button)

            behavior = BottomSheetBehavior.from(container)

            // Any state other than collapsed, including dragging or settling, toggles to
            // collapsed.
            expandButton.setOnClickListener {
                behavior.state = if (behavior.state == BottomSheetBehavior.STATE_COLLAPSED)
                    BottomSheetBehavior.STATE_EXPANDED
                else
                    BottomSheetBehavior.STATE_COLLAPSED
            }
        }
    }

    /**
     * The callback is registered after the collapse and peek height are set, and each call
     * replaces the one registered before.
     */
    private fun collapseWithPeekHeight(peekHeight: Int) {
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        behavior.setPeekHeight(peekHeight)
        behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) { }
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // The icon is swapped whether or not a listener is set. Dragging and settling
                // states are ignored.
                stateChangeListener.let {
                    when (newState) {
                        BottomSheetBehavior.STATE_EXPANDED -> {
                            expandButton.setImageResource(R.drawable.va__ic_collapse)
                            it?.onExpanded()
                        }
                        BottomSheetBehavior.STATE_COLLAPSED -> {
                            expandButton.setImageResource(R.drawable.va__ic_expand)
                            it?.onCollapsed()
                        }
                    }
                }
            }
        })
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!DexBridge.isSDKEnabled("com.vidcoin")) {
            // do not let layout happen while the SDK is disabled
            setMeasuredDimension(0, 0)
            return
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }


    fun removeAd() {
        if (!DexBridge.isSDKEnabled("com.vidcoin")) return

        // The ad is kept at index 0, so it is removed only when the container holds more than one
        // child; with one or none, nothing is removed.
        if (container.childCount > 1) container.removeViewAt(0)
        expandButton.visibility = View.GONE
    }

    fun loadAd(assetController: AdUnit, eventsListener: AdEventsListener) {
        if (!DexBridge.isSDKEnabled("com.vidcoin")) return

        // The content is only created here; it is attached later, in showAd.
        val adView = assetController.createContent(context, eventsListener)
        showAd(adView)
    }

    private fun showAd(ad: AdContent) {
        // Waits for a layout pass so the measured size is known, then removes itself so it runs
        // once per showAd call.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                // peek at 44% of the height in portrait, of the width otherwise
                val peekHeight = if (ClickTracker.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
                    // For example, a portrait height of 1920 gives 844.8, which toInt truncates to
                    // 844.
                    measuredHeight * 0.44f
                } else {
                    measuredWidth * 0.44f
                }
                collapseWithPeekHeight(peekHeight.toInt())
                // The ad is prepared before being added; content that is not a View is prepared
                // but never attached.
                ad.prepare()
                (ad as? View)?.let { container.addView(it, 0) } // always add ad as first child
                expandButton.visibility = View.VISIBLE
            }
        })
    }
}
