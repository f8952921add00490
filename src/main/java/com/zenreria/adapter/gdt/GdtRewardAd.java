/*
 * Wraps RewardVideoAD so a rewarded video can be loaded, priced, reported in bidding and shown
 * once. load builds the ad with a listener that maps SDK callbacks onto AdnAdListener, attaches
 * any server-side verification values stored earlier by setServerSideVerification, then calls
 * loadAD. Readiness is marked on onVideoCached, not onADLoad, so isReady turns true only after the
 * video is cached and while the SDK and AdExpiry still count it valid. show refuses an instance
 * the SDK reports as already shown.
 */
package com.zenreria.adapter.gdt;

import android.app.Activity;

import com.zenreria.adapter.AdnAdListener;
import com.zenreria.adapter.IAdnRewardAd;
import com.zenreria.config.AdnSlot;
import com.zenreria.util.AdExpiry;
import com.zenreria.util.AdLog;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.util.AdError;

import java.util.Map;

/**
 * GDT 激励视频包装。
 *
 * <p>show 时校验 {@code hasShown()}，避免重复展示同一实例。
 */
public class GdtRewardAd implements IAdnRewardAd {

  private RewardVideoAD mAd;
  private AdnSlot mSlot;
  private AdnAdListener mListener;
  private boolean mReady;
  private volatile boolean mDestroyed;
  // elapsedRealtime，过期判定用
  private volatile long mLoadedAt;

  // 服务端激励（S2S）验证参数，setServerSideVerification 写入，在 load 内注入 SDK
  private String mUserId;
  /**
   * The verification values are not cleared by destroy and stay in place for any later load on
   * this instance.
   */
  private String mCustomData;

  @Override
  public void destroy() {
    // 标记销毁并释放引用
    mDestroyed = true;
    // Unlike the banner, destroy makes no SDK release call; it only drops references and blocks
    // later load results.
    mAd = null;
    mListener = null;
    mReady = false;
    mLoadedAt = 0L;
  }

  /**
   * Example: a bidding slot priced 500 returns the SDK eCPM if it is positive, else 500; a
   * non-bidding slot returns 500 directly.
   */
  @Override
  public int getEcpm() {
    // 非竞价位使用配置价格；竞价位取 SDK 返回的 eCPM，取不到时回退配置价格
    if (mSlot != null && !mSlot.bidding) return mSlot.price;
    int ecpm = -1;
    try {
      ecpm = mAd == null ? -1 : mAd.getECPM();
    } catch (Throwable e) {
      AdLog.w("优量汇取价失败: " + e.getMessage());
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
      mAd = new RewardVideoAD(activity, slot.slotId, new RewardVideoADListener() {
        // Nothing happens here; readiness waits for the cached video.
        @Override
        public void onADLoad() {
        }

        @Override
        public void onVideoCached() {
          // The load time is stored before the destroyed check so it reflects the cache time.
          mLoadedAt = AdExpiry.now();
          mReady = true;
          if (mDestroyed) return;
          listener.onLoaded();
        }

        @Override
        public void onADShow() {
          listener.onShow();
        }

        @Override
        public void onADExpose() {
        }

        @Override
        public void onReward(Map<String, Object> info) {
          // transId is only logged, and only when present; the reward is forwarded whatever info
          // holds.
          if (info != null && info.get("transId") != null) {
            AdLog.d("[GDT激励] onReward transId=" + info.get("transId"));
          }
          listener.onReward();
        }

        @Override
        public void onADClick() {
          listener.onClick();
        }

        @Override
        public void onVideoComplete() {
          listener.onVideoComplete();
        }

        @Override
        public void onADClose() {
          listener.onClose();
        }

        // Every SDK error, whenever it arrives, is reported as a load failure unless the instance
        // was destroyed.
        @Override
        public void onError(AdError error) {
          if (mDestroyed) return;
          listener.onLoadFailed(new com.zenreria.AdError(error.getErrorCode(), error.getErrorMsg(), "gdt"));
        }
      });
      // 服务端激励（S2S）验证：userId / customData 由业务侧透传
      if (mUserId != null || mCustomData != null) {
        // The builder is made only when at least one value is set, and a null value is left unset.
        ServerSideVerificationOptions.Builder vb = new ServerSideVerificationOptions.Builder();
        if (mUserId != null) vb.setUserId(mUserId);
        if (mCustomData != null) vb.setCustomData(mCustomData);
        mAd.setServerSideVerificationOptions(vb.build());
        // The log shows customData's length rather than its content.
        AdLog.i("[GDT激励] 服务端验证参数已设置 userId=" + mUserId
            + " customData=" + (mCustomData == null ? "null" : mCustomData.length() + "字符"));
      }
      mAd.loadAD();
    } catch (Throwable e) {
      // Exceptions while building the ad, setting verification or starting the load are reported
      // as -1005.
      listener.onLoadFailed(new com.zenreria.AdError(-1005, e.getMessage(), "gdt"));
    }
  }

  /** 竞价结果回传：输了回 loss，赢了回 win；仅竞价位回传。 */
  @Override
  public void sendLoss(int highestCompetitorPrice, String reason, AdnSlot winnerSlot) {
    // No report is sent before load, after destroy, or for a non-bidding slot.
    if (mAd == null || mSlot == null || !mSlot.bidding) return;
    try {
      // The competitor price and ADN id are written only when winnerSlot is non-null.
      Map<String, Object> data = GdtBidding.loss(highestCompetitorPrice, reason, winnerSlot);
      mAd.sendLossNotification(data);
      AdLog.d("[GDT激励] sendLossNotification 自身="
          + AdLog.price(getEcpm()) + " " + GdtBidding.describe(data));
    } catch (Throwable e) {
      AdLog.w("[GDT激励] loss 回传失败: " + e.getMessage());
    }
  }

  @Override
  public void sendWin(int highestCompetitorPrice) {
    if (mAd == null || mSlot == null || !mSlot.bidding) return;
    try {
      // Own price comes from getEcpm; the competitor price is added only when it is above 0.
      Map<String, Object> data = GdtBidding.win(getEcpm(), highestCompetitorPrice);
      mAd.sendWinNotification(data);
      AdLog.d("[GDT激励] sendWinNotification " + GdtBidding.describe(data));
    } catch (Throwable e) {
      AdLog.w("[GDT激励] win 回传失败: " + e.getMessage());
    }
  }

  /** 配置服务端激励（S2S）验证参数；load 前调用有效。 */
  @Override
  public void setServerSideVerification(String userId, String customData) {
    // Values are read only in load, so calling this after load does not affect the ad already
    // requested.
    mUserId = userId;
    mCustomData = customData;
  }

  @Override
  public void show(Activity activity) {
    if (mAd == null) return;
    // An ad the SDK already reports as shown is skipped with a warning instead of being shown
    // again.
    if (mAd.hasShown()) {
      AdLog.w("优量汇广告已展示过");
      return;
    }
    mAd.showAD(activity);
  }
}
