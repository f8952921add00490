/*
 * Loads and plays a rewarded video through GroMore, which runs the bidding itself, so win and loss
 * notices are only logged and the price is read back from eCPM info. load builds the slot, and the
 * SDK listener then binds the ad. Only the cached callback records the best bid, stamps the load
 * time and marks the ad ready. bindAd hooks the playback callbacks, which forward show,
 * completion, reward, click and close to the stored listener and refresh the price from the shown
 * ad. destroy sets a flag that late load callbacks check before touching state.
 */
package com.zenreria.adapter.csj;

import android.app.Activity;
import android.os.Bundle;

import com.zenreria.AdError;
import com.zenreria.adapter.AdnAdListener;
import com.zenreria.adapter.IAdnRewardAd;
import com.zenreria.config.AdnSlot;
import com.zenreria.util.AdExpiry;
import com.zenreria.util.AdLog;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationRewardManager;

/**
 * 穿山甲激励视频适配：经 GroMore（AdSlot + MediationAdSlot）加载，竞价由 GroMore 内部完成，
 * 价格取自 eCPM 信息。
 */
public class CsjRewardAd implements IAdnRewardAd
{
	/**
	 * Replaced on each bindAd call, so whichever load callback arrives last owns playback; destroy
	 * clears it.
	 */
	private TTRewardVideoAd mAd;
	private AdnSlot mSlot;
	private AdnAdListener mListener;
	private boolean mReady;
	/**
	 * Never cleared, not even by destroy, so onClose reaches the caller at most once per instance.
	 */
	private boolean mClosed;
	private volatile boolean mDestroyed;
	private volatile long mLoadedAt;
	/**
	 * Stays NO_PRICE until applyEcpm parses a usable price; a later unparsable value keeps the
	 * previous price.
	 */
	private volatile int mEcpm = CsjMediation.NO_PRICE;
	private volatile String mAdnSourceName;

	/** 服务端验证参数：load 时 userId 设到 AdSlot，customData 作为 gromoreExtra 注入 MediationAdSlot */
	private String mUserId;
	private String mCustomData;

	@Override
	public boolean isReady()
	{
		// All four must hold: readiness set in onRewardVideoCached, a bound ad, the slot-level
		// expiry, and the ADN's own expiration timestamp (passed as 0 when there is no ad or the
		// lookup throws).
		return mReady && (mAd != null) && !AdExpiry.isExpired(mSlot, mLoadedAt) && !AdExpiry.isAdnExpired(adnExpireAt());
	}

	@Override
	public int getEcpm()
	{
		// Example: a parsed GroMore price of 1500 returns 1500. With no price yet and a slot price
		// of 800, it returns 800. With neither a price nor a slot, it returns 0.
		return (mEcpm != CsjMediation.NO_PRICE) ? mEcpm : ((mSlot != null) ? mSlot.price : 0);
	}

	@Override
	public String getAdnSourceName()
	{
		return mAdnSourceName;
	}

	/** 经 GroMore 加载穿山甲激励视频 */
	@Override
	public void load(final Activity activity, final AdnSlot slot, final AdnAdListener listener)
	{
		mSlot = slot;
		mListener = listener;
		// The catch covers only errors thrown synchronously while building the slot or starting
		// the request; later SDK failures arrive through onError.
		try
		{
			// debug 下请求 ADN 加载错误详情
			MediationAdSlot.Builder medAdSlotBuilder = new MediationAdSlot.Builder()
				.setBidNotify(true)
				.setMuted(false)
				.setExtraObject("show_adn_load_error_detail", AdLog.isDebug());
			// 竖屏
			AdSlot.Builder adSlotBuilder = new AdSlot.Builder()
				.setCodeId(slot.slotId)
				.setOrientation(1);

			// 服务端验证：userId 设到 AdSlot，customData 注入 MediationAdSlot 的 gromoreExtra
			if (mUserId != null)
			{
				// The verification fields are read only here, so setServerSideVerification must
				// run before load for its values to reach this request.
				adSlotBuilder.setUserID(mUserId);
			}
			if (mCustomData != null)
			{
				medAdSlotBuilder.setExtraObject("gromoreExtra", mCustomData);
			}
			if ((mUserId != null) || (mCustomData != null))
			{
				// Only the length of customData is logged, not its content.
				AdLog.i("[CSJ激励] 服务端验证参数已设置 userId=" + mUserId + " customData=" +
					((mCustomData == null) ? "null" : "" + (mCustomData.length()) + "字符"));
			}
			AdSlot adSlot = adSlotBuilder.setMediationAdSlot(medAdSlotBuilder.build()).build();

			TTAdManager manager = TTAdSdk.getAdManager();
			TTAdNative adNative = manager.createAdNative(activity);
			adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener()
			{
				// 两个回调都绑定 ad，以最后到达的为准
				@Override
				public void onRewardVideoAdLoad(TTRewardVideoAd ad)
				{
					// This callback only binds the ad; readiness and onLoaded wait for the cached
					// callback.
					AdLog.d("[CSJ激励] onRewardVideoAdLoad ad=@" + hash(ad));
					bindAd(ad);
				}

				@Override
				public void onRewardVideoCached()
				{
				}

				@Override
				public void onRewardVideoCached(TTRewardVideoAd ad)
				{
					AdLog.d("[CSJ激励] onRewardVideoCached ad=@" + hash(ad));
					bindAd(ad);
					// bindAd already skips a destroyed instance, but this check is still needed so
					// a late cache callback neither sets readiness nor calls the load listener.
					if (isDestroyed())
					{
						return;
					}
					// Records the best bid at load time; onAdShow later overwrites it with the
					// price of the ad actually shown.
					applyEcpm(CsjMediation.best(mediationManager()));
					mLoadedAt = AdExpiry.now();
					AdLog.d("[CSJ激励] getExpirationTimestamp=" + adnExpireAt() +" currentTimeMillis=" + System.currentTimeMillis());
					mReady = true;
					// Uses the listener parameter rather than mListener, so the isDestroyed check
					// above is what keeps it silent after destroy.
					listener.onLoaded();
				}

				@Override
				public void onError(int code, String message)
				{
					if (isDestroyed())
					{
						return;
					}
					listener.onLoadFailed(new AdError(code, message, "csj"));
				}
			});
		}
		catch (Throwable err)
		{
			// Reports a synchronous setup failure with code -1005 and the exception message.
			listener.onLoadFailed(new AdError(-1005, err.getMessage(), "csj"));
		}
	}

	/** GroMore 内部竞价：忽略 win 回传，只打日志 */
	@Override
	public void sendWin(int secondPrice)
	{
		AdLog.d("[CSJ激励] GroMore 内部竞价，忽略 win 回传 secondPrice=" + AdLog.price(secondPrice));
	}

	/** GroMore 内部竞价：忽略 loss 回传，只打日志 */
	@Override
	public void sendLoss(int winPrice, String lossType, AdnSlot winner)
	{
		AdLog.d("[CSJ激励] GroMore 内部竞价，忽略 loss 回传 winPrice=" + AdLog.price(winPrice));
	}

	/** 展示激励视频 */
	@Override
	public void show(final Activity activity)
	{
		// Plays whatever ad is bound without consulting isReady, so expiry is left to the caller;
		// with no ad bound it does nothing.
		if (mAd != null)
		{
			mAd.showRewardVideoAd(activity);		
		}
	}

	/**
	 * 保存服务端验证参数：load 时 userId 设到 AdSlot、customData 作为 gromoreExtra 注入 MediationAdSlot。
	 */
	@Override
	public void setServerSideVerification(String userId, String customData)
	{
		mUserId = userId;
		mCustomData = customData;
	}

	/** 释放资源 */
	@Override
	public void destroy()
	{
		mDestroyed = true;
		// mSlot is kept, so getEcpm after destroy falls back to the slot price.
		mAd = null;
		mListener = null;
		mReady = false;
		mLoadedAt=0;
		mEcpm = CsjMediation.NO_PRICE;
		mAdnSourceName=null;
	}

	/** 是否已销毁：异步回调据此丢弃迟到的结果 */
	private boolean isDestroyed()
	{
		return mDestroyed;
	}

	/** ADN 侧过期时间戳；无 ad 或出错时返回 0 */
	private long adnExpireAt()
	{
		if (mAd == null)
		{
			return 0;
		}
		try
		{
			return mAd.getExpirationTimestamp();
		}
		catch (Throwable err)
		{
			return 0;
		}
	}

	/** 绑定播放实例并注册交互回调；已销毁时丢弃迟到的 ad */
	private void bindAd(TTRewardVideoAd ad)
	{
		if (mDestroyed)
		{
			AdLog.d("[CSJ激励] 已销毁，丢弃迟到的广告对象");
			return;
		}
		mAd = ad;
		// These callbacks use mListener, which destroy nulls, so each checks it for null instead
		// of checking the destroyed flag.
		ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener()
		{
			@Override
			public void onAdShow()
			{
				AdLog.d("[CSJ激励] onAdShow");
				applyEcpm(CsjMediation.shown(mediationManager()));
				if (mListener != null)
				{
					mListener.onShow();
				}
			}

			@Override
			public void onVideoComplete()
			{
				AdLog.d("[CSJ激励] onVideoComplete");
				if (mListener != null)
				{
					mListener.onVideoComplete();
				}
			}

			@Override
			public void onVideoError()
			{
				AdLog.w("[CSJ激励] onVideoError 播放错误");
			}

			@Override
			public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg)
			{
				// 旧版回调，发奖由 onRewardArrived 处理
				AdLog.d("[CSJ激励] onRewardVerify（旧版回调，已由 onRewardArrived 取代）");
			}

			@Override
			public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo)
			{
				AdLog.d("[CSJ激励] onRewardArrived valid=" + isRewardValid + " type=" + rewardType +
					((extraInfo == null) || !extraInfo.getBoolean("isGroMoreServerSideVerify") ? "" :
						(" serverVerify transId=" + extraInfo.getString("transId") +
							" errorCode=" + extraInfo.getInt("errorCode"))));
				// onReward fires only for a valid reward; an invalid one is just logged.
				if (isRewardValid && (mListener != null))
				{
					mListener.onReward();
				}
			}

			@Override
			public void onSkippedVideo()
			{
				AdLog.d("[CSJ激励] onSkippedVideo");
			}

			@Override
			public void onAdClose()
			{
				AdLog.d("[CSJ激励] onAdClose");
				notifyClose();
			}

			@Override
			public void onAdVideoBarClick()
			{
				AdLog.d("[CSJ激励] onAdVideoBarClick");
				if (mListener != null)
				{
					mListener.onClick();
				}
			}
		});
	}

	/** 取本 ad 的 MediationRewardManager；无 ad 时返回 null */
	private MediationRewardManager mediationManager()
	{
		return (mAd == null) ? null : mAd.getMediationManager();
	}

	/** 记录 GroMore 出价与来源 ADN 名称 */
	private void applyEcpm(MediationAdEcpmInfo ecpmInfo)
	{
		if (ecpmInfo == null)
		{
			return;
		}
		// A parse failure leaves the previous mEcpm in place, and a null SDK name leaves the
		// previous source name.
		int fen = CsjMediation.toFen(ecpmInfo.getEcpm());
		if (fen != CsjMediation.NO_PRICE)
		{
			mEcpm = fen;
		}
		if(ecpmInfo.getSdkName()!=null)
		{
			mAdnSourceName=ecpmInfo.getSdkName();
		}
		CsjMediation.log("[CSJ激励]", ecpmInfo);
	}

	private static String hash(Object obj)
	{
		return (obj == null) ? "null" : Integer.toHexString(System.identityHashCode(obj));
	}

	/** 关闭回调只通知调用方一次 */
	private void notifyClose()
	{
		if (mClosed)
		{
			return;
		}
		mClosed = true;
		// Reads mListener once into a local, so a destroy between the null check and the call
		// cannot null it in between.
		AdnAdListener ln = mListener;
		if (ln != null)
		{
			ln.onClose();
		}
	}
}
