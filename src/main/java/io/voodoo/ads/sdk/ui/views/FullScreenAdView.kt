/*
 * Shows a full-screen ad scene as a LinearLayout of creative views. loadScene clears earlier
 * creatives and reads the screen orientation once. It then sets the layout's axis and, for each
 * asset sorted by item size, has the manager's ad unit for that size build an AdContent, which it
 * sizes, prepares and adds. pauseCreatives, resumeCreatives and removeCreatives pass pause, resume
 * or finish to the AdContent children, and removeCreatives also detaches them. While DexBridge
 * reports the SDK disabled, each method returns early with a zero or empty value; otherwise it
 * wraps its work in StartTimeStats start and stop measures.
 */
package io.voodoo.ads.sdk.ui.views

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.LinearLayout
import com.safedk.android.analytics.StartTimeStats
import com.safedk.android.internal.DexBridge
import com.safedk.android.utils.Logger
import io.voodoo.ads.sdk.core.errors.model.ErrorType
import io.voodoo.ads.sdk.domain.model.AdInfo
import io.voodoo.ads.sdk.service.errors.ErrorReporter
import io.voodoo.ads.sdk.service.interfaces.AdEventsListener
import io.voodoo.ads.sdk.service.manager.FullScreenAdManager
import io.voodoo.ads.sdk.service.utils.ClickTracker
import io.voodoo.ads.sdk.ui.views.content.AdContent

class FullScreenAdView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

  // Nothing is measured or run while the SDK is disabled.
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    if (!DexBridge.isSDKEnabled("com.vidcoin")) {
      setMeasuredDimension(0, 0)
      return
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
  }

  /**
   * Orientation reported by ClickTracker for this view's context. loadScene compares it with
   * Configuration.ORIENTATION_LANDSCAPE. Gives 0 while the SDK is disabled.
   */
  private val screenOrientation: Int
    get() {
      Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->d()I")
      if (!DexBridge.isSDKEnabled("com.vidcoin")) return 0
      val stats = StartTimeStats.getInstance()
      stats.startMeasure("com.vidcoin", "Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->d()I")
      val type = ClickTracker.getOrientation(context)
      stats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->d()I")
      return type
    }

  /**
   * ORIENTATION_LANDSCAPE maps to HORIZONTAL, so creatives sit side by side. Any other value,
   * portrait included, maps to VERTICAL, so they stack.
   */
  private val Int.orientation: Int
    get() {
      Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a(I)I")
      if (!DexBridge.isSDKEnabled("com.vidcoin")) return 0
      val stats = StartTimeStats.getInstance()
      stats.startMeasure("com.vidcoin", "Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a(I)I")
      val result = if (this == Configuration.ORIENTATION_LANDSCAPE) HORIZONTAL else VERTICAL
      stats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a(I)I")
      return result
    }

  /**
   * Splits the layout's axis between assets by weight: SMALL gets 0.44 and any other size 0.56.
   * One small asset and one other asset therefore take 44 and 56 percent of the axis. Across the
   * axis each view fills the parent.
   */
  private fun AdInfo.AdPayload.Content.Asset.layoutParams(screenOrientation: Int): LinearLayout.LayoutParams? {
    Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a(Lio/voodoo/ads/sdk/domain/model/c\$a\$c\$a;I)Landroid/widget/LinearLayout\$LayoutParams;")
    if (!DexBridge.isSDKEnabled("com.vidcoin")) {
      return DexBridge.generateEmptyObject("Landroid/widget/LinearLayout\$LayoutParams;") as LinearLayout.LayoutParams?
    }
    val stats = StartTimeStats.getInstance()
    stats.startMeasure(
      "com.vidcoin",
      "Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a(Lio/voodoo/ads/sdk/domain/model/c\$a\$c\$a;I)Landroid/widget/LinearLayout\$LayoutParams;"
    )
    val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
      weight =
        if (this@layoutParams.itemSize === AdInfo.AdPayload.ItemSize.SMALL) 0.44f
        else 0.56f

      // The size along the layout axis is zeroed so that weight alone decides it. This has to
      // follow the same screenOrientation that set the orientation in loadScene.
      if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        width = 0
      } else {
        height = 0
      }
    }
    stats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a(Lio/voodoo/ads/sdk/domain/model/c\$a\$c\$a;I)Landroid/widget/LinearLayout\$LayoutParams;")
    return params
  }

  /**
   * The params are set before prepare and addView, so the view has its size rules before it enters
   * the layout. addView appends after the earlier children, which makes the sort order in
   * loadScene the on-screen order.
   */
  private fun addCreativeView(
    asset: AdInfo.AdPayload.Content.Asset,
    view: AdContent,
    screenOrientation: Int
  ) {
    Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a(Lio/voodoo/ads/sdk/domain/model/c\$a\$c\$a;Lio/voodoo/ads/sdk/ui/views/a/a;I)V")
    if (!DexBridge.isSDKEnabled("com.vidcoin")) return
    val stats = StartTimeStats.getInstance()
    stats.startMeasure(
      "com.vidcoin",
      "Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a(Lio/voodoo/ads/sdk/domain/model/c\$a\$c\$a;Lio/voodoo/ads/sdk/ui/views/a/a;I)V"
    )
    view.layoutParams = asset.layoutParams(screenOrientation)
    view.prepare()
    addView(view)
    stats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a(Lio/voodoo/ads/sdk/domain/model/c\$a\$c\$a;Lio/voodoo/ads/sdk/ui/views/a/a;I)V")
  }

  /**
   * Visits children by index and runs action only on AdContent children; any other view is
   * skipped. Each caller first checks that childCount is above zero.
   */
  private fun forEachCreativeView(action: (adContent: AdContent) -> Unit) {
    Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a(Lkotlin/jvm/functions/Function1;)V")
    if (!DexBridge.isSDKEnabled("com.vidcoin")) return
    val stats = StartTimeStats.getInstance()
    stats.startMeasure("com.vidcoin", "Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a(Lkotlin/jvm/functions/Function1;)V")
    (0..childCount).map { getChildAt(it) }.forEach { child ->
      if (child is AdContent) {
        action(child)
      }
    }
    stats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a(Lkotlin/jvm/functions/Function1;)V")
  }

  fun pauseCreatives() {
    Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a()V")
    if (!DexBridge.isSDKEnabled("com.vidcoin")) return
    val stats = StartTimeStats.getInstance()
    stats.startMeasure("com.vidcoin", "Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a()V")
    // With no children there is nothing to pause, so the walk is skipped.
    if (childCount > 0) forEachCreativeView(PauseAction)
    stats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a()V")
  }

  /**
   * Replaces the shown scene with the given one. An asset whose item size id has no entry in
   * adManager.adUnits is skipped: it gets no view and causes no error.
   */
  fun loadScene(
    adManager: FullScreenAdManager,
    scene: AdInfo.AdPayload.Content,
    eventsListener: AdEventsListener
  ) {
    Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a(Lio/voodoo/ads/sdk/service/a/c;Lio/voodoo/ads/sdk/domain/model/c\$a\$c;Lio/voodoo/ads/sdk/service/interfaces/a;)V")
    if (!DexBridge.isSDKEnabled("com.vidcoin")) return
    val stats = StartTimeStats.getInstance()
    stats.startMeasure(
      "com.vidcoin",
      "Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a(Lio/voodoo/ads/sdk/service/a/c;Lio/voodoo/ads/sdk/domain/model/c\$a\$c;Lio/voodoo/ads/sdk/service/interfaces/a;)V"
    )
    try {
      // Finishes and detaches the previous creatives first, so loading again does not stack new
      // views on old ones.
      removeCreatives()
      // The screen orientation is read once, so the layout's orientation and every asset's params
      // come from the same value.
      screenOrientation.let { type ->
        orientation = type.orientation
        // Sorting by itemSize's natural order fixes the order of the views: left to right in
        // landscape, top to bottom otherwise.
        scene.assets.sortedBy { it.itemSize }.forEach { asset ->
          val unit = adManager.adUnits[asset.itemSize.id]

          unit?.let {
            addCreativeView(
              asset,
              unit.createContent(context, eventsListener),
              type
            )
          }
        }
      }

    } catch (exception: Exception) {
      // An exception while building the scene is reported as SCENE_LOADING and not rethrown. Views
      // added before the failure stay attached, and the stop measure below still runs.
      ErrorReporter.getInstance().report(exception, ErrorType.SCENE_LOADING)
    }
    stats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->a(Lio/voodoo/ads/sdk/service/a/c;Lio/voodoo/ads/sdk/domain/model/c\$a\$c;Lio/voodoo/ads/sdk/service/interfaces/a;)V")
  }

  /**
   * Mirrors pauseCreatives, passing resume to each AdContent child.
   */
  fun resumeCreatives() {
    Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->b()V")
    if (!DexBridge.isSDKEnabled("com.vidcoin")) return
    val stats = StartTimeStats.getInstance()
    stats.startMeasure("com.vidcoin", "Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->b()V")

    if (childCount > 0) forEachCreativeView(ResumeAction)
    stats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->b()V")
  }

  fun removeCreatives() {
    Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->c()V")
    if (!DexBridge.isSDKEnabled("com.vidcoin")) return
    val stats = StartTimeStats.getInstance()
    stats.startMeasure("com.vidcoin", "Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->c()V")
    if (childCount > 0) {
      // Each creative is finished while still attached, and only then are all children removed.
      // removeAllViews also drops any non-AdContent child.
      forEachCreativeView(FinishAction)
      removeAllViews()
    }
    stats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/FullScreenAdView;->c()V")
  }

  /**
   * Stateless actions let the three walks share the loop in forEachCreativeView. Each one forwards
   * to the matching AdContent method.
   */
  private data object FinishAction : (AdContent) -> Unit {
    override fun invoke(adContent: AdContent) {
      adContent.finish()
    }
  }

  private data object PauseAction : (AdContent) -> Unit {
    override fun invoke(adContent: AdContent) {
      adContent.pause()
    }
  }

  private data object ResumeAction : (AdContent) -> Unit {
    override fun invoke(adContent: AdContent) {
      adContent.resume()
    }
  }
}
