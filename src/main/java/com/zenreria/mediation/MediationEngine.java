/*
 * Runs one ad load per engine instance. load() starts tracking and the total timer, then requests
 * every bidding slot at once. When all bids have answered, or the bidding timer fires,
 * settleBidding() keeps the highest eCPM and starts the waterfall. startWaterfall() tries layers
 * in order and stops as soon as the bid meets a layer's price or a layer fills; if every layer
 * fails, it falls back to the bid or fails. succeed() and fail() run once, cancel every pending
 * timer, send win or loss notices and destroy the other ads. ADN callbacks are moved onto the main
 * thread before they touch the shared state.
 */
package com.zenreria.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zenreria.AdError;
import com.zenreria.adapter.AdnAdListener;
import com.zenreria.adapter.AdnRegistry;
import com.zenreria.adapter.IAdnAd;
import com.zenreria.adapter.IAdnAdapter;
import com.zenreria.config.AdUnit;
import com.zenreria.config.AdnSlot;
import com.zenreria.track.EventTracker;
import com.zenreria.track.TrackSession;
import com.zenreria.track.TrackingCallback;
import com.zenreria.util.AdExpiry;
import com.zenreria.util.AdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 竞价与瀑布结合的调度器：竞价并发 → 取竞价最高价 → 瀑布兜底（按层级顺序）。
 *
 * ADN 的加载回调经 Handler 切到主线程处理。
 */
public class MediationEngine<T extends IAdnAd> {

    /**
     * Builds the ad for one slot from its adapter; returning null makes that slot count as failed.
     */
    public interface AdCreator<T extends IAdnAd> {
        T create(IAdnAdapter adapter);
    }

    public interface Callback<T extends IAdnAd> {
        void onLoaded(Candidate<T> winner);
        void onFailed(AdError error);
    }

    /**
     * Bound to the main looper. All timers and re-posted callbacks run here, so
     * removeCallbacksAndMessages(null) in succeed() and fail() cancels them together.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Activity mActivity;
    private List<AdnSlot> mWaterfall;
    private Callback<T> mCallback;
    private AdCreator<T> mCreator;
    private TrackSession mSession;
    private String mLoadSrc;
    private String mRefillReason;

    // ---- 会话状态 ----
    private boolean mPooled;              // 池级轮次：使用预加载超时，整体超时后兜底已就绪候选
    private boolean mUseAdOnTimeout;      // 整体超时后是否兜底对外成功（池级恒为 true）
    /**
     * Starts at 0, so if no waterfall layer was beaten the second price comes from losing bids
     * alone.
     */
    private int mWaterfallBeatenPrice;    // 被竞价击败的最高瀑布层价（用于 sendWin）
    private volatile boolean mFinished;   // 整体终态已决（成功/失败）
    private volatile int mBiddingPending; // 尚未返回的竞价位数量，归零后结算
    private volatile boolean mBiddingSettled;
    private volatile Candidate<T> mBestBidding;
    /**
     * Bidding candidates that loaded before settlement, kept in arrival order.
     */
    private final List<Candidate<T>> mBiddingWon = new ArrayList<>();
    private final List<Candidate<T>> mAllCandidates = new ArrayList<>(); // 所有调度过的候选（销毁用）

    /**
     * The fallback looks only at bidding candidates; a waterfall ad that loads after the timer
     * fires is ignored because mFinished is already set.
     */
    private final Runnable mTotalTimeout = new Runnable() {
        @Override public void run() {
            Candidate<T> best = mUseAdOnTimeout ? bestReadyCandidate() : null;
            if (best != null) {
                AdLog.w("整体超时，但已有可用广告 " + best.slot.adnType
                        + " ecpm=" + AdLog.price(best.ecpm) + "，按 use_ad_on_timeout=true 启用");
                succeed(best);
            } else {
                fail(new AdError(AdError.ERR_TIMEOUT, "整体超时"));
            }
        }
    };

    /**
     * Settles with whatever bids have arrived; later bidding callbacks are dropped by the
     * mBiddingSettled check.
     */
    private final Runnable mBiddingTimeout = new Runnable() {
        @Override public void run() {
            AdLog.d("竞价阶段超时，进入瀑布");
            settleBidding();
        }
    };

    /** 标记为池级轮次，并记录加载来源与补充原因。 */
    public MediationEngine<T> asPooledRound(String loadSrc, String refillReason) {
        mPooled = true;
        mLoadSrc = loadSrc;
        mRefillReason = refillReason;
        return this;
    }

    public void load(Activity activity, AdUnit unit, AdCreator<T> creator,
                     final Callback<T> callback) {
        mActivity = activity;
        mCreator = creator;

        // The session has to exist before any createCandidate() call, which reports each request
        // to it.
        mSession = EventTracker.begin(unit, mLoadSrc, mRefillReason);
        mCallback = TrackingCallback.wrap(mSession, callback);
        mWaterfall = unit.waterfallSlots();
        mUseAdOnTimeout = mPooled || unit.useAdOnTimeout;

        // 整体超时：池级轮次用预加载超时，否则用整体超时；瀑布层超时单列
        mHandler.postDelayed(mTotalTimeout,
                mPooled ? unit.preloadTimeoutMs : unit.totalTimeoutMs);

        List<AdnSlot> biddingSlots = unit.biddingSlots();
        AdLog.i("开始加载 " + unit.unitId
                + (mLoadSrc != null ? " [" + mLoadSrc
                        + (mRefillReason != null ? "/" + mRefillReason : "") + "]" : "")
                + " 竞价位=" + biddingSlots.size() + " 瀑布层=" + mWaterfall.size());
        if (biddingSlots.isEmpty()) {
            mBiddingSettled = true; // 无竞价位，直接进入瀑布
            startWaterfall(0);
            return;
        }
        // Set before the requests go out, because requestBidding() may call onBiddingDone()
        // synchronously when a candidate cannot be created. If every slot fails this way, bidding
        // settles inside this loop.
        mBiddingPending = biddingSlots.size();
        mHandler.postDelayed(mBiddingTimeout, unit.biddingTimeoutMs);
        for (AdnSlot slot : biddingSlots) requestBidding(slot);
    }

    // ---------------- 竞价阶段 ----------------

    private void requestBidding(final AdnSlot slot) {
        final Candidate<T> c = createCandidate(slot, new AdnAdListener() {
            @Override public void onLoaded() {
                runOnMain(new Runnable() { @Override public void run() {
                    // Drops callbacks that arrive after settlement or after the final result, so a
                    // late bid never changes the choice.
                    if (mFinished || mBiddingSettled) return; // 已终态，忽略迟到回调
                    // Matches by slot reference and returns the first candidate for that slot
                    // object.
                    Candidate<T> that = findCandidate(slot);
                    if (that != null) {
                        that.ecpm = that.ad.getEcpm();
                        that.loadedAt = AdExpiry.now();        // 记拉取时刻
                        mBiddingWon.add(that);
                        AdLog.i("竞价返回 " + slot.adnType + " ecpm=" + AdLog.price(that.ecpm));
                    }
                    // Success and failure both count down the pending bids.
                    onBiddingDone();
                }});
            }
            @Override public void onLoadFailed(final AdError err) {
                runOnMain(new Runnable() { @Override public void run() {
                    if (mFinished || mBiddingSettled) return;
                    AdLog.w("竞价失败 " + slot.adnType + " " + err);
                    onBiddingDone();
                }});
            }
            @Override public void onShow() {}
            @Override public void onClick() {}
            @Override public void onClose() {}
            @Override public void onReward() {}
            @Override public void onVideoComplete() {}
        });
        if (c == null) { onBiddingDone(); return; } // 候选创建失败也计为该竞价位已完成
        c.ad.load(mActivity, slot, c.listener);
    }

    private void onBiddingDone() {
        // Reaching zero cancels the bidding timer, so settlement runs once from here rather than
        // from the timer.
        mBiddingPending--;
        if (mBiddingPending <= 0) { mHandler.removeCallbacks(mBiddingTimeout); settleBidding(); }
    }

    private void settleBidding() {
        // Guard against the timer and the last callback both settling.
        if (mBiddingSettled || mFinished) return;
        mBiddingSettled = true;
        for (Candidate<T> c : mBiddingWon) {
            // Strict greater-than keeps the earliest arrival on ties. Bids of 300, 500 and 500
            // select the first 500.
            if (mBestBidding == null || c.ecpm > mBestBidding.ecpm) mBestBidding = c;
        }
        if (mBestBidding != null) {
            AdLog.i("竞价最高价: " + mBestBidding.slot.adnType
                    + " " + AdLog.price(mBestBidding.ecpm));
        }
        startWaterfall(0);
    }

    // ---------------- 瀑布阶段 ----------------

    private void startWaterfall(final int index) {
        if (mFinished) return;

        // Past the last layer: the best bid wins if there is one; otherwise the load fails with
        // ERR_ALL_FAILED.
        if (index >= mWaterfall.size()) {
            // 瀑布全败：有竞价候选则采用，否则失败
            if (mBestBidding != null) {
                succeed(mBestBidding);
            } else {
                fail(new AdError(AdError.ERR_ALL_FAILED, "所有广告源均无填充"));
            }
            return;
        }

        final AdnSlot slot = mWaterfall.get(index);

        // 竞价价不低于该瀑布层价即直接采用竞价结果
        if (mBestBidding != null && mBestBidding.ecpm >= slot.price) {
            mWaterfallBeatenPrice = Math.max(mWaterfallBeatenPrice, slot.price);
            AdLog.i("竞价价 " + AdLog.price(mBestBidding.ecpm)
                    + " >= 瀑布层 " + AdLog.price(slot.price) + "，直接采用竞价结果");
            succeed(mBestBidding);
            return;
        }

        AdLog.d("请求瀑布层[" + index + "] " + slot);
        // A one-element array lets the timer and the callbacks share a flag, so only the first of
        // them to run advances this layer.
        final boolean[] layerSettled = {false}; // 层级超时 / 层级回调，二者先到者生效

        final Runnable layerTimeout = new Runnable() {
            @Override public void run() {
                if (mFinished || layerSettled[0]) return;
                layerSettled[0] = true;
                AdLog.w("瀑布层超时 " + slot.adnType + " 超过 " + slot.timeoutMs + "ms 未回调，下探");
                startWaterfall(index + 1);
            }
        };

        final Candidate<T> c = createCandidate(slot, new AdnAdListener() {
            @Override public void onLoaded() {
                runOnMain(new Runnable() { @Override public void run() {
                    if (mFinished || layerSettled[0]) return;
                    layerSettled[0] = true;
                    mHandler.removeCallbacks(layerTimeout);
                    Candidate<T> that = findCandidate(slot);
                    if (that == null) { startWaterfall(index + 1); return; } // 未找到候选，下探
                    that.ecpm = that.ad.getEcpm();
                    that.loadedAt = AdExpiry.now();
                    AdLog.i("瀑布填充 " + slot.adnType + " ecpm=" + AdLog.price(that.ecpm));
                    // 竞价候选价更高时采用竞价结果，瀑布价计入被击败价
                    if (mBestBidding != null && mBestBidding.ecpm > that.ecpm) {
                        mWaterfallBeatenPrice = Math.max(mWaterfallBeatenPrice, that.ecpm);
                        succeed(mBestBidding);
                        return;
                    }
                    succeed(that);
                }});
            }
            @Override public void onLoadFailed(final AdError err) {
                runOnMain(new Runnable() { @Override public void run() {
                    if (mFinished || layerSettled[0]) return;
                    layerSettled[0] = true;
                    mHandler.removeCallbacks(layerTimeout);
                    AdLog.w("瀑布层无填充 " + slot.adnType + " " + err + "，下探");
                    startWaterfall(index + 1);
                }});
            }
            @Override public void onShow() {}
            @Override public void onClick() {}
            @Override public void onClose() {}
            @Override public void onReward() {}
            @Override public void onVideoComplete() {}
        });
        // An unavailable adapter or a null ad moves straight to the next layer, and no timer is
        // posted.
        if (c == null) { startWaterfall(index + 1); return; } // 候选创建失败，下探
        int layerTimeoutMs = slot.timeoutMs;
        // A timeout of zero or less posts no layer timer, so only the total timer bounds this
        // layer.
        if (layerTimeoutMs > 0) mHandler.postDelayed(layerTimeout, layerTimeoutMs);
        c.ad.load(mActivity, slot, c.listener);
    }

    // ---------------- 完结、候选生命周期 ----------------

    private void succeed(Candidate<T> winner) {
        if (mFinished) return;
        mFinished = true;
        mHandler.removeCallbacksAndMessages(null);
        // Win and loss notices go out before the other ads are destroyed.
        notifyBidResults(winner);
        destroyLosers(winner);
        AdLog.i("最终胜出: " + winner.slot.adnType + " ecpm=" + AdLog.price(winner.ecpm));
        if (mCallback != null) mCallback.onLoaded(winner);
    }

    private void fail(AdError error) {
        if (mFinished) return;
        mFinished = true;
        mHandler.removeCallbacksAndMessages(null);
        AdLog.w("本次请求失败: " + error);
        // On failure every loaded bid gets a loss with price 0 and reason OTHER, and no winning
        // slot.
        for (Candidate<T> c : mBiddingWon) safeLoss(c, 0, "OTHER", null);
        destroyLosers(null);
        if (mCallback != null) mCallback.onFailed(error);
    }

    /**
     * Destroys every created ad except the winner, including ads that failed or never answered;
     * the winner is handed to the caller.
     */
    private void destroyLosers(Candidate<T> winner) {
        for (Candidate<T> c : mAllCandidates) {
            if (c != winner) {
                try { c.ad.destroy(); } catch (Throwable ignored) {}
            }
        }
    }

    private void notifyBidResults(Candidate<T> winner) {
        // The second price is the larger of the beaten waterfall price and the other bids. For
        // example, winner 800, other bids 500 and 300, and beaten layer 600 give sendWin(600).
        int secondPrice = mWaterfallBeatenPrice;
        for (Candidate<T> c : mBiddingWon) {
            if (c != winner && c.ecpm > secondPrice) secondPrice = c.ecpm;
        }
        for (Candidate<T> c : mBiddingWon) {
            if (c == winner) {
                try { c.ad.sendWin(secondPrice); }
                catch (Throwable t) { AdLog.e("sendWin 异常", t); }
            } else {
                safeLoss(c, winner.ecpm, "LOW_PRICE", winner.slot);
            }
        }
    }

    private void safeLoss(Candidate<T> c, int winPrice, String reason, AdnSlot win) {
        try { c.ad.sendLoss(winPrice, reason, win); }
        catch (Throwable t) { AdLog.e("sendLoss 异常", t); }
    }

    private Candidate<T> findCandidate(AdnSlot slot) {
        for (Candidate<T> c : mAllCandidates) if (c.slot == slot) return c;
        return null;
    }

    // 整体超时兜底：在已返回的竞价候选中选已就绪且 eCPM 最高者
    private Candidate<T> bestReadyCandidate() {
        Candidate<T> best = null;
        for (Candidate<T> c : mBiddingWon) {
            if (c.ad.isReady() && (best == null || c.ecpm > best.ecpm)) best = c;
        }
        return best;
    }

    private Candidate<T> createCandidate(AdnSlot slot, AdnAdListener listener) {
        // A missing or uninitialised adapter yields no candidate, and no request is recorded.
        IAdnAdapter adapter = AdnRegistry.get(slot.adnType);
        if (adapter == null || !adapter.isInited()) {
            AdLog.w("adapter 不可用: " + slot.adnType);
            return null;
        }
        T ad = mCreator.create(adapter);
        if (ad == null) return null;
        // Recorded only when an ad was actually created, just before the candidate is registered
        // for lookup and destruction.
        mSession.onAdnRequest(slot);
        Candidate<T> c = new Candidate<>(slot, ad, new ForwardingListener(listener, mSession, slot, ad));
        mAllCandidates.add(c);
        return c;
    }

    private void runOnMain(Runnable r) {
        // Runs immediately when already on the main thread, so a synchronous ADN callback changes
        // state before load() returns; otherwise the work is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mHandler.post(r);
    }

}
