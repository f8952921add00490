/*
 * Hosts a native banner ad inside a Flutter platform view and reports its lifecycle back to Dart
 * over a binary channel. Construction stacks the ad container, an overlaid label and a close
 * button in a root frame, then posts a task to the container. Sizing goes through syncSlotSize,
 * which waits for the SDK if needed, writes a width-derived slot size into the banner_1 config and
 * calls loadAd. Each request arms an 8-second timeout, and failures go through scheduleRetry,
 * which allows three requests before notifyClosed. The disposed, closed and loaded flags gate the
 * entry points, and all delayed work runs on mainHandler so it can be cancelled.
 */
package obsavo

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.zenreria.ZenreRia
import com.zenreria.api.BannerAd
import com.zenreria.config.ConfigManager
import com.xyjy.ynstil.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import io.flutter.plugin.platform.PlatformView
import kotlin.jvm.internal.Ref

class ObsaVoView(
    ctx: Context,
    private val messenger: BinaryMessenger,
    activity: MainActivity,
) : PlatformView {

    private val activity: Activity = activity

    /**
     * Display density, used to turn pixel sizes into dp; for example, 1080 px at density 3.0 is
     * 360 dp.
     */
    private val density = ctx.resources.displayMetrics.density.toDouble()  // dp→px 换算系数

    /**
     * Main-looper handler that holds the timeout, retry and SDK-wait runnables, so dispose,
     * clearAd and notifyClosed can remove them.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /** 根容器：充满 Flutter 分配的坑位 */
    private val rootLayout = FrameLayout(ctx)

    /** 广告容器：SDK 把素材视图放进来，其子 View 统一居中 */
    private val adContainer = BannerContainerView(ctx, this)

    // 左上角“广告”标识
    val adLabel: TextView = TextView(ctx).apply {
        text = "广告"
        textSize = 10f
        setTextColor(Color.WHITE)
        setBackgroundColor(0x66000000)
        // Padding of 4 dp horizontally and 1.5 dp vertically, converted to whole pixels.
        val hp = (4 * resources.displayMetrics.density).toInt()
        val vp = (1.5f * resources.displayMetrics.density).toInt()
        setPadding(hp, vp, hp, vp)
        // A 100 dp elevation draws the label above adContainer, its sibling in rootLayout, whose
        // elevation is not raised here.
        elevation = resources.displayMetrics.density * 100f
        visibility = View.GONE
    }

    // 右上角关闭按钮
    val closeButton: TextView = TextView(ctx).apply {
        text = "×"
        textSize = 14f
        setTextColor(Color.WHITE)
        setBackgroundColor(0x66000000)
        val hp = (7 * resources.displayMetrics.density).toInt()
        val vp = (3 * resources.displayMetrics.density).toInt()
        setPadding(hp, vp, hp, vp)
        elevation = resources.displayMetrics.density * 100f
        visibility = View.GONE
        contentDescription = "关闭广告"
        // Click handling is delegated to a BannerClickListener tagged 0 that holds this view.
        setOnClickListener(BannerClickListener(0, this@ObsaVoView))
    }

    private var adView: BannerAd? = null
    /**
     * Set once by dispose; after that, loading, retrying, syncing and height reporting all return
     * early.
     */
    @JvmField var disposed = false
    /**
     * Set once by notifyClosed; it blocks further requests and ensures bannerClosed is sent at
     * most once.
     */
    @JvmField var closed = false
    /**
     * Cleared by loadAd and scheduleRetry and never set true in this class; positionButtons and
     * reportContentHeight do nothing while it is false.
     */
    @JvmField var loaded = false

    /**
     * Pending 8-second timeout of the current request, or null when none is armed.
     */
    @JvmField var timeoutTask: Runnable? = null

    /** 本视图的 SDK 回调（owner 即本视图） */
    private val adCallback = BannerAdCallback().also { it.owner = this }

    /** 请求次数计数：失败达到 3 次后放弃 */
    @JvmField var retryCount: Int = 0
    /**
     * Pending 1.5-second retry runnable; scheduleRetry replaces it rather than stacking a second
     * one.
     */
    @JvmField var retryTask: Runnable? = null

    /** SDK 就绪前的轮询（最多 10 次 × 500ms ≈ 5s） */
    private var waitCount: Int = 0
    /**
     * Pending 500 ms SDK poll; while it is non-null, waitForSdk will not post another.
     */
    @JvmField var waitTask: Runnable? = null

    /** 是否已把本次实际坑位尺寸同步进 banner_1 槽位（仅一次） */
    private var slotSynced = false

    /** 上一次上报的实际素材高度（dp）；变化不小于 0.5dp 才再报 */
    private var lastHeightDp: Double = -1.0

    companion object {
        /**
         * 把广告容器中各子 View 的 gravity 设为居中，然后重新摆放广告标识和关闭按钮。
         */
        @JvmStatic
        fun alignChildren(self: ObsaVoView) {
            // Only direct children with FrameLayout params are touched, and requestLayout runs
            // only when gravity actually changes, so repeated calls add no layout passes.
            val container = self.adContainer
            for (i in 0 until container.childCount) {
                val child = container.getChildAt(i)
                val lp = child.layoutParams as? FrameLayout.LayoutParams ?: continue
                if (lp.gravity != Gravity.CENTER) {
                    lp.gravity = Gravity.CENTER
                    child.requestLayout()
                }
            }

            // 子 View 位置可能变化，重新摆放标识与关闭按钮
            self.positionButtons()
        }

        /**
         * 递归求可见叶子 View 相对 adContainer 的最大底边（最多深入 10 层），结果写入 maxB。
         */
        private fun measureContentBottom(self: ObsaVoView, maxB: Ref.IntRef, child: View, depth: Int) {
            // Invisible or GONE subtrees and anything deeper than 10 levels contribute nothing, so
            // maxB stays at 0 when no visible leaf is found.
            if (depth > 10 || child.visibility != View.VISIBLE) return

            // 有子 View 的容器只递归其子 View
            if (child is ViewGroup && child.childCount > 0) {
                for (i in 0 until child.childCount) {
                    measureContentBottom(self, maxB, child.getChildAt(i), depth + 1)
                }
                return // 不要把容器自己的 bottom 算进去
            }

            // Zero-sized leaves are skipped. For the rest, the bottom is shifted by each
            // ancestor's top up to adContainer, giving container coordinates; for example, bottom
            // 200 inside a parent at top 40 gives 240.
            if (child.width > 0 && child.height > 0) {
                var bottom = child.bottom
                var p = child.parent
                while (p is View && p !== self.adContainer) {
                    bottom += p.top
                    p = p.parent
                }
                if (bottom > maxB.element) maxB.element = bottom
            }
        }
    }

    /**
     * 把广告标识对齐到素材左边、关闭按钮对齐到素材右边。
     */
    fun positionButtons() {
        if (disposed || !loaded) return
        val container = adContainer

        // 找出面积最大的可见子 View（素材本体）
        var maxArea = 0
        // The largest visible direct child by pixel area is taken as the creative. On ties the
        // earlier child wins, and a view with zero area is never chosen.
        var maxChild: View? = null
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child.visibility != View.VISIBLE) continue
            val area = child.width * child.height
            if (area > maxArea) {
                maxArea = area
                maxChild = child
            }
        }
        val mc = maxChild ?: return
        // Before the first layout the container width is 0, and margins derived from it would be
        // wrong.
        if (container.width <= 0) return
        val actualRight = mc.right

        // 广告标识跟随素材左边（只需更新 left）
        (adLabel.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            if (lp.leftMargin != mc.left) {
                lp.gravity = Gravity.TOP or Gravity.START
                lp.leftMargin = mc.left
                adLabel.layoutParams = lp
            }
        }

        // 关闭按钮对齐到素材右上角
        (closeButton.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            val targetMargin = container.width - actualRight
            // The buttons live in rootLayout, which adContainer fills, so the gap from the
            // creative's right edge to the container's right edge becomes the end margin; for
            // example, width 1080 and right 1000 give 80 px. Params are reassigned only on change,
            // because reassigning requests a layout.
            if (lp.rightMargin != targetMargin) {
                lp.gravity = Gravity.TOP or Gravity.END
                lp.rightMargin = targetMargin
                closeButton.layoutParams = lp
            }
        }
    }

    init {
        adContainer.setBackgroundColor(Color.TRANSPARENT)
        // adContainer fills the root, so coordinates inside it match the overlay margins used by
        // positionButtons.
        rootLayout.addView(adContainer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // 标识与关闭按钮叠放在根布局上
        rootLayout.addView(adLabel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        rootLayout.addView(closeButton, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))

        // The first BannerTask, tagged 0, is queued on adContainer's message queue, so it runs
        // after construction returns.
        adContainer.post(BannerTask(this, 0))
    }

    override fun getView(): View = rootLayout

    /** Flutter 侧销毁：停请求、销毁广告；不发 bannerClosed */
    override fun dispose() {
        // Repeated calls are no-ops. Unlike notifyClosed, this leaves closed false and sends
        // nothing to Flutter.
        if (disposed) return
        disposed = true
        cancelTimeout()
        retryTask?.let { mainHandler.removeCallbacks(it) }
        retryTask = null
        waitTask?.let { mainHandler.removeCallbacks(it) }
        waitTask = null
        adView?.destroy()
        adView = null
    }

    /** 清理当前广告视图，准备重试 */
    fun clearAd() {
        // Resets the view to an empty state without touching retryCount or the SDK wait poll, so
        // the retry budget carries across calls.
        cancelTimeout()
        retryTask?.let { mainHandler.removeCallbacks(it) }
        retryTask = null
        adView?.destroy()
        adView = null
        adLabel.visibility = View.GONE
        closeButton.visibility = View.GONE
        // removeAllViews drops the SDK's creative; the label and close button survive because they
        // are children of rootLayout.
        adContainer.removeAllViews()
    }

    /** 采用当前 ConfigManager 配置（读取 slot.widthDp/heightDp）发起请求 */
    fun loadAd() {
        // Returns silently while the SDK is not ready; syncSlotSize is the path that polls for
        // readiness.
        if (disposed || closed || !ZenreRia.isReady()) return

        // Counted before the request, so the first call makes retryCount 1 and scheduleRetry gives
        // up after the third failed request.
        retryCount++
        loaded = false
        // Each call builds a new BannerAd; on the retry path, clearAd destroys the previous one.
        adView = BannerAd("banner_1")
        cancelTimeout()
        val task = BannerTask(this, 1)
        timeoutTask = task
        // If neither BannerAdCallback.onAdLoaded nor a failure arrives within 8 seconds, the
        // request counts as failed and goes through scheduleRetry.
        mainHandler.postDelayed(task, 8000L)
        try {
            adView?.load(activity, adContainer, adCallback)
        } catch (t: Throwable) {
            Log.e("ObsaVoView", "banner 请求异常", t)
            // If the view was disposed while load was running, the throw is only logged and no
            // retry is scheduled.
            if (disposed) return
            scheduleRetry()
        }
    }

    /**
     * 尺寸同步：量到 adContainer 真实的像素宽度后换算成 dp，按固定比例 0.46875 得出高度，
     * 写入 banner_1 的所有槽位，然后发起请求。
     */
    fun syncSlotSize() {
        // Runs at most once per view; a zero-sized container just returns, so the caller must try
        // again after layout.
        if (slotSynced || disposed || closed) return
        // 只有当它有大小了才能量出来
        if (adContainer.width <= 0 || adContainer.height <= 0) return
        if (!ZenreRia.isReady()) {
            waitForSdk()
            return
        }
        // Marked before the config write, so an exception there is only logged, the request still
        // goes out, and the sync is never attempted again.
        slotSynced = true

        try {
            val wDp = (adContainer.width / density).toInt()
            if (wDp > 0) {
                // 槽位高度按固定比例跟随宽度
                val hDp = Math.round(wDp * 0.46875).toInt()
                val unit = ConfigManager.getUnit("banner_1")
                if (unit != null) {
                    // Every slot of the unit receives the same size; a missing unit leaves the
                    // config untouched, but loadAd still runs.
                    unit.slots.forEach { slot ->
                        slot.widthDp = wDp
                        slot.heightDp = hDp
                    }
                    Log.i("ObsaVoView", "banner 槽位尺寸同步为 ${wDp}x${hDp}dp")
                }
            }
        } catch (t: Throwable) {
            Log.w("ObsaVoView", "banner 槽位尺寸同步失败", t)
        }
        loadAd()
    }

    /** 测量素材实际显示高度，与坑位高度差异明显时通知 Flutter（bannerSized）。 */
    fun reportContentHeight() {
        if (!loaded || disposed) return
        val container = adContainer
        if (container.height <= 0) return

        // 取内容实际底边与容器高度中的较小者
        val maxBRef = Ref.IntRef()
        measureContentBottom(this, maxBRef, container, 0)
        // Clamped to the container height, so content that overflows is reported at no more than
        // slot height.
        var maxB = kotlin.math.min(container.height, maxBRef.element)
        if (maxB < 0) maxB = 0

        if (maxB <= 0) return
        val hDp = maxB / density

        // 不在 45~170dp 范围内的高度视为不可信，不上报
        if (hDp < 45.0 || hDp > 170.0) return

        // Worked example: a 480 px container at density 3 is a 160 dp slot. A content bottom of
        // 300 px is 100 dp, which lies inside 45 to 170 but below 128 (80%), so it is reported.
        val fallbackDp = container.height / density
        // 与坑位高度相差在 ±20% 以内时无需调整
        if (hDp >= fallbackDp * 0.8 && hDp <= fallbackDp * 1.2) return

        // lastHeightDp starts at -1, so the first qualifying height always passes this check.
        if (Math.abs(hDp - lastHeightDp) < 0.5) return
        lastHeightDp = hDp
        Log.i("ObsaVoView", "banner 素材实际高度 ${hDp}dp（坑位 ${fallbackDp}dp）")

        try {
            // Sent as a method call carrying the height in dp as a double. The standard codec lets
            // a Dart MethodChannel of the same name decode it, and send expects no reply.
            val buffer = StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall("bannerSized", hDp))
            messenger.send("com.xyjy.ynstil/zenreria", buffer)
        } catch (t: Throwable) {
            Log.w("ObsaVoView", "bannerSized 通知失败", t)
        }
    }

    /** 失败重试：每次间隔 1.5 秒，请求满 3 次仍失败则放弃并通知 Flutter 关闭 */
    fun scheduleRetry() {
        if (disposed || closed) return
        // clearAd also cancels the timeout and the pending retry, and hides both overlays.
        loaded = false
        cancelTimeout()
        clearAd()
        // Because retryCount counts requests, the third failure calls notifyClosed instead of
        // posting another retry.
        if (retryCount >= 3) {
            notifyClosed()
            return
        }
        Log.i("ObsaVoView", "banner 第 $retryCount 次失败，1.5s 后重试")
        // Any earlier retry is removed first, so only one is ever pending.
        retryTask?.let { mainHandler.removeCallbacks(it) }
        retryTask = BannerTask(this, 3).also { mainHandler.postDelayed(it, 1500L) }
    }

    /** SDK 尚未初始化就绪：轮询片刻再试，超过上限放弃（留白交给 Flutter） */
    fun waitForSdk() {
        if (waitTask != null) return
        // Ten polls of 500 ms give roughly five seconds before giving up and closing.
        if (waitCount >= 10) {
            Log.w("ObsaVoView", "ZenreRia 长时间未就绪，banner 留空")
            notifyClosed()
            return
        }
        // Counted per post and never reset in this class.
        waitCount++
        waitTask = BannerTask(this, 2).also { mainHandler.postDelayed(it, 500L) }
    }

    fun cancelTimeout() {
        // Removes the armed timeout so a late one cannot fire for a request that was cleared;
        // loadAd calls this before arming, so each request has a single timeout.
        timeoutTask?.let { mainHandler.removeCallbacks(it) }
        timeoutTask = null
    }

    /** 在 com.xyjy.ynstil/zenreria 上向 Flutter 发一次方法调用（无参数） */
    fun invokeChannel(method: String) {
        try {
            // Same encoding and channel as bannerSized, but with null arguments; a failed send is
            // only logged.
            val buffer = StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, null))
            messenger.send("com.xyjy.ynstil/zenreria", buffer)
        } catch (t: Throwable) {
            Log.w("ObsaVoView", "$method 通知失败", t)
        }
    }

    /** 只通知一次 Flutter 关闭 banner */
    fun notifyClosed() {
        if (closed) return
        // closed is set before sending, so even if the send throws, the view stays closed and no
        // second notification is attempted.
        closed = true
        cancelTimeout()
        // All pending timers are cancelled, so no retry or poll runs after the close.
        retryTask?.let { mainHandler.removeCallbacks(it) }
        retryTask = null
        waitTask?.let { mainHandler.removeCallbacks(it) }
        waitTask = null
        try {
            val buffer = StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall("bannerClosed", null))
            messenger.send("com.xyjy.ynstil/zenreria", buffer)
        } catch (t: Throwable) {
            Log.w("ObsaVoView", "bannerClosed 通知失败", t)
        }
    }
}
