/*
 * Loads one rewarded video per round and lets it be shown once. load() checks reentrancy, SDK
 * readiness and the unit config, then takes a cached ad when no SSV values are set. Otherwise it
 * waits for a preload already in flight, bounded by a timeout, or readies the adapters and runs
 * MediationEngine, whose factory attaches the SSV values to each new ad. Each winner passes
 * through bindWinner(), which replaces any older ad and forwards events, and show() consumes it
 * through mShown. destroy() cancels a pending wait and releases the winner.
 */
package com.zenreria.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zenreria.AdError;
import com.zenreria.ZenreRia;
import com.zenreria.adapter.AdnAdListener;
import com.zenreria.adapter.AdnInitializer;
import com.zenreria.adapter.IAdnAdapter;
import com.zenreria.adapter.IAdnRewardAd;
import com.zenreria.cache.AdCachePool;
import com.zenreria.cache.AdPreloader;
import com.zenreria.config.AdUnit;
import com.zenreria.config.ConfigManager;
import com.zenreria.mediation.Candidate;
import com.zenreria.mediation.MediationEngine;
import com.zenreria.util.AdLog;

/**
 * 激励视频（奖励）广告。
 *
 * <p>可缓存。成功的语义不是"看见了"，而是"<b>看完并领奖了</b>"。
 * {@link RewardAdListener#onReward()} 是唯一可发放奖励的时刻。
 *
 * <p>服务端验证：接入方在 {@link #load} 之前调
 * {@link #setServerSideVerification(String, String)} 传入用户 ID / 自定义数据，
 * SDK 在创建广告时转交给各 ADN。设置了服务端验证参数时跳过缓存，直接走实时调度。
 */
public class RewardAd {

    /**
     * Key used for the config lookup, the cache pool and preload waiting.
     */
    private final String mUnitId;

    private RewardAdListener mListener;
    /**
     * If either SSV value is non-null, both the cache and in-flight preloads are bypassed.
     */
    private String mUserId;
    private String mCustomData;

    /**
     * The ad this instance will show; each successful load replaces it.
     */
    private Candidate<IAdnRewardAd> mWinner;

    /**
     * Reset by bindWinner(), so each bound ad can be shown at most once.
     */
    private boolean mShown;
    /** 防重入：上一轮未结束前不能再加载。 */
    private boolean mLoading;
    /** Set by destroy(); a round that ends before the next load() starts is dropped. */
    private boolean mDestroyed;

    // --- 正在飞预加载的等待态 ---
    /** 未命中缓存且已有一轮预加载在飞时，挂在它上的等待槽；非空表示等待中，复用其结果代替另起一轮 load。 */
    private AdPreloader.Waiter mWaiter;
    /** 等待态的整体超时（防挂死）；命中/失败/超时任一先到即清掉。 */
    private Runnable mWaitTimeout;

    /**
     * Main-looper handler that carries only the wait timeout.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public RewardAd(String unitId) {
        mUnitId = unitId;
    }

    /**
     * 设置 SSV 参数。必须在 {@link #load(Activity, RewardAdListener)} 之前调用，
     * 否则参数赶不上本次加载。
     */
    public RewardAd setServerSideVerification(String userId, String customData) {
        // The values are read when ads are created, so only rounds started after this call carry
        // them.
        mUserId = userId;
        mCustomData = customData;
        return this;
    }

    // ===================== load =====================

    /**
     * 加载激励视频。展示用的 Activity 在 {@link #show(Activity)} 时传入。
     */
    public void load(Activity activity, RewardAdListener listener) {
        // The listener is replaced even when the call is rejected as a duplicate just below.
        mListener = listener;

        // 上一轮尚未结束时不重入。
        if (mLoading) {
            AdLog.w("上一次 load 尚未结束，忽略本次重复请求: " + mUnitId);
            return;
        }
        // Clearing the flag here lets an instance be loaded again after destroy().
        mDestroyed = false;
        if (!ZenreRia.isReady()) {
            listener.onAdLoadFailed(new AdError(AdError.ERR_NOT_INIT, "SDK 未就绪，请先完成 ZenreRia.init() 并在隐私授权后调用 ZenreRia.start()"));
            return;
        }

        final AdUnit unit = ConfigManager.getUnit(mUnitId);
        if (unit == null || unit.slots.isEmpty()) {
            listener.onAdLoadFailed(new AdError(AdError.ERR_NO_CONFIG, "广告位无配置: " + mUnitId));
            return;
        }

        // SSV 在创建广告时设置；缓存中的广告是预加载时建好的，来不及再贴 SSV → 带 SSV 时跳过缓存走实时。
        Candidate<IAdnRewardAd> cached = hasServerSideVerification() ? null : AdCachePool.take(mUnitId);
        if (cached != null) {
            bindWinner(cached, listener);
            AdPreloader.onTaken(activity, unit); // 缓存被消费 → 通知预加载器
            // On a cache hit, onAdLoaded fires synchronously inside load() and mLoading is never
            // set.
            listener.onAdLoaded(cached.slot.adnType);
            return;
        }
        mLoading = true;
        // 带 SSV 不等预加载：预加载的广告没贴 SSV，直接走实时调度。
        if (hasServerSideVerification() || !waitInFlightPreload(activity, unit, listener)) {
            AdnInitializer.ensureReady(unit, new AdnInitializer.Callback() {
                @Override
                public void onReady() {
                    // Handling for a destroy() during the round lives in startMediation()'s
                    // callbacks.
                    startMediation(activity, unit, listener);
                }

                @Override
                public void onFail(AdError error) {
                    mLoading = false;
                    if (!mDestroyed) {
                        listener.onAdLoadFailed(error);
                    }
                }
            });
        }
    }

    /**
     * 未命中缓存但本段已有在飞预加载时，挂起等待其结果（命中则绑定，否则回调加载失败）。
     * 返回 true 表示已挂起等待；false 表示无在飞预加载，调用方应自走实时调度。
     */
    private boolean waitInFlightPreload(final Activity activity, final AdUnit unit,
                                        final RewardAdListener listener) {
        // The preloader reports only an optional error to this waiter; the ad itself is picked up
        // from the cache afterwards.
        final AdPreloader.Waiter waiter = new AdPreloader.Waiter() {
            @Override
            public void onSettled(AdError error) {
                // The identity check makes a settle that arrives after the timeout or destroy()
                // has cleared mWaiter a no-op.
                if (mWaiter != this) { // 已被销毁/超时清理
                    return;
                }
                clearWait();
                mLoading = false;
                // 预加载结束后重查缓存。
                Candidate<IAdnRewardAd> cached = AdCachePool.take(mUnitId, false);
                if (cached == null) {
                    // A fallback error is built when the preload ended without reporting one.
                    listener.onAdLoadFailed(error != null ? error : new AdError(AdError.ERR_ALL_FAILED, "预加载结束但没有可用广告"));
                    return;
                }
                bindWinner(cached, listener);
                AdPreloader.onTaken(activity, unit);
                listener.onAdLoaded(cached.slot.adnType);
            }
        };
        // False means nothing is in flight for this unit, so the caller runs mediation itself.
        if (!AdPreloader.awaitInFlight(mUnitId, waiter)) {
            return false;
        }
        AdLog.i("未命中缓存，已有一轮预加载在飞，等待它的结果: " + mUnitId);
        mWaiter = waiter;
        // 整体兜底：等待超过 totalTimeoutMs 仍无结果则放弃等待并回调失败，防挂死。
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (mWaiter != waiter) { // 已被 onSettled 清理
                    return;
                }
                // Detaches the waiter so the preloader will not call it once the wait is
                // abandoned.
                AdPreloader.cancelWait(mUnitId, waiter);
                clearWait();
                mLoading = false;
                listener.onAdLoadFailed(new AdError(AdError.ERR_TIMEOUT, "整体超时（等待预加载结果）"));
            }
        };
        mWaitTimeout = timeout;
        // The wait is bounded by totalTimeoutMs; with 5000, load fails with ERR_TIMEOUT 5 s in if
        // the preload has not settled.
        mHandler.postDelayed(timeout, unit.totalTimeoutMs);
        return true;
    }

    /**
     * Safe to call when no wait is pending; it removes the timeout and drops both references.
     */
    private void clearWait() {
        if (mWaitTimeout != null) {
            mHandler.removeCallbacks(mWaitTimeout);
        }
        mWaitTimeout = null;
        mWaiter = null;
    }

    private boolean hasServerSideVerification() {
        return mUserId != null || mCustomData != null;
    }

    private void startMediation(final Activity activity, AdUnit unit,
                                final RewardAdListener listener) {
        // 逐广告创建时给 ADN 设置 SSV 参数，所以由工厂去调。引擎仍只看到一个通用的 IAdnRewardAd。
        new MediationEngine<IAdnRewardAd>().load(activity, unit, new MediationEngine.AdCreator<IAdnRewardAd>() {
            @Override
            public IAdnRewardAd create(IAdnAdapter adapter) {
                // The factory runs once for each adapter the engine tries, and reads the SSV
                // fields at creation time.
                IAdnRewardAd ad = adapter.createRewardAd();
                if (ad != null && hasServerSideVerification()) {
                    ad.setServerSideVerification(mUserId, mCustomData);
                }
                return ad;
            }
        }, new MediationEngine.Callback<IAdnRewardAd>() {
            @Override
            public void onLoaded(Candidate<IAdnRewardAd> winner) {
                mLoading = false;
                // The mLoading flag is cleared before this check, so a new load() can start even
                // after a destroyed round.
                if (mDestroyed) {
                    // Destroyed mid-round: the winner is never bound, so it is released here.
                    winner.ad.destroy();
                    return;
                }
                bindWinner(winner, listener);
                listener.onAdLoaded(winner.slot.adnType);
            }

            @Override
            public void onFailed(AdError error) {
                mLoading = false;
                if (!mDestroyed) {
                    listener.onAdLoadFailed(error);
                }
            }
        });
    }

    /**
     * 把一个已胜出候选定为本实例的当前广告，接好回调；此前的旧广告被销毁。缓存命中 / 实时胜出在同一处收口。
     */
    private void bindWinner(final Candidate<IAdnRewardAd> winner, final RewardAdListener listener) {
        // Rebinding the same candidate must not destroy the ad that is about to be kept.
        if (mWinner != null && mWinner != winner) {
            try {
                mWinner.ad.destroy();
            } catch (Throwable ignored) {
                // 单个旧 ad 销毁异常不影响本次胜者。
            }
        }
        mShown = false;
        mWinner = winner;
        // Events go to the listener captured for this load, not to mListener, so clearing
        // mListener in destroy() does not silence them.
        winner.listener.setShowTarget(new AdnAdListener() {
            @Override
            public void onLoaded() {
            }

            @Override
            public void onLoadFailed(AdError error) {
            }

            @Override
            public void onShow() {
                listener.onAdShow();
            }

            @Override
            public void onClick() {
                listener.onAdClick();
            }

            @Override
            public void onClose() {
                listener.onAdClose();
            }

            @Override
            public void onReward() {
                // This is the only path that delivers onReward to the caller.
                listener.onReward();
            }

            @Override
            public void onVideoComplete() {
                listener.onVideoComplete();
            }
        });
    }

    // ===================== 控制 =====================
    public static void preload(Activity activity, String unitId) {
        // The null third argument means no one is notified when the preload finishes.
        AdPreloader.preload(activity, unitId, null);
    }

    public boolean isReady() {
        // Returns false once shown, or when the ad itself reports not ready, for example after it
        // expires.
        return mWinner != null && !mShown && mWinner.ad.isReady();
    }

    public String getAdnType() {
        return mWinner == null ? null : mWinner.slot.adnType;
    }

    public String getAdnSourceName() {
        return mWinner == null ? null : mWinner.ad.getAdnSourceName();
    }

    /**
     * @return true 表示已发起展示；false 表示无法展示（原因在日志里）。
     */
    public boolean show(Activity activity) {
        if (mWinner == null) {
            AdLog.w("广告尚未加载完成");
            return false;
        }
        if (mShown) {
            AdLog.w("该广告已展示过，请重新 load");
            return false;
        }
        if (!mWinner.ad.isReady()) {
            AdLog.w("广告已过期或不可用，请重新 load");
            return false;
        }
        // Set before show() runs, so a second call during playback returns false.
        mShown = true;
        mWinner.ad.show(activity);
        return true;
    }

    public void destroy() {
        // Set first so that rounds still in flight release their winners instead of binding them.
        mDestroyed = true;
        // 还在等预加载结果时：把挂起的等待者摘下并清超时，避免它之后被唤醒去调一个已销毁的回调。
        if (mWaiter != null) {
            AdPreloader.cancelWait(mUnitId, mWaiter);
            clearWait();
            mLoading = false;
        }
        if (mWinner != null) {
            try {
                mWinner.ad.destroy();
            } catch (Throwable ignored) {
                // 单个 ad 销毁异常不阻断广告位其余资源释放。
            }
            // Dropping the reference makes isReady() false and show() return false until the next
            // load.
            mWinner = null;
        }
        mListener = null;
    }

}
