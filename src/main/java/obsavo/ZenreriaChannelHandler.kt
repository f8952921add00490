/*
 * Dispatches Flutter method-channel calls for the ad bridge when mode is 0, or for a payment
 * bridge for any other mode. In ad mode, every call except setPersonalizedState first needs the
 * stored privacy-agreed flag; without it, each method gets its no-ad reply at once. start
 * initialises the SDK once under adLock, backfills the bundled config when no ad networks are
 * configured, and then replies directly or through AdInitCallback. Each show method refuses a
 * request already in flight or a finishing activity, parks its result in shared fields from
 * ZenreriaAds or InterstitialAds, arms a timeout task and hands control to the ad's listener. In
 * payment mode the handler checks that the payment app is installed and lets only one payment run
 * at a time.
 */
package obsavo

import adstate.AdMixStatus
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.zenreria.ZenreRia
import com.zenreria.ZenreRiaConfig
import com.zenreria.api.RewardAd
import com.zenreria.api.SplashAd
import com.zenreria.config.ConfigManager
import com.xyjy.ynstil.MainActivity
import com.xyjy.ynstil.R
import app.task.DispatchTask
import interstitial.ShowFailedFallback
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.channel.ChannelTaskRunner
import app.channel.DelayedTask
import kotlin.jvm.internal.Ref
import obsavo.ZenreriaAds.*

class ZenreriaChannelHandler(val activity: MainActivity, val mode: Int) : MethodChannel.MethodCallHandler {
    // mode is fixed per instance, so this one class can serve two channels.
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (mode == 0) {
            val method = call.method
            // The privacy flag is read fresh from the Flutter preferences file on every call, and
            // a missing key counts as not agreed.
            if (method != "setPersonalizedState" &&
                !activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                    .getBoolean("flutter.ynstil.privacy.agreed", false)
            ) {
                // 未同意隐私政策：按各方法的“无广告”结果直接放行
                Log.w("ZenreriaChannel", "隐私政策未同意，拒绝 $method")
                // Each reply mirrors that method's no-ad value: showInterstitialAd gets failed,
                // showRewardAd gets closed, showSplashAd gets no_fill, and start and preload get
                // false.
                when (method) {
                    "showInterstitialAd" -> result.success("failed")
                    "showRewardAd" -> result.success("closed")
                    "showSplashAd" -> result.success("no_fill")
                    "preloadInterstitialAd", "start" -> result.success(false)
                    else -> result.notImplemented()
                }
                return
            }
            when (method) {
                "setPersonalizedState" -> {
                    // limited is used only in the log; the setting that counts is
                    // flutter.ynstil.ad.personalized, read when start next runs init.
                    val limited = call.argument<Boolean>("limited")
                    Log.i(
                        "ZenreriaChannel",
                        "个性化偏好将在下次启动生效（limited=$limited）"
                    )
                    result.success(null)
                }

                "start" -> {
                    // initOk stays true when init already happened on an earlier call, so later
                    // start calls go straight on to the config check.
                    var initOk = true
                    // Init runs at most once per process under the lock. initialized is set only
                    // after ZenreRia.init returns without throwing, so a failed init is tried again
                    // on the next start call.
                    synchronized(adLock) {
                        if (!initialized) {
                            // Both credentials are trimmed; if either ends up empty, init is
                            // skipped, initialized stays false and this start replies false.
                            val appId = "YOUR_ZENRERIA_APP_ID".trim()
                            val appKey = "YOUR_ZENRERIA_APP_KEY".trim()
                            if (appId.isEmpty() || appKey.isEmpty()) {
                                Log.w(
                                    "ZenreriaChannel",
                                    "ZenreRia 凭证缺失：本次会话无广告"
                                )
                                initOk = false
                            } else try {
                                val prefs = activity.getSharedPreferences(
                                    "FlutterSharedPreferences", Context.MODE_PRIVATE
                                )
                                // Personalisation defaults to on when the key is missing, and the
                                // SDK receives the inverse as limitPersonalAds.
                                val personalized = prefs.getBoolean("flutter.ynstil.ad.personalized", true)
                                ZenreRia.init(
                                    activity.applicationContext, appId, appKey,
                                    ZenreRiaConfig.Builder()
                                        .limitPersonalAds(!personalized)
                                        .channel("ynstil")
                                        .debug(false)
                                        .build()
                                )
                                initialized = true
                                // showInterstitialAd checks AdMixStatus.ready, so interstitials
                                // are refused until this line has run.
                                AdMixStatus.ready = true
                                Log.i(
                                    "ZenreriaChannel",
                                    "ZenreRia init 完成（limitPersonalAds=" + !personalized + "）"
                                )
                            } catch (t: Throwable) {
                                Log.e("ZenreriaChannel", "ZenreRia init 异常，无广告降级", t)
                                initOk = false
                            }
                        }
                    }
                    if (!initOk) {
                        replyResult(result, false)
                        return
                    }
                    // 聚合广告位为空时，回填 assets 内的兜底配置
                    if (initialized) {
                        // A throw during backfill is logged and swallowed, and start still goes on
                        // to the readiness check.
                        try {
                            if (!ConfigManager.hasAdns()) {
                                Log.w(
                                    "ZenreriaChannel",
                                    "聚合配置为空，回填 assets 兜底配置"
                                )
                                ZenreRia.loadConfigAsset("zenreria_config.json")
                                val types = ConfigManager.adnTypes()
                                val unitCount = ConfigManager.unitIds().size
                                Log.i(
                                    "ZenreriaChannel",
                                    "兜底配置回填完成 ADN: $types 广告位数量: $unitCount"
                                )
                            }
                        } catch (t: Throwable) {
                            Log.w(
                                "ZenreriaChannel",
                                "兜底配置回填失败（本次会话可能无广告）", t
                            )
                        }
                    }
                    // If the SDK already reports ready, the reply is immediate; otherwise
                    // AdInitCallback replies later from the main thread, using a fresh
                    // startSettled flag made for this call.
                    if (ZenreRia.isReady()) {
                        replyResult(result, true)
                    } else {
                        val startSettled = Ref.BooleanRef()
                        try {
                            ZenreRia.start(AdInitCallback(startSettled, result))
                        } catch (t: Throwable) {
                            Log.e("ZenreriaChannel", "ZenreRia start 异常，无广告降级", t)
                            // If start throws, no callback is expected, so the reply is made here.
                            replyResult(result, false)
                        }
                    }
                }

                "preloadInterstitialAd" -> {
                    // preloadScheduled makes repeat calls no-ops: only the first schedules the
                    // 4000 ms MainActivityTask, and every call replies true.
                    if (!InterstitialAds.preloadScheduled) {
                        InterstitialAds.preloadScheduled = true
                        Log.i(
                            "InterstitialAds",
                            "预热调度：4000ms 后开始（等 ADN 初始化）"
                        )
                        val task = MainActivityTask(activity, 0)
                        InterstitialAds.mainHandler.postDelayed(task, 4000L)
                        InterstitialAds.preloadTask = task
                    }
                    result.success(true)
                }

                "showInterstitialAd" -> {
                    // Before init completes, AdMixStatus.ready is false, so the call fails at once
                    // through InterstitialAds.finish.
                    if (!AdMixStatus.ready) {
                        Log.w(
                            "InterstitialAds",
                            "插屏：SDK 未初始化，直接回 failed"
                        )
                        InterstitialAds.finish(result, "failed")
                        return
                    }
                    // Only one interstitial may run at a time: a parked pendingResult or the
                    // showing flag refuses the new call with failed.
                    if (InterstitialAds.pendingResult != null || InterstitialAds.showing) {
                        Log.w(
                            "InterstitialAds",
                            "插屏：上一次请求/展示未结束，回 failed"
                        )
                        InterstitialAds.finish(result, "failed")
                        return
                    }
                    if (activity.isFinishing || activity.isDestroyed) {
                        InterstitialAds.finish(result, "failed")
                        return
                    }

                    // begin runs only after every refusal check has passed, just before the result
                    // is parked.
                    AdMixStatus.begin()
                    InterstitialAds.pendingResult = result
                    // 12s 超时计时器
                    val timeout = DelayedTask(5)
                    InterstitialAds.mainHandler.postDelayed(timeout, 12000L)
                    InterstitialAds.timeoutTask = timeout
                    // A preloaded cachedAd is shown directly; without one, the ad is loaded now
                    // with a ShowFailedFallback passed to loadAd.
                    val cached = InterstitialAds.cachedAd
                    if (cached != null) {
                        Log.i(
                            "InterstitialAds",
                            "插屏：使用预热素材"
                        )
                        InterstitialAds.showCached(activity, cached)
                    } else {
                        InterstitialAds.loadAd(
                            ShowFailedFallback(),
                            activity
                        )
                    }
                }

                "showSplashAd" -> {
                    // splashContainer marks a splash in flight; it is assigned below before the
                    // container is attached, so a second call during a splash is refused.
                    if (splashContainer != null || !ZenreRia.isReady()) {
                        Log.w(
                            "ZenreriaChannel",
                            "showSplashAd: 未就绪或正在展示，放行"
                        )
                        replyResult(result, "failed")
                        return
                    }
                    if (activity.isFinishing || activity.isDestroyed) {
                        replyResult(result, "failed")
                        return
                    }
                    val decor = activity.window.decorView
                    // The overlay is attached straight to the window's decor view, so that view
                    // must be a FrameLayout; otherwise the call fails.
                    val root = decor as? FrameLayout
                    if (root == null) {
                        replyResult(result, "failed")
                        return
                    }

                    // 容器盖满屏
                    val container = FrameLayout(activity)
                    container.setBackgroundColor(activity.getColor(R.color.splash_background))
                    container.setLayoutParams(
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                    )
                    // These fields are set before addView and load. splashFinished and splashShown are reset
                    // from any earlier splash, and SplashAdCallback returns early while splashFinished is
                    // true.
                    splashContainer = container
                    pendingResult = result
                    splashFinished = false
                    splashShown = false
                    root.addView(container)
                    // logo 居中，叠在容器之上
                    val logo = ImageView(activity)
                    logo.setImageResource(R.drawable.splash_logo)
                    logo.setScaleType(ImageView.ScaleType.FIT_CENTER)
                    logo.setElevation(activity.resources.displayMetrics.density * 200f)
                    root.addView(logo, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
                    ))
                    root.bringChildToFront(logo)
                    logoView = logo

                    // 3500ms 兜底计时器，onAdLoaded 后取消
                    val splashAdObj = SplashAd("splash_1")
                    splashAd = splashAdObj
                    val timeout = DelayedTask(2)
                    mainHandler.postDelayed(timeout, 3500L)
                    splashTimeoutTask = timeout
                    try {
                        // SplashAdCallback gets the ad, the container the ad is shown into, and
                        // root, where it adds the label and the skip pill.
                        splashAdObj.load(
                            activity,
                            SplashAdCallback(splashAdObj, container, root)
                        )
                    } catch (t: Throwable) {
                        Log.e("ZenreriaChannel", "splash 请求异常", t)
                        // A synchronous load throw ends the splash through dismissSplash with
                        // failed, while the 3500 ms timer stays posted.
                        dismissSplash("failed")
                    }
                }

                "showRewardAd" -> {
                    // rewardResult marks a reward request in flight; a second call fails without
                    // touching the first.
                    if (rewardResult != null) {
                        replyResult(result, "failed")
                        return
                    }
                    if (!ZenreRia.isReady() || activity.isFinishing || activity.isDestroyed) {
                        replyResult(result, "failed")
                        return
                    }
                    // These shared fields are set before load so that the callback and the timeout
                    // task see this request; rewardStartTime is reset to 0 so that a previous ad's
                    // show time cannot pass this one's 3000 ms watch check.
                    rewardResult = result
                    val adObj = RewardAd("reward_1")
                    rewardAd = adObj
                    val state = RewardState()
                    rewardState = state
                    rewardStartTime = 0L
                    // 12s 兜底计时器，onAdShow 后取消
                    val task = ChannelTaskRunner(state, 3, adObj)
                    mainHandler.postDelayed(task, 12000L)
                    rewardTimeoutTask = task
                    try {
                        adObj.load(activity, RewardAdCallback(adObj, activity, state))
                    } catch (t: Throwable) {
                        // load 同步抛错：未结束时标记 finished 并回 failed，防重复回结果
                        Log.e("ZenreriaChannel", "reward 请求异常", t)
                        if (!state.finished) {
                            state.finished = true
                            finishReward(adObj, "failed")
                        }
                    }
                }

                else -> result.notImplemented()
            }
        } else {
            // Any non-zero mode serves only isInstalled and pay; every other method is not
            // implemented.
            val method = call.method
            if (method == "isInstalled") {
                // Installation is tested by asking PackageManager for the payment app's package;
                // NameNotFoundException means not installed, and that boolean is the reply.
                var installed = true
                try {
                    activity.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    installed = false
                }
                result.success(installed)
            } else if (method == "pay") {
                // A missing or blank orderInfo becomes an empty string and is rejected with
                // ALIPAY_EMPTY_ORDER before any install check.
                val orderInfo = call.argument<String>("orderInfo")?.trim() ?: ""
                if (orderInfo.isEmpty()) {
                    result.error("ALIPAY_EMPTY_ORDER", "支付参数为空", null)
                } else {
                    try {
                        // pay repeats the install check itself instead of relying on an earlier
                        // isInstalled call.
                        activity.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
                    } catch (e: PackageManager.NameNotFoundException) {
                        result.error("ALIPAY_NOT_INSTALLED", "未检测到支付宝客户端", null)
                        return
                    }
                    // AdExecutors.initialized allows one payment at a time. It is set before the task
                    // is queued on the executor.
                    if (AdExecutors.initialized) {
                        result.error("ALIPAY_BUSY", "上一笔支付宝支付还在处理中", null)
                    } else {
                        AdExecutors.initialized = true
                        // The order string and the result go to a DispatchTask on
                        // AdExecutors.executor; this call does not reply itself and leaves the
                        // reply to that task.
                        AdExecutors.executor.execute(DispatchTask(activity, orderInfo, result, 6))
                    }
                }
            } else {
                result.notImplemented()
            }
        }
    }

}
