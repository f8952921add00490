package com.zenreria.adapter.gdt;

import com.zenreria.config.AdnSlot;
import com.zenreria.util.AdLog;

import java.util.HashMap;
import java.util.Map;

final class GdtBidding {

  private GdtBidding() {}

  /** 胜方 ADN 标识：非优量汇为 2；优量汇竞价位为 4，否则为 1。 */
  private static String adnId(AdnSlot winnerSlot) {
    // winnerSlot must be non-null here; loss() only calls this after checking.
    if (!"gdt".equals(winnerSlot.adnType)) return "2";
    return winnerSlot.bidding ? "4" : "1";
  }

  /**
   * 竞价失败回传参数。
   *
   * @param winPrice      胜方出价
   * @param reason        失败原因，{@code LOW_PRICE} 记为 1，其余记为 10001
   * @param winnerSlot    胜方 slot；为 null 时不回传胜方价格与 ADN 标识
   */
  public static Map<String, Object> loss(int winPrice, String reason, AdnSlot winnerSlot) {
    Map<String, Object> map = new HashMap<String, Object>();
    // Any reason other than exactly "LOW_PRICE", including null, maps to 10001.
    map.put("lossReason", "LOW_PRICE".equals(reason) ? 1 : 10001);
    if (winnerSlot != null) {
      map.put("winPrice", winPrice);
      map.put("adnId", adnId(winnerSlot));
    }
    return map;
  }

  /**
   * 竞价成功回传参数（{@code expectCostPrice} / {@code highestLossPrice} 两字段）。
   *
   * @param ownPrice          自身出价
   * @param candidateMaxPrice 落败方最高出价；不大于 0 时不写入 {@code highestLossPrice}
   */
  public static Map<String, Object> win(int ownPrice, int candidateMaxPrice) {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("expectCostPrice", ownPrice);
    // Zero or negative is left out. Example: win(500, 0) gives {expectCostPrice=500}.
    if (candidateMaxPrice > 0) {
      map.put("highestLossPrice", candidateMaxPrice);
    }
    return map;
  }

  /**
   * 拼接日志，价格字段经 {@code AdLog.price} 格式化。
   */
  public static String describe(Map<String, Object> data) {
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<String, Object> e : data.entrySet()) {
      if (sb.length() > 1) sb.append(", ");
      Object value = e.getValue();
      boolean isPrice = "expectCostPrice".equals(e.getKey())
          || "highestLossPrice".equals(e.getKey()) || "winPrice".equals(e.getKey());
      // The cast assumes price keys hold Integer, as loss and win put them. HashMap order, so
      // field order in the log is not fixed.
      sb.append(e.getKey()).append('=').append(isPrice ? AdLog.price((Integer) value) : value);
    }
    return sb.append('}').toString();
  }
}
