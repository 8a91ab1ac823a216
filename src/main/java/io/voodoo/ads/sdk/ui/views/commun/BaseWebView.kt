/*
 * Wraps an Android WebView built on the application context, with opt-in calls that lock down file
 * access, turn on JavaScript and storage, or hide scrollbars and zoom. Each of these calls, the
 * client setup and destroy first checks whether the "com.vidcoin" SDK is enabled. When it is not,
 * they return without effect, though destroy still tears down the WebView, and onMeasure collapses
 * the view to zero size. When it is enabled, each body runs between a start and stop measurement
 * keyed by its own tag string. Page events flow from the inner ClientCallbacks, installed once at
 * construction, to the single registered WebClientListener, which receives a finish notice or a
 * WebViewException.
 */
package io.voodoo.ads.sdk.ui.views.commun

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.safedk.android.analytics.StartTimeStats
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager
import com.safedk.android.internal.DexBridge
import com.safedk.android.internal.partials.VoodooAdsNetworkBridge
import com.safedk.android.utils.Logger

/**
 * A [WebView] that does not default to the caller's app context but rather the [context]'s
 * [applicationContext].
 *
 * To use, make sure to add your object as a [WebClientListener]
 */
open class BaseWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    WebView(context.applicationContext, attrs, defStyleAttr) {

    /**
     * Holds at most one listener, and a later setWebClientListener call replaces it. While it is
     * null, page-finish and error events are dropped through the safe calls in ClientCallbacks.
     */
    private var clientListener: WebClientListener? = null

    init {
        // Runs once per instance. If the SDK is disabled at construction time, no ClientCallbacks
        // is ever installed, and the listener will never be called for this view.
        setupClient()
    }

    fun disableFileAccess() {
        Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->a()V")
        // Like the other setters, this returns before any setting changes while the SDK is
        // disabled, so the WebView keeps its default file and content access.
        if (!DexBridge.isSDKEnabled("com.vidcoin")) {
            return
        }
        val startTimeStats = StartTimeStats.getInstance()
        startTimeStats.startMeasure("com.vidcoin", "Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->a()V")

        with(settings) {
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
        }

        startTimeStats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->a()V")
    }

    /**
     * JavaScript is switched on deliberately here, which is why the lint warning is suppressed.
     * Callers opt in by calling this, since nothing in the constructor does.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun enableJavaScript() {
        Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->b()V")
        if (!DexBridge.isSDKEnabled("com.vidcoin")) {
            return
        }
        val startTimeStats = StartTimeStats.getInstance()
        startTimeStats.startMeasure("com.vidcoin", "Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->b()V")

        with(settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            setAppCacheEnabled(true)
            // The context is the application context passed to WebView, so the cache lives under
            // the app-wide cache directory rather than an activity's.
            setAppCachePath(context.cacheDir.absolutePath)
        }

        startTimeStats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->b()V")
    }

    fun disableScrollAndZoom() {
        Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->c()V")
        if (!DexBridge.isSDKEnabled("com.vidcoin")) {
            return
        }
        val startTimeStats = StartTimeStats.getInstance()
        startTimeStats.startMeasure("com.vidcoin", "Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->c()V")

        with(this) {
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            // Scrollbars are properties of the view, while zoom support is a WebSettings flag;
            // this is why the block runs on this rather than on settings.
            settings.setSupportZoom(false)
        }

        startTimeStats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->c()V")
    }

    fun setWebClientListener(listener: WebClientListener) {
        Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->setWebClientListener(Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView\$b;)V")
        // While the SDK is disabled the listener is not stored, so any earlier listener stays in
        // place, or none at all.
        if (!DexBridge.isSDKEnabled("com.vidcoin")) {
            return
        }
        val startTimeStats = StartTimeStats.getInstance()
        startTimeStats.startMeasure("com.vidcoin", "Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->setWebClientListener(Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView\$b;)V")
        clientListener = listener
        startTimeStats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->setWebClientListener(Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView\$b;)V")
    }

    private fun setupClient() {
        Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->d()V")
        if (!DexBridge.isSDKEnabled("com.vidcoin")) {
            return
        }
        val startTimeStats = StartTimeStats.getInstance()
        startTimeStats.startMeasure("com.vidcoin", "Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->d()V")
        // Wiring the client here is what lets onPageFinished and onReceivedError reach
        // clientListener.
        webViewClient = ClientCallbacks()
        startTimeStats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->d()V")
    }

    override fun destroy() {
        Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->destroy()V")
        // super.destroy still runs on this path, so the native WebView is released even while the
        // SDK is disabled.
        if (!DexBridge.isSDKEnabled("com.vidcoin")) {
            super.destroy()
            return
        }
        val startTimeStats = StartTimeStats.getInstance()
        startTimeStats.startMeasure("com.vidcoin", "Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->destroy()V")

        // Child views are detached before the WebView itself is destroyed.
        removeAllViews()
        super.destroy()
        startTimeStats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView;->destroy()V")
    }

    override fun dispatchTouchEvent(me: MotionEvent?): Boolean {
        DexBridge.isSDKEnabled("com.vidcoin")
        // Every touch is reported before normal dispatch, and the return value comes from the
        // default WebView handling.
        DetectTouchUtils.webViewOnTouch(this, me)
        return super.dispatchTouchEvent(me)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (DexBridge.isSDKEnabled("com.vidcoin")) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            // While the SDK is disabled the view measures as 0 by 0, so it takes no space in its
            // layout.
            setMeasuredDimension(0, 0)
        }
    }

    /**
     * Both callbacks are empty by default, so a subclass overrides only what it needs.
     */
    open class WebClientListener {
        open fun onLoadFinished() { }

        open fun onLoadError(error: BaseWebView.WebViewException) { }
    }

    /**
     * The message is chosen inside the superclass argument, which is evaluated before the init
     * block. The measurement started there is stopped in init below.
     */
    class WebViewException(message: String) : Exception(
        run {
            Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView\$a;-><init>(Ljava/lang/String;)V")
            // While the SDK is disabled the message is replaced
            if (DexBridge.startMeasureIfSDKEnabled("com.vidcoin|Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView\$a;-><init>(Ljava/lang/String;)V")) {
                message
            } else {
                "SafeDK: SDK com.vidcoin has been disabled"
            }
        }
    ) {
        init {
            StartTimeStats.getInstance().stopMeasure("Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView\$a;-><init>(Ljava/lang/String;)V")
        }
    }

    private inner class ClientCallbacks : WebViewClient() {

        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            // Passes the default interception result through CreativeInfoManager and returns
            // whatever response that call gives back to the WebView.
            return CreativeInfoManager.onWebViewResponse("com.vidcoin", url, super.shouldInterceptRequest(view, url))
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
            CreativeInfoManager.onResourceLoaded("com.vidcoin", view, url)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView\$c;->onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V")
            // This call runs before the SDK measurement begins.
            VoodooAdsNetworkBridge.webViewOnPageFinished(view, url)
            val startTimeStats = StartTimeStats.getInstance()
            startTimeStats.startMeasure("com.vidcoin", "Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView\$c;->onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V")
            super.onPageFinished(view, url)
            // The listener is notified only after the default page-finished handling has run.
            clientListener?.onLoadFinished()
            startTimeStats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/commun/BaseWebView\$c;->onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V")
        }

        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            // Null arguments appear as the text null in the message. For example, code -2 with url
            // u and description d gives "WebView load error : -2 - u - d".
            clientListener?.onLoadError(WebViewException("WebView load error : $errorCode - $failingUrl - $description"))
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // Forwards to the older overload so both paths build the same exception. A missing
            // error becomes code -1 with null description, and a missing request gives a null url.
            onReceivedError(
                view,
                error?.errorCode ?: -1,
                error?.description?.toString(),
                request?.url?.toString()
            )
        }

    }

}
