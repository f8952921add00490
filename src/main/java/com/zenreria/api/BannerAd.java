/*
 * Loads a banner from the cache or a live mediation round and mounts it in the caller's container,
 * then repeats mediation on a main-thread timer. load() checks SDK readiness and the unit config
 * and hands off to doLoad(). doLoad() shows a cached candidate only while nothing is on screen;
 * otherwise it readies the adapters and runs MediationEngine. Both paths end in applyWinner(),
 * which swaps views, forwards ADN events and arms the next refresh. The mLoading, mDestroyed and
 * mClosedByUser flags are checked along every path, so no refresh or callback follows a destroy()
 * or a user close.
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
import com.zenreria.adapter.IAdnBannerAd;
import com.zenreria.cache.AdCachePool;
import com.zenreria.cache.AdPreloader;
import com.zenreria.config.AdUnit;
import com.zenreria.config.ConfigManager;
import com.zenreria.mediation.Candidate;
import com.zenreria.mediation.MediationEngine;
import com.zenreria.util.AdLog;

/**
 * Banner / 信息流广告。
 *
 * <p>缓存：仅在当前没有展示中的横幅时才从缓存取一条直接展示，否则走实时调度。
 *
 * <p>自带刷新：SDK 按 {@code refreshIntervalSec} 重新走一遍调度来刷新。
 * 这个刷新逻辑对接入方透明 —— 刷新时不回调 onAdClose。
 *
 * <p>生命周期：采用"加载时传入、<b>需要手动 destroy()</b>"模型 —— 未显式销毁会持续持有视图，
 * 且刷新会持续进行。销毁时拆视图、移除所有待执行任务（避免排队的刷新任务在销毁后醒来）。
 *
 * <p>用户点击 / 关闭：用户点击会被透传，自刷新照样进行。
 * 用户点击关闭（叉号）时停止刷新，并且 <b>立即清空容器</b>（不依赖调用者手动 destroy），
 * 然后通知 onAdClose。后续 {@link #destroy()} 容错空容器，重复调用安全。
 *
 * <p>销毁竞态保护：destroy() 置 mDestroyed 并移除全部待执行消息，doLoad()/回调处处检查，
 * 销毁后一律不再展示/回调。
 */
public class BannerAd {

    /**
     * Key used both for the config lookup and for the cache pool.
     */
    private final String mUnitId;

    /**
     * Resolved once in load() and reused by every refresh, and scheduleRefresh() reads it, so it
     * must be set before any round can finish.
     */
    private AdUnit mUnit;
    private ViewGroup mContainer;
    private BannerAdListener mListener;

    /**
     * Candidate whose view is currently in the container; while it is non-null, doLoad() skips the
     * cache and refreshes go to live mediation.
     */
    private Candidate<IAdnBannerAd> mCurrent;
    /** 防重入：上一轮请求未结束时丢弃重复请求。 */
    private boolean mLoading;

    /** 调用者是否已调用 destroy()；为 true 后一律不再刷新/回调/调度，避免销毁竞态。 */
    private boolean mDestroyed;

    /**
     * Main-looper handler that carries only refresh ticks, so destroy() can wipe it completely.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public BannerAd(String unitId) {
        mUnitId = unitId;
    }

    // ===================== load =====================

    /**
     * 加载并展示横幅。
     *
     * <p>与插屏/全屏/激励不同，这里<b>没有显式的 {@code show()} 调用</b>：
     * 横幅加载完成后会自动展示到容器中，之后按配置自刷新。
     *
     * @param container 用于承载横幅视图的容器
     */
    public void load(Activity activity, ViewGroup container, BannerAdListener listener) {
        // These are assigned before the reentrancy check, so a rejected duplicate call still swaps
        // the activity, container and listener that the running round will use.
        mActivity = activity;
        mContainer = container;
        mListener = listener;

        if (mLoading) {
            // 防重入：上一轮未结束前丢弃重复请求；旧轮终态后 mLoading 复位，自然允许刷新开启新一轮。
            AdLog.w("上一次 load 尚未结束，忽略本次重复请求: " + mUnitId);
            return;
        }
        if (!ZenreRia.isReady()) {
            listener.onAdLoadFailed(new AdError(AdError.ERR_NOT_INIT, "SDK 未就绪，请先完成 ZenreRia.init() 并在隐私授权后调用 ZenreRia.start()"));
            return;
        }

        mUnit = ConfigManager.getUnit(mUnitId);
        // A unit with no slots has nothing to mediate, so it fails like a missing config.
        if (mUnit == null || mUnit.slots.isEmpty()) {
            listener.onAdLoadFailed(new AdError(AdError.ERR_NO_CONFIG, "广告位无配置: " + mUnitId));
            return;
        }

        doLoad();
    }

    /**
     * 执行一次加载：当前没有展示中的横幅且有缓存时立刻展示，否则走实时调度。
     */
    private void doLoad() {
        if (mDestroyed) {
            return;
        }
        // 上一轮未结束前不重入：防止刷新与人为 load 重叠。
        if (mLoading) {
            AdLog.w("上一轮请求尚未结束，跳过本次: " + mUnitId);
            return;
        }
        // The cache is taken only for the first banner. For example, after preload() the first
        // load() shows the cached ad at once, while the refresh that follows finds mCurrent set
        // and goes to mediation.
        Candidate<IAdnBannerAd> cached = (mCurrent == null) ? AdCachePool.take(mUnitId) : null;
        if (cached != null) {
            applyWinner(cached);
            // Tells the preloader that its cached ad was consumed.
            AdPreloader.onTaken(mActivity, mUnit);
            return;
        }
        // Set before adapter init so that a refresh tick or load() arriving during init is
        // dropped; every terminal path below clears it.
        mLoading = true;
        AdnInitializer.ensureReady(mUnit, new AdnInitializer.Callback() {
            @Override
            public void onReady() {
                if (mDestroyed) {
                    // The flag is cleared even after destroy so that it is never left stuck.
                    mLoading = false;
                    return;
                }
                startMediation();
            }

            @Override
            public void onFail(AdError error) {
                mLoading = false;
                if (mDestroyed) { // 销毁后不再回调/调度刷新
                    return;
                }
                if (mListener != null) {
                    mListener.onAdLoadFailed(error);
                }
                // An init failure is retried on the next refresh tick rather than ending the
                // refresh chain.
                scheduleRefresh();
            }
        });
    }

    /**
     * 把一个已胜出候选作为当前横幅展示，销毁上一条、挂上回调、排下一次刷新。缓存命中 / 一轮胜出在同一处收口。
     */
    private void applyWinner(final Candidate<IAdnBannerAd> winner) {
        if (mDestroyed) {
            // 展示瞬间恰逢销毁：胜者未挂入 mCurrent，destroy() 触达不到，须在此就地销毁防泄漏。
            try {
                // Reached when destroy() ran while this winner was on its way to being shown.
                winner.ad.destroy();
            } catch (Throwable ignored) {
            }
            return;
        }
        // Every forwarded event re-reads mListener, which destroy() sets to null, so events that
        // arrive late are silently dropped.
        winner.listener.setShowTarget(new AdnAdListener() {
            @Override
            public void onShow() {
                if (mListener != null) {
                    mListener.onAdShow();
                }
            }

            @Override
            public void onClick() {
                if (mListener != null) {
                    mListener.onAdClick();
                }
            }

            @Override
            public void onClose() {
                // 用户点击关闭：停止刷新，清空容器后再通知调用者。
                mClosedByUser = true;
                // Removing the pending tick stops the timer now, and mClosedByUser stops any later
                // scheduleRefresh() from re-arming it.
                mHandler.removeCallbacks(mRefreshTask);
                // 先释放视图再通知：通知时容器已空，接入方在回调里调 destroy() 也无视图可再清。
                if (mContainer != null) {
                    mContainer.removeAllViews();
                }
                if (mListener != null) {
                    mListener.onAdClose();
                }
            }

            @Override
            public void onLoaded() {
            }

            @Override
            public void onLoadFailed(AdError error) {
            }

            @Override
            public void onReward() {
            }

            @Override
            public void onVideoComplete() {
            }
        });

        Candidate<IAdnBannerAd> previous = mCurrent;
        mCurrent = winner;
        // The new view is mounted before the previous ad is destroyed.
        winner.ad.show(mContainer);

        // 只有新横幅挂载完成后，才销毁上一条 —— 衔接时容器里始终有内容，不会出现空白。
        if (previous != null) {
            try {
                previous.ad.destroy();
            } catch (Throwable ignored) {
                // 单个旧 ad 销毁异常不影响新横幅展示与刷新链路。
            }
        }

        if (mListener != null) {
            // This fires on every refresh as well as the first load, each time with the ADN that
            // won that round.
            mListener.onAdLoaded(winner.slot.adnType);
        }
        scheduleRefresh();
    }

    /**
     * 起一轮实时调度：选出胜出者后经 {@link #applyWinner} 展示。
     */
    private void startMediation() {
        // Snapshot of the close flag, so that only a close arriving during this round drops its
        // winner. For example, a close in mid-round means closedAtStart is false and mClosedByUser
        // is true, so the winner is destroyed.
        final boolean closedAtStart = mClosedByUser;
        new MediationEngine<IAdnBannerAd>().load(mActivity, mUnit, new MediationEngine.AdCreator<IAdnBannerAd>() {
            @Override
            public IAdnBannerAd create(IAdnAdapter adapter) {
                return adapter.createBannerAd();
            }
        }, new MediationEngine.Callback<IAdnBannerAd>() {
            @Override
            public void onLoaded(Candidate<IAdnBannerAd> winner) {
                mLoading = false;
                if (mDestroyed || (mClosedByUser && !closedAtStart)) {
                    // Destroyed or closed by the user mid-round: the winner never becomes
                    // mCurrent, so it must be released here.
                    winner.ad.destroy();
                    return;
                }
                applyWinner(winner);
            }

            @Override
            public void onFailed(AdError error) {
                mLoading = false;
                if (mListener != null) {
                    mListener.onAdLoadFailed(error);
                }
                // 单次失败不中止自刷新：下一次 tick 继续重试。
                scheduleRefresh();
            }
        });
    }

    // ===================== 刷新 =====================

    /**
     * 排下一次刷新。幂等：先清掉旧任务。到点后走全新一轮调度。
     */
    private void scheduleRefresh() {
        // A refreshIntervalSec of 0 or less turns refresh off; a value of 30 posts the tick 30000
        // ms later.
        if (mDestroyed || mClosedByUser || mUnit.refreshIntervalSec <= 0) {
            return;
        }
        // Removing any pending tick first makes repeated calls leave a single pending tick.
        mHandler.removeCallbacks(mRefreshTask);
        mHandler.postDelayed(mRefreshTask, mUnit.refreshIntervalSec * 1000L);
    }

    private final Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() {
            // Guards against a tick that was already dequeued when the close or destroy happened.
            if (mDestroyed || mClosedByUser) {
                return;
            }
            AdLog.d("Banner 刷新，重新走一遍调度");
            // If a round is still running, doLoad() drops this tick, and that round schedules the
            // next one when it ends.
            doLoad();
        }
    };

    // ===================== 用户关闭 =====================

    /** 用户是否已点击关闭；为 true 后不再刷新。 */
    private boolean mClosedByUser;
    /**
     * Used by mediation and the preloader; destroy() releases it.
     */
    private Activity mActivity;

    // ===================== 控制 =====================

    public String getAdnType() {
        // Returns null before the first banner is applied and after destroy().
        return mCurrent == null ? null : mCurrent.slot.adnType;
    }

    public String getAdnSourceName() {
        return mCurrent == null ? null : mCurrent.ad.getAdnSourceName();
    }

    /**
     * 预加载一个 Banner 入缓存；有缓存时 {@link #load} 首次即直接展示。
     */
    public static void preload(Activity activity, String unitId) {
        // The null third argument means no one is notified when the preload finishes.
        AdPreloader.preload(activity, unitId, null);
    }

    public void destroy() {
        mDestroyed = true; // 先置位：任何已在派发路径上的回调/调度都会检查此标记
        // Clears every pending refresh tick posted on this handler.
        mHandler.removeCallbacksAndMessages(null);
        if (mCurrent != null) {
            try {
                mCurrent.ad.destroy();
            } catch (Throwable ignored) {
                // 单个 ad 销毁异常不阻断广告位其余资源释放。
            }
            mCurrent = null;
        }
        // 清空接入方传入的容器视图树并释放 Activity/View 持有。
        if (mContainer != null) {
            mContainer.removeAllViews();
        }
        mListener = null;
        mActivity = null;
        // Releases the caller's objects; any later callback finds a null mListener and is dropped.
        mContainer = null;
    }

}
