/*
 * Drives one splash placement through load, show and teardown, with callbacks handled on the main
 * thread. load checks SDK readiness and the unit's config, then tries the cache pool; on a miss it
 * either waits for a pooled result (cacheSize above zero) or initializes ADNs and runs a live
 * auction. Each successful path hands a Candidate to bindWinner, which holds it in mWinner and
 * forwards show, click and close to the caller's listener. mLoading blocks overlapping loads,
 * mShown allows one show per bound winner, and mWaiter plus mWaitTimeout pair a pool wait with its
 * timeout so whichever fires first disarms the other.
 */
package com.zenreria.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.zenreria.AdError;
import com.zenreria.ZenreRia;
import com.zenreria.adapter.AdnAdListener;
import com.zenreria.adapter.AdnInitializer;
import com.zenreria.adapter.IAdnAdapter;
import com.zenreria.adapter.IAdnSplashAd;
import com.zenreria.cache.AdCachePool;
import com.zenreria.cache.AdPreloader;
import com.zenreria.config.AdUnit;
import com.zenreria.config.ConfigManager;
import com.zenreria.mediation.Candidate;
import com.zenreria.mediation.MediationEngine;
import com.zenreria.util.AdLog;

/**
 * 开屏广告位。
 * <p>用法：{@code load} 成功 → {@code show(容器)}；可提前调用 {@link #preload} 预加载到缓存池。
 */
public class SplashAd {

    private final String mUnitId;
    /**
     * Posts the pool-wait timeout; clearWait must cancel through this same Handler for
     * removeCallbacks to find the Runnable.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** 完成加载后绑定的赢家。 */
    private Candidate<IAdnSplashAd> mWinner;
    /** 防重入：是否已展示过。 */
    private boolean mShown;
    /** 防重复 load。 */
    private boolean mLoading;

    /** 异步入池：当前的 Waiter。 */
    private AdPreloader.Waiter mWaiter;
    /** 异步入池：整体超时任务。 */
    private Runnable mWaitTimeout;

    public SplashAd(String unitId) {
        this.mUnitId = unitId;
    }

    public boolean isReady() {
        // The ad's own isReady is rechecked because a bound winner can go stale after load
        // succeeded.
        return mWinner != null && !mShown && mWinner.ad.isReady();
    }

    public String getAdnType() {
        return mWinner == null ? null : mWinner.slot.adnType;
    }

    public String getAdnSourceName() {
        return mWinner == null ? null : mWinner.ad.getAdnSourceName();
    }

    public void load(Activity host, SplashAdListener listener) {
        // mLoading is only set on cache-miss paths, so a cache hit never blocks a later load.
        if (mLoading) {
            AdLog.w("上一次 load 尚未结束，忽略本次重复请求: " + mUnitId);
            return;
        }
        if (!ZenreRia.isReady()) {
            listener.onAdLoadFailed(new AdError(AdError.ERR_NOT_INIT, "SDK 未就绪，请先完成 ZenreRia.init() 并在隐私授权后调用 ZenreRia.start()"));
            return;
        }
        AdUnit unit = ConfigManager.getUnit(mUnitId);
        if (unit == null || unit.slots.isEmpty()) {
            listener.onAdLoadFailed(new AdError(AdError.ERR_NO_CONFIG, "广告位无配置: " + mUnitId));
            return;
        }

        // ① 缓存命中：直接快速通道
        Candidate<IAdnSplashAd> hit = AdCachePool.take(mUnitId);
        // Cache hit: binds at once, lets AdPreloader react to the taken slot, and reports loaded
        // without ever setting mLoading.
        if (hit != null) {
            bindWinner(hit, listener);
            AdPreloader.onTaken(host, unit);
            listener.onAdLoaded(hit.slot.adnType);
            return;
        }

        // Set before either asynchronous branch; success, failure, timeout and destroy each reset
        // it so a later load can proceed.
        mLoading = true;

        // ② 异步入池策略：cacheSize > 0 时走"等后台入池"
        if (unit.cacheSize > 0) {
            loadViaPool(host, unit, listener);
            return;
        }

        // ③ cacheSize=0：先确保 ADN 初始化完成，再实时竞价
        AdnInitializer.ensureReady(unit, new AdnInitializer.Callback() {
            @Override
            public void onReady() {
                startMediation(host, unit, listener);
            }

            @Override
            public void onFail(AdError e) {
                mLoading = false;
                listener.onAdLoadFailed(e);
            }
        });
    }

    /**
     * 异步入池策略：等待在途的预加载或新发起的入池请求，结果入池后取出展示；
     * 超过 totalTimeoutMs 仍无结果则放行，本轮结果留在缓存池。
     */
    private void loadViaPool(final Activity host, final AdUnit unit, final SplashAdListener listener) {
        AdPreloader.Waiter waiter = new AdPreloader.Waiter() {
            @Override
            public void onSettled(AdError err) {
                // Drops results from a waiter that is no longer current, for example after the
                // timeout fired or destroy ran; together with the check in the timeout this makes
                // settle and timeout mutually exclusive.
                if (mWaiter != this) {
                    return;
                }
                clearWait();
                mLoading = false;
                // 拉刚入池的那一份来展示（不再发实时竞价）
                Candidate<IAdnSplashAd> got = AdCachePool.take(mUnitId, false);
                if (got == null) {
                    // When the scheduler reported no error but the pool is empty (e.g. the entry
                    // was purged as expired), ERR_ALL_FAILED is reported instead.
                    AdError fallback = err != null ? err
                            : new AdError(AdError.ERR_ALL_FAILED, "入池调度结束但没有可用广告");
                    listener.onAdLoadFailed(fallback);
                    return;
                }
                bindWinner(got, listener);
                AdPreloader.onTaken(host, unit);
                listener.onAdLoaded(got.slot.adnType);
            }
        };
        mWaiter = waiter;
        mWaitTimeout = new Runnable() {
            @Override
            public void run() {
                if (mWaiter != waiter) {
                    return;
                }
                // Only unregisters this waiter; the round keeps running, so its result can still
                // enter the pool for the next load.
                AdPreloader.cancelWait(mUnitId, waiter);
                clearWait();
                mLoading = false;
                AdLog.w("开屏等待超时 " + unit.totalTimeoutMs + "ms，放行；本轮调度继续，结果进缓存池留给下一次: " + mUnitId);
                listener.onAdLoadFailed(new AdError(AdError.ERR_TIMEOUT, "整体超时"));
            }
        };
        // totalTimeoutMs bounds the whole wait, whether it joins a running preload or starts a new
        // pool request.
        mHandler.postDelayed(mWaitTimeout, unit.totalTimeoutMs);

        // A true return means the waiter joined a round already in flight; otherwise the same
        // waiter is attached to a fresh pool request below.
        if (AdPreloader.awaitInFlight(mUnitId, waiter)) {
            AdLog.i("开屏未命中缓存，已有一轮预加载在飞，等待它的结果: " + mUnitId);
            return;
        }
        AdLog.i("开屏未命中缓存，以入池方式请求并等待（最多 " + unit.totalTimeoutMs + "ms）: " + mUnitId);
        AdPreloader.loadIntoPool(host, unit, waiter);
    }

    /** 实际发起竞价（AdnInitializer 就绪后调用）。 */
    private void startMediation(Activity host, AdUnit unit, SplashAdListener listener) {
        // The AdCreator asks each adapter for its splash implementation; the engine reports the
        // auction winner or one error.
        new MediationEngine<IAdnSplashAd>().load(host, unit,
                new MediationEngine.AdCreator<IAdnSplashAd>() {
                    @Override
                    public IAdnSplashAd create(IAdnAdapter adapter) {
                        return adapter.createSplashAd();
                    }
                },
                new MediationEngine.Callback<IAdnSplashAd>() {
                    @Override
                    public void onLoaded(Candidate<IAdnSplashAd> winner) {
                        // Cleared before the listener runs, so onAdLoaded or onAdLoadFailed may
                        // call load again.
                        mLoading = false;
                        bindWinner(winner, listener);
                        listener.onAdLoaded(winner.slot.adnType);
                    }

                    @Override
                    public void onFailed(AdError error) {
                        mLoading = false;
                        listener.onAdLoadFailed(error);
                    }
                });
    }

    /**
     * 绑定胜出的候选，并把展示/点击/关闭事件转发给业务 listener。
     * <p>绑定新候选前，销毁旧的赢家。
     */
    private void bindWinner(Candidate<IAdnSplashAd> winner, final SplashAdListener listener) {
        // 释放旧赢家（如有）
        if (mWinner != null && mWinner != winner) {
            // The identity check keeps a rebind of the same candidate from destroying it; destroy
            // failures are swallowed so the new binding still completes.
            try {
                mWinner.ad.destroy();
            } catch (Throwable ignore) {
            }
        }
        // A new winner starts unshown, allowing exactly one show for it.
        mShown = false;
        mWinner = winner;
        // Reward, video-complete and load events are left empty here, so only show, click and
        // close reach SplashAdListener.
        winner.listener.setShowTarget(new AdnAdListener() {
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
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onLoaded() {
            }

            @Override
            public void onLoadFailed(AdError error) {
            }
        });
    }

    /**
     * After this, both stale-check guards in loadViaPool reject any late callback.
     */
    private void clearWait() {
        if (mWaitTimeout != null) {
            mHandler.removeCallbacks(mWaitTimeout);
        }
        mWaitTimeout = null;
        mWaiter = null;
    }

    /**
     * 将广告渲染到容器。
     * <p>同一实例一次 load 仅可展示一次。
     */
    public boolean show(ViewGroup container) {
        if (mWinner == null) {
            AdLog.w("开屏广告尚未加载完成");
            return false;
        }
        if (mShown) {
            AdLog.w("该开屏已展示过，请重新 load");
            return false;
        }
        if (!mWinner.ad.isReady()) {
            AdLog.w("开屏广告已过期或不可用，请重新 load");
            return false;
        }
        // Marked before rendering, so a show call re-entered from the ad's callbacks returns
        // false.
        mShown = true;
        mWinner.ad.show(container);
        return true;
    }

    public void destroy() {
        // 取消进行中的等待
        if (mWaiter != null) {
            // Cancels silently: the listener receives no onAdLoadFailed for a wait ended by
            // destroy.
            AdPreloader.cancelWait(mUnitId, mWaiter);
            clearWait();
            mLoading = false;
        }
        if (mWinner != null) {
            try {
                mWinner.ad.destroy();
            } catch (Throwable ignore) {
            }
            mWinner = null;
        }
    }

    /** 预加载指定广告位。 */
    public static void preload(Activity host, String unitId) {
        // Fills the pool ahead of time; a later load on this unit picks the result up through the
        // cache-hit path.
        AdPreloader.preload(host, unitId, null);
    }

}
