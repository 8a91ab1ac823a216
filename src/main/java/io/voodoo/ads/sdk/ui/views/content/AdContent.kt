/*
 * Wraps a full-size BaseWebView and drives one asset through it. prepare sets up the view and
 * loads the page, pause and resume go to the web view, and finish destroys it. A finished page
 * load reports ready, a load error goes to ErrorReporter as a scene failure, and leaving the
 * window reports dismissed. While the SDK check fails for its package, the view measures to
 * nothing.
 */
package io.voodoo.ads.sdk.ui.views.content

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.safedk.android.internal.DexBridge
import io.voodoo.ads.sdk.core.errors.model.ErrorType
import io.voodoo.ads.sdk.domain.model.AdInfo
import io.voodoo.ads.sdk.service.errors.ErrorReporter
import io.voodoo.ads.sdk.service.interfaces.AdEventsListener
import io.voodoo.ads.sdk.ui.views.commun.BaseWebView

/**
 * Shows one asset's page in a BaseWebView and tells the listener when the asset is started
 * (prepare), ready (page finished), ended (finish) and dismissed (taken off the window).
 */
@SuppressLint("ViewConstructor")
class AdContent(
    context: Context,
    private val asset: AdInfo.AdPayload.Content.Asset,
    private val eventsListener: AdEventsListener
) : FrameLayout(context) {

    private val webView = BaseWebView(context)

    init {
        addView(webView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun prepare() {
        with(webView) {
            disableFileAccess()
            enableJavaScript()
            disableScrollAndZoom()
            setWebClientListener(object : BaseWebView.WebClientListener() {
                override fun onLoadFinished() = eventsListener.onAssetReady(asset)

                // This path only reports the error; it does not call the listener.
                override fun onLoadError(error: BaseWebView.WebViewException) =
                    ErrorReporter.getInstance().report(error, ErrorType.SCENE_LOADING)
            })
            loadUrl(asset.url)
        }
        // Reported as soon as loading begins, without waiting for the page.
        eventsListener.onAssetStarted(asset)
    }

    fun pause() = webView.onPause()

    fun resume() = webView.onResume()

    fun finish() {
        webView.destroy()
        eventsListener.onAssetEnded(asset)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Fires on every removal from a window, not only when the user closes the ad.
        eventsListener.onAssetDismissed(asset)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes no space while the SDK is disabled, like the views that hold it.
        if (!DexBridge.isSDKEnabled("com.vidcoin")) {
            setMeasuredDimension(0, 0)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
