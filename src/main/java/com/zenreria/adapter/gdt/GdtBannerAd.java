/*
 * Wraps one UnifiedBannerView per instance so the mediation layer can load, price, report bids,
 * show and destroy a banner. load stores the slot and listener, builds the view with a listener
 * that forwards SDK events, sets refresh and starts loading. onADReceive records the ready flag
 * and load time that isReady later combines with the SDK's own isValid and the AdExpiry time
 * limit. getEcpm supplies the price for sendWin and the loss log, and both bid reports build their
 * parameter maps through GdtBidding.
 */
package com.zenreria.adapter.gdt;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zenreria.adapter.AdnAdListener;
import com.zenreria.adapter.IAdnBannerAd;
import com.zenreria.config.AdnSlot;
import com.zenreria.util.AdExpiry;
import com.zenreria.util.AdLog;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import java.util.Map;

/**
 * GDT 横幅广告包装，使用 {@code UnifiedBannerView}，加载前调用 {@code setRefresh(0)}。
 */
public class GdtBannerAd implements IAdnBannerAd {

  private UnifiedBannerView mAd;
  private AdnSlot mSlot;
  private AdnAdListener mListener;
  /**
   * Set to true only in onADReceive and cleared only by destroy.
   */
  private boolean mReady;
  // 销毁后不再转发加载回调
  private volatile boolean mDestroyed;
  // elapsedRealtime，过期判定用
  private volatile long mLoadedAt;

  @Override
  public void destroy() {
    // 标记销毁，从父容器移除并释放广告实例与引用
    mDestroyed = true;
    // The view is detached from its parent before being destroyed so no layout keeps holding it.
    if (mAd != null) {
      if (mAd.getParent() instanceof ViewGroup) {
        ((ViewGroup) mAd.getParent()).removeView(mAd);
      }
      // An exception from the SDK's destroy is swallowed so the references below are still
      // cleared.
      try {
        mAd.destroy();
      } catch (Throwable ignore) {
      }
    }
    mAd = null;
    mListener = null;
    mReady = false;
    mLoadedAt = 0L;
  }

  /**
   * Example: a bidding slot with price 300 whose SDK eCPM reads 0 returns 300; a non-bidding slot
   * returns its price without asking the SDK; with no slot and no eCPM the result is 0.
   */
  @Override
  public int getEcpm() {
    // 非竞价位使用配置价格；竞价位取 SDK 返回的 eCPM，取不到时回退配置价格
    if (mSlot != null && !mSlot.bidding) return mSlot.price;
    int ecpm = -1;
    try {
      ecpm = mAd == null ? -1 : mAd.getECPM();
    } catch (Throwable e) {
      AdLog.w("优量汇 Banner 取价失败: " + e.getMessage());
    }
    if (ecpm > 0) {
      return ecpm;
    }
    return mSlot == null ? 0 : mSlot.price;
  }

  @Override
  public boolean isReady() {
    // 有效性：SDK 缓存有效 (isValid) 且本地时效内 (AdExpiry)
    return mReady && mAd != null && mAd.isValid() && !AdExpiry.isExpired(mSlot, mLoadedAt);
  }

  @Override
  public void load(final Activity activity, AdnSlot slot, final AdnAdListener listener) {
    mSlot = slot;
    mListener = listener;
    try {
      mAd = new UnifiedBannerView(activity, slot.slotId, new UnifiedBannerADListener() {
        @Override
        public void onADReceive() {
          // The time and ready flag are stored even after destroy; only the listener call is
          // suppressed.
          mLoadedAt = AdExpiry.now();
          mReady = true;
          if (mDestroyed) return;
          listener.onLoaded();
        }

        @Override
        public void onNoAD(AdError error) {
          if (mDestroyed) return;
          listener.onLoadFailed(new com.zenreria.AdError(error.getErrorCode(), error.getErrorMsg(), "gdt"));
        }

        // Exposure, close and click are forwarded without the destroyed check, through the
        // listener captured by load.
        @Override
        public void onADExposure() {
          listener.onShow();
        }

        @Override
        public void onADClosed() {
          listener.onClose();
        }

        @Override
        public void onADLeftApplication() {
        }

        @Override
        public void onADClicked() {
          listener.onClick();
        }
      });
      mAd.setRefresh(0);
      mAd.loadAD();
    } catch (Throwable e) {
      // Failures while building the view or starting the load use code -1005.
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
      AdLog.d("[GDT Banner] sendLossNotification 自身="
          + AdLog.price(getEcpm()) + " " + GdtBidding.describe(data));
    } catch (Throwable e) {
      AdLog.w("[GDT Banner] loss 回传失败: " + e.getMessage());
    }
  }

  @Override
  public void sendWin(int highestCompetitorPrice) {
    if (mAd == null || mSlot == null || !mSlot.bidding) return;
    try {
      Map<String, Object> data = GdtBidding.win(getEcpm(), highestCompetitorPrice);
      mAd.sendWinNotification(data);
      AdLog.d("[GDT Banner] sendWinNotification " + GdtBidding.describe(data));
    } catch (Throwable e) {
      AdLog.w("[GDT Banner] win 回传失败: " + e.getMessage());
    }
  }

  @Override
  public void show(ViewGroup container) {
    // The container is cleared and the view is detached from any earlier parent, because a View
    // can have only one parent and addView would otherwise throw.
    if (mAd == null || container == null) return;
    container.removeAllViews();
    if (mAd.getParent() instanceof ViewGroup) {
      ((ViewGroup) mAd.getParent()).removeView(mAd);
    }
    container.addView(mAd);
  }
}
