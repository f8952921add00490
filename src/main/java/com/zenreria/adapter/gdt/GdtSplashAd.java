/*
 * Wraps SplashAD in fetch-only mode so that loading and showing are separate steps. load creates
 * the ad with the slot's timeoutMs and a listener that forwards events, then calls fetchAdOnly.
 * onADLoaded records the local load time and the SDK's expire timestamp; isReady checks both,
 * together with isValid. show calls showAd at once when the container is attached and has a
 * nonzero size; otherwise it adds a layout listener that removes itself and posts showAd once the
 * size becomes positive. destroy drops references, and both the load callbacks and a pending
 * posted showAd check the destroyed flag.
 */
package com.zenreria.adapter.gdt;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zenreria.adapter.AdnAdListener;
import com.zenreria.adapter.IAdnSplashAd;
import com.zenreria.config.AdnSlot;
import com.zenreria.util.AdExpiry;
import com.zenreria.util.AdLog;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.Map;

/**
 * GDT 开屏广告包装。构造 {@code SplashAD} 时以 slot 的 {@code timeoutMs} 作为拉取超时，
 * 通过 {@code fetchAdOnly()} 只加载不展示。
 */
public class GdtSplashAd implements IAdnSplashAd {

  private SplashAD mAd;
  private AdnSlot mSlot;
  private AdnAdListener mListener;
  private boolean mReady;
  /**
   * Checked by the load callbacks and by the posted showAd task, so a destroy after show still
   * cancels a showAd waiting on layout.
   */
  private volatile boolean mDestroyed;
  // elapsedRealtime，过期判定用
  private volatile long mLoadedAt;
  // 广告方返回的过期时间戳
  private volatile long mAdnExpireAt;

  @Override
  public void destroy() {
    // 标记销毁并释放引用
    mDestroyed = true;
    mAd = null;
    mListener = null;
    mReady = false;
    mLoadedAt = 0L;
    // Reset with the load time so a destroyed instance keeps no expiry state.
    mAdnExpireAt = 0L;
  }

  /**
   * Example: a bidding slot priced 200 whose SDK eCPM is 350 returns 350; if the SDK call throws,
   * the warning is logged and 200 is returned.
   */
  @Override
  public int getEcpm() {
    // 非竞价位使用配置价格；竞价位取 SDK 返回的 eCPM，取不到时回退配置价格
    if (mSlot != null && !mSlot.bidding) return mSlot.price;
    int ecpm = -1;
    try {
      ecpm = mAd == null ? -1 : mAd.getECPM();
    } catch (Throwable e) {
      AdLog.w("优量汇开屏取价失败: " + e.getMessage());
    }
    if (ecpm > 0) {
      return ecpm;
    }
    return mSlot == null ? 0 : mSlot.price;
  }

  /**
   * All five conditions must hold; either the local limit or the SDK timestamp alone can make the
   * ad not ready.
   */
  @Override
  public boolean isReady() {
    // 双重过期判定：本地时效（AdExpiry）+ 广告方 expireTimestamp
    return mReady && mAd != null && mAd.isValid()
        && !AdExpiry.isExpired(mSlot, mLoadedAt) && !AdExpiry.isAdnExpired(mAdnExpireAt);
  }

  @Override
  public void load(final Activity activity, AdnSlot slot, final AdnAdListener listener) {
    mSlot = slot;
    mListener = listener;
    try {
      // timeoutMs from the slot is passed as the fetch timeout in the last constructor argument.
      mAd = new SplashAD(activity, slot.slotId, new SplashADListener() {
        @Override
        public void onADDismissed() {
          listener.onClose();
        }

        @Override
        public void onNoAD(AdError error) {
          if (mDestroyed) return;
          listener.onLoadFailed(new com.zenreria.AdError(error.getErrorCode(), error.getErrorMsg(), "gdt"));
        }

        @Override
        public void onADPresent() {
          listener.onShow();
        }

        @Override
        public void onADClicked() {
          listener.onClick();
        }

        @Override
        public void onADTick(long millisUntilFinished) {
        }

        @Override
        public void onADLoaded(long expireTimestamp) {
          // 记录本地加载时间与广告方过期时间戳
          mLoadedAt = AdExpiry.now();
          mAdnExpireAt = expireTimestamp;
          // Both clocks are logged next to the SDK timestamp so its time base can be compared.
          AdLog.d("[GDT开屏] onADLoaded expireTimestamp=" + expireTimestamp
              + " elapsedRealtime=" + AdExpiry.now()
              + " currentTimeMillis=" + System.currentTimeMillis());
          mReady = true;
          // Time, expiry and ready flag are stored before this check; only the listener call is
          // suppressed after destroy.
          if (mDestroyed) return;
          listener.onLoaded();
        }

        @Override
        public void onADExposure() {
        }
      }, slot.timeoutMs);
      // fetchAdOnly 模式：只拉取不展示，等上层决定 show
      mAd.fetchAdOnly();
    } catch (Throwable e) {
      // Exceptions while building the ad or starting the fetch are reported as -1005.
      listener.onLoadFailed(new com.zenreria.AdError(-1005, e.getMessage(), "gdt"));
    }
  }

  /**
   * 竞价结果回传：输了回 {@code loss}，赢了回 {@code win}；仅竞价位回传。
   */
  @Override
  public void sendLoss(int highestCompetitorPrice, String reason, AdnSlot winnerSlot) {
    // No report is sent before load, after destroy, or for a non-bidding slot.
    if (mAd == null || mSlot == null || !mSlot.bidding) return;
    try {
      Map<String, Object> data = GdtBidding.loss(highestCompetitorPrice, reason, winnerSlot);
      mAd.sendLossNotification(data);
      AdLog.d("[GDT开屏] sendLossNotification 自身="
          + AdLog.price(getEcpm()) + " " + GdtBidding.describe(data));
    } catch (Throwable e) {
      AdLog.w("[GDT开屏] loss 回传失败: " + e.getMessage());
    }
  }

  @Override
  public void sendWin(int highestCompetitorPrice) {
    if (mAd == null || mSlot == null || !mSlot.bidding) return;
    try {
      // Own price comes from getEcpm; the competitor price is written only when above 0.
      Map<String, Object> data = GdtBidding.win(getEcpm(), highestCompetitorPrice);
      mAd.sendWinNotification(data);
      AdLog.d("[GDT开屏] sendWinNotification " + GdtBidding.describe(data));
    } catch (Throwable e) {
      AdLog.w("[GDT开屏] win 回传失败: " + e.getMessage());
    }
  }

  @Override
  public void show(ViewGroup container) {
    if (mAd == null || container == null) return;
    container.removeAllViews();
    // 容器已布局则立即 showAd，否则等布局完成后再 showAd
    if (container.isAttachedToWindow() && container.getWidth() > 0 && container.getHeight() > 0) {
      // Calling showAd right away needs the container attached and measured; otherwise the layout
      // listener handles it.
      mAd.showAd(container);
      return;
    }
    AdLog.d("[GDT开屏] 容器尚未布局，等布局完成后再 showAd");
    container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Example: left 0, right 0 gives w 0, so the listener returns and waits for a later layout
        // with real size.
        int w = right - left;
        int h = bottom - top;
        if (w <= 0 || h <= 0) return;
        // Removed before posting so showAd is scheduled only once even if layout changes again.
        v.removeOnLayoutChangeListener(this);
        // Posting runs showAd after the current layout pass completes.
        v.post(new Runnable() {
          @Override
          public void run() {
            // mAd is read when the task runs, so a destroy between layout and run sets it to null
            // and the show is skipped.
            SplashAD ad = mAd;
            if (mDestroyed || ad == null) return;
            AdLog.d("[GDT开屏] 容器布局完成，showAd w=" + container.getWidth()
                + " h=" + container.getHeight());
            ad.showAd(container);
          }
        });
      }
    });
    // A layout pass is requested so the listener gets a chance to fire.
    container.requestLayout();
  }
}
