/*
 * Loads and shows a splash ad through GroMore, which runs the bidding itself, so win and loss
 * notices are only logged and the price comes from eCPM info. The request is sized to the screen
 * and bounded by the slot timeout. Load success only binds the ad, while render success records
 * the best bid, stamps the load time and marks it ready. The bound ad's callbacks forward show,
 * click and close to the stored listener. destroy sets a flag that late load callbacks check.
 */
package com.zenreria.adapter.csj;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.zenreria.AdError;
import com.zenreria.adapter.AdnAdListener;
import com.zenreria.adapter.IAdnSplashAd;
import com.zenreria.config.AdnSlot;
import com.zenreria.util.AdExpiry;
import com.zenreria.util.AdLog;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationSplashManager;

/** 穿山甲开屏适配：经 GroMore 加载，竞价由 GroMore 内部完成 */
public class CsjSplashAd implements IAdnSplashAd
{
	private CSJSplashAd mAd;
	private AdnSlot mSlot;
	private AdnAdListener mListener;
	private boolean mReady;
	private volatile boolean mDestroyed;
	private volatile long mLoadedAt;
	private volatile int mEcpm = CsjMediation.NO_PRICE;
	private volatile String mAdnSourceName;

	@Override
	public boolean isReady()
	{
		// Unlike the rewarded adapter, this does not consult an ADN-side expiration timestamp;
		// only the slot-level expiry is checked.
		return mReady && (mAd != null) && !AdExpiry.isExpired(mSlot, mLoadedAt);
	}
	
	@Override
	public int getEcpm()
	{
		// Example: a parsed price of 1500 wins. Otherwise, a slot price of 800 is returned, or 0
		// when there is no slot.
		return (mEcpm != CsjMediation.NO_PRICE) ? mEcpm : ((mSlot != null) ? mSlot.price : 0);
	}

	@Override
	public String getAdnSourceName()
	{
		return mAdnSourceName;
	}

	/** 经 GroMore 加载开屏 */
	@Override
	public void load(final Activity activity, final AdnSlot slot, final AdnAdListener listener)
	{
		mSlot = slot;
		mListener = listener;
		try
		{
			// Requests an image at the full screen size in pixels, for example 1080 by 2400 on
			// such a display.
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(slot.slotId)
				.setImageAcceptedSize(dm.widthPixels, dm.heightPixels)
				.setMediationAdSlot(new MediationAdSlot.Builder()
					.setSplashShakeButton(false) // 关闭开屏摇一摇按钮
					.setBidNotify(true)
					.setExtraObject("show_adn_load_error_detail", AdLog.isDebug())// debug 下请求 ADN 加载错误详情
					.build())
				.build();
			TTAdManager manager = TTAdSdk.getAdManager();
			TTAdNative adNative = manager.createAdNative(activity);
			// The slot's timeoutMs is passed as the SDK load timeout after the listener.
			adNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener()
			{
				@Override
				public void onSplashLoadSuccess(CSJSplashAd ad)
				{
					// Binding here does not mark readiness; that waits for onSplashRenderSuccess,
					// which binds again so the rendered instance is the one kept.
					bindSplashAd(ad);
				}

				@Override
				public void onSplashLoadFail(CSJAdError error)
				{
					if (isDestroyed())
					{
						return;
					}
					// Uses the listener parameter, so the destroyed check above is what keeps it
					// silent after destroy.
					listener.onLoadFailed(new AdError(error.getCode(),error.getMsg(), "csj"));
				}

				@Override
				public void onSplashRenderSuccess(CSJSplashAd ad)
				{
					bindSplashAd(ad);
					if (isDestroyed())
					{
						return;
					}
					// Records the best bid at render time; onSplashAdShow later replaces it with
					// the price of the shown ad.
					applyEcpm(CsjMediation.best(mediationManager()));
					mLoadedAt = AdExpiry.now();
					mReady= true;
					listener.onLoaded();
				}

				@Override
				public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error)
				{
					if (isDestroyed())
					{
						return;
					}
					// Render failures also go through onLoadFailed, with a prefixed message, so
					// callers see them as load failures.
					listener.onLoadFailed(new AdError(error.getCode(),"渲染失败: " + error.getMsg(), "csj"));
				}
			}, slot.timeoutMs);
		}
		catch (Throwable err)
		{
			listener.onLoadFailed(new AdError(-1005,err.getMessage(), "csj"));
		}
	}

	/** 绑定开屏实例并注册交互回调；已销毁时丢弃迟到的 ad */
	private void bindSplashAd(CSJSplashAd ad)
	{
		if (isDestroyed())
		{
			AdLog.d("[CSJ开屏] 已销毁，丢弃迟到的广告对象");
			return;
		}

		mAd=ad;

		// These callbacks use mListener, which destroy nulls, so each one checks it for null.
		mAd.setSplashAdListener(new CSJSplashAd.SplashAdListener()
		{
			@Override
			public void onSplashAdShow(CSJSplashAd ignored)
			{
				applyEcpm(CsjMediation.shown(mediationManager()));
				if (mListener != null)
				{
					mListener.onShow();
				}
			}

			@Override
			public void onSplashAdClick(CSJSplashAd ignored)
			{
				if (mListener != null)
				{
					mListener.onClick();
				}
			}

			@Override
			public void onSplashAdClose(CSJSplashAd ignored, int closeType)
			{
				AdLog.d("穿山甲开屏关闭 closeType=" + closeType);
				// There is no once-only guard here, unlike the rewarded adapter, so every close
				// callback from the SDK reaches the listener.
				if(mListener!=null)
					mListener.onClose();
			}
		});
	}

	/** 展示开屏到指定容器 */
	@Override
	public void show(ViewGroup container)
	{
		if ((mAd != null) && (container != null))
		{
			// Clears the container first so the splash view is its only child.
			container.removeAllViews();
			mAd.showSplashView(container);
		}
	}

	/** GroMore 内部竞价：忽略 win 回传，只打日志 */
	@Override
	public void sendWin(int secondPrice)
	{
		AdLog.d("[CSJ开屏] GroMore 内部竞价，忽略 win 回传 secondPrice=" + AdLog.price(secondPrice));
	}

	/** GroMore 内部竞价：忽略 loss 回传，只打日志 */
	@Override
	public void sendLoss(int winPrice, String lossType, AdnSlot winner)
	{
		AdLog.d("[CSJ开屏] GroMore 内部竞价，忽略 loss 回传 winPrice=" + AdLog.price(winPrice));
	}

	/** 释放资源 */
	@Override
	public void destroy()
	{
		mDestroyed = true;
		// mSlot is kept, so getEcpm after destroy returns the slot price.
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

	/** 记录 GroMore 出价与来源 ADN 名称 */
	private void applyEcpm(MediationAdEcpmInfo ecpmInfo)
	{
		if (ecpmInfo == null)
		{
			return;
		}
		// A parse failure or a null SDK name leaves the earlier value in place.
		int fen = CsjMediation.toFen(ecpmInfo.getEcpm());
		if (fen != CsjMediation.NO_PRICE)
		{
			mEcpm = fen;
		}
		if(ecpmInfo.getSdkName()!=null)
		{
			mAdnSourceName=ecpmInfo.getSdkName();
		}
		CsjMediation.log("[CSJ开屏]", ecpmInfo);
	}

	/** 取本 ad 的 MediationSplashManager；无 ad 时返回 null */
	private MediationSplashManager mediationManager()
	{
		return (mAd == null) ? null : mAd.getMediationManager();
	}
}
