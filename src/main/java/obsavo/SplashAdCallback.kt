/*
 * Handles the splash ad's listener callbacks and builds the overlay drawn over the ad. onAdLoaded
 * cancels splashTimeoutTask, shows the ad into container and arms a 2000 ms task that onAdShow
 * cancels. onAdShow fades out the logo, adds the ad label and the skip pill to parent, starts a
 * countdown from 5 and arms the 12000 ms displayTimeoutTask. Load failure, a false show and close
 * each end through dismissSplash with a reason string. The state lives in fields shared with the
 * channel handler, and onAdLoaded and onAdShow return early once splashFinished is set, so late
 * callbacks after dismissal do nothing.
 */
package obsavo

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.zenreria.AdError
import com.zenreria.api.SplashAd
import com.zenreria.api.SplashAdListener
import countdown.CountdownTask
import kotlin.jvm.internal.Ref
import app.channel.DelayedTask
import app.channel.ViewTaskRunner
import obsavo.ZenreriaAds.*

class SplashAdCallback(val ad: SplashAd, val container: FrameLayout, val parent: FrameLayout) : SplashAdListener {
    override fun onAdLoaded(adnType: String) {
        if (splashFinished) return
        // SDK 已回 loaded → 取消兜底计时器
        splashTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        splashTimeoutTask = null
        // A false return dismisses at once with show_false and arms no onAdShow timer.
        if (!ad.show(container)) {
            Log.w("ZenreriaChannel", "splash show 返回 false，放行")
            dismissSplash("show_false")
            return
        }
        // 2s 内未回 onAdShow 的计时器
        onAdShowTimeoutTask = DelayedTask(4).also { mainHandler.postDelayed(it, 2000L) }
    }

    override fun onAdLoadFailed(error: AdError) {
        Log.w("ZenreriaChannel", "splash 无填充 code=" + error.code + " msg=" + error.message)
        // No fill dismisses with the no_fill reason, the same value the handler's privacy gate
        // returns for showSplashAd.
        dismissSplash("no_fill")
    }

    override fun onAdClick() {
        // A click marks the splash as shown and removes both overlay views, nulling the fields so
        // that a later onAdShow would build them again.
        splashShown = true
        // 点击时清掉角标/跳过，避免落地页返回后仍残留
        removeFromParent(skipPillView); skipPillView = null
        removeFromParent(adLabelView); adLabelView = null
    }

    override fun onAdShow() {
        if (splashFinished) return
        onAdShowTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        onAdShowTimeoutTask = null
        // 淡出 logo
        logoView?.let {
            // The end action runs after the 240 ms fade and receives the logo view itself.
            it.animate().alpha(0f).setDuration(240L)
                .withEndAction(ViewTaskRunner(5, it)).start()
        }
        // 广告标识角标
        if (adLabelView == null) {
            // Sizes are dp times density: at density 3.0, 6 dp padding becomes 18 px and the 60 dp
            // top margin becomes 180 px.
            val density = parent.resources.displayMetrics.density
            val tag = TextView(parent.context).apply {
                text = "广告"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTextColor(Color.WHITE)
                setBackgroundColor(0x55000000)
                val pad = (6 * density).toInt(); val padV = (2 * density).toInt()
                setPadding(pad, padV, pad, padV)
                // The large elevation keeps the label drawn above the ad container, which gets no
                // elevation here.
                elevation = density * 100f
            }
            val lpTag = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START or Gravity.TOP
            ).apply {
                // The label sits at top-start, 60 dp down; the pill goes at top-end, 58 dp down.
                topMargin = (60 * density).toInt(); marginStart = (12 * density).toInt()
            }
            parent.addView(tag, lpTag)
            adLabelView = tag
            // 入场淡入 240ms
            tag.alpha = 0f; tag.animate().alpha(1f).setDuration(240L).start()
        }
        // 跳过胶囊（「跳过 5s」读秒）
        if (skipPillView == null) {
            val density = parent.resources.displayMetrics.density
            val pill = TextView(parent.context).apply {
                text = "跳过 5s"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setTextColor(Color.WHITE)
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                this.isClickable = true
                this.isFocusable = true
                elevation = 100f * density
                // 胶囊圆角描边背景：半透明黑 + 细白边
                val bgShape = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 18f * density
                    setColor(0x66000000)
                    setStroke((1 * density).toInt(), Color.WHITE)
                }
                background = bgShape
                val pad = (16 * density).toInt(); val padV = (9 * density).toInt()
                setPadding(pad, padV, pad, padV)
            }
            val lpPill = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END or Gravity.TOP
            ).apply { topMargin = (58 * density).toInt(); marginEnd = (12 * density).toInt() }
            parent.addView(pill, lpPill)
            skipPillView = pill
            // 入场淡入 240ms
            pill.alpha = 0f; pill.animate().alpha(1f).setDuration(240L).start()
            // Taps go to a BannerClickListener that holds the pill; the same pill is also the
            // target of the countdown below.
            pill.setOnClickListener(BannerClickListener(1, pill))
        }
        // 每秒一次的读秒，从 5 开始
        val skip = skipPillView
        // The countdown starts only while the pill is enabled; CountdownTask gets the pill and a
        // mutable IntRef set to 5, and is first posted 1000 ms after the show.
        if (skip != null && skip.isEnabled) {
            val secondsLeft = Ref.IntRef()
            secondsLeft.element = 5
            mainHandler.postDelayed(CountdownTask(skip, secondsLeft), 1000L)
        }
        // The pill is raised first and the label second, so the label ends up last in the child
        // order.
        skipPillView?.let { parent.bringChildToFront(it) }
        adLabelView?.let { parent.bringChildToFront(it) }
        // A ViewTaskRunner on parent is posted 1000 ms after the show, separately from the
        // countdown.
        mainHandler.postDelayed(ViewTaskRunner(6, parent), 1000L)
        // 12s 兜底计时器
        displayTimeoutTask = DelayedTask(3).also { mainHandler.postDelayed(it, 12000L) }
    }

    override fun onAdClose() {
        // Close dismisses with the reason shown, whether or not the skip pill was used.
        dismissSplash("shown")
    }
}
