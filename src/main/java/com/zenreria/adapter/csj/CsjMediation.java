/*
 * Reads GroMore eCPM info from a mediation manager and turns its ecpm string into an int price for
 * the adapters in this package. best and shown differ only in which manager call they make. Both,
 * like toFen, catch any Throwable and fall back to null or NO_PRICE, so a failing SDK call never
 * throws into an ad callback.
 */
package com.zenreria.adapter.csj;

import com.zenreria.util.AdLog;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

/**
 * 穿山甲 GroMore eCPM 公共工具：取竞价/展示 eCPM 信息、打印日志、把 ecpm 字符串转换为整数价格。
 */
final class CsjMediation
{
	/** 不报价常量：未取到有效出价 */
	static final int NO_PRICE = -1;

	private CsjMediation()
	{
	}

	/** 取 GroMore 内部竞价最优方 eCPM 信息；manager 为空或出错时返回 null */
	public static MediationAdEcpmInfo best(MediationBaseManager manager)
	{
		if (manager == null)
		{
			return null;
		}
		try
		{
			return manager.getBestEcpm();
		}
		catch (Throwable err)
		{
			AdLog.w("GroMore 取 eCPM 信息失败: " + err.getMessage());
			return null;
		}
	}

	/**
	 * 记录 eCPM 信息（仅 debug）：出价、来源 SDK（adn）、代码位、竞价类型、分组、渠道
	 */
	public static void log(String tag, MediationAdEcpmInfo info)
	{
		// Returning before the concatenation keeps the getter calls and string building off the
		// non-debug path.
		if (info == null || !AdLog.isDebug())
		{
			return;
		}
		AdLog.d(tag + " GroMore 出价 adn=" + info.getSdkName() +
			" ecpm原始值=" + AdLog.price(info.getEcpm()) +
			" 代码位=" + AdLog.slotId(info.getSlotId()) +
			" 竞价类型=" + info.getReqBiddingType() +
			" 分组=" + info.getSegmentId() +
			" channel=" + info.getChannel() +
			" subChannel=" + info.getSubChannel());
	}

	/** 取实际展示广告的 eCPM 信息；manager 为空或出错时返回 null */
	public static MediationAdEcpmInfo shown(MediationBaseManager manager)
	{
		if (manager == null)
		{
			return null;
		}
		try
		{
			return manager.getShowEcpm();
		}
		catch (Throwable err)
		{
			AdLog.w("GroMore 取展示 eCPM 信息失败: " + err.getMessage());
			return null;
		}
	}

	/** ecpm 字符串四舍五入为整数价格（分）；null/空/负数/非法 → NO_PRICE */
	public static int toFen(String ecpm)
	{
		if (ecpm == null || ecpm.isEmpty())
		{
			return NO_PRICE;
		}
		try
		{
			// Example: " 12.5 " parses to 12.5 and rounds to 13, and "12.4" gives 12. "-3" gives
			// NO_PRICE, and "abc" throws NumberFormatException, which the catch below turns into
			// NO_PRICE.
			double value = Double.parseDouble(ecpm.trim());
			if (value < 0)
			{
				return NO_PRICE;
			}
			return (int) Math.round(value);
		}
		catch (Throwable err)
		{
			AdLog.w("GroMore eCPM 无法解析: " + AdLog.price(ecpm));
			return NO_PRICE;
		}
	}
}
