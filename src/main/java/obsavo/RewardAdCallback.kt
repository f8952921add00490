/*
 * Turns one rewarded-ad request's listener callbacks into a single outcome handed to finishReward.
 * The shared RewardState holds the finished flag, which each settling path here checks and sets
 * before calling finishReward, so load failure, a failed show and close pass on at most one result
 * between them. onAdShow cancels the pending rewardTimeoutTask and stamps rewardStartTime, which
 * onReward and onAdClose both use to measure watch time. The outcome is chosen on close: rewarded
 * only if onReward was accepted earlier, otherwise closed.
 */
package obsavo

import android.os.SystemClock
import android.util.Log
import com.zenreria.AdError
import com.zenreria.api.RewardAd
import com.zenreria.api.RewardAdListener
import com.xyjy.ynstil.MainActivity
import obsavo.ZenreriaAds.*

// ---------------- 全屏激励广告 showRewardAd ----------------
class RewardAdCallback(val ad: RewardAd, val activity: MainActivity, val state: RewardState) : RewardAdListener {
    override fun onAdLoaded(adnType: String) {
        // The ad is shown only while a reward request is still open; the channel handler fills
        // rewardResult before it calls load.
        if (rewardResult != null) {
            // A throw from show counts the same as a false return, so both take the failed path
            // below.
            val ok = try {
                ad.show(activity)
            } catch (t: Throwable) {
                Log.e("ZenreriaChannel", "reward show 异常", t)
                false
            }
            if (!ok) {
                Log.w("ZenreriaChannel", "reward show 返回 false")
                if (!state.finished) {
                    state.finished = true
                    finishReward(ad, "failed")
                }
            }
        }
    }

    override fun onAdLoadFailed(error: AdError) {
        Log.w("ZenreriaChannel", "reward 无填充 code=" + error.code + " msg=" + error.message)
        if (!state.finished) {
            state.finished = true
            finishReward(ad, "failed")
        }
    }

    override fun onAdShow() {
        // 广告已展示，取消 12s 兜底计时器
        val task = rewardTimeoutTask
        if (task != null) mainHandler.removeCallbacks(task)
        rewardTimeoutTask = null
        // 记录开始展示的时刻（单调时钟），onReward 与 onAdClose 共用
        rewardStartTime = SystemClock.elapsedRealtime()
    }

    override fun onVideoComplete() {
        // 看完信号：仅记录，不作为发奖依据
        Log.i("ZenreriaChannel", "reward onVideoComplete：仅记录，不作为发奖依据")
        // Once the request is settled, a late completion leaves the state untouched.
        if (state.finished) return
        state.videoCompleted = true
    }

    override fun onReward() {
        // Example: shown at 10000 ms elapsed, onReward at 12500 gives watched 2500 and is ignored,
        // while at 13200 it gives 3200 and sets granted; with no onAdShow, rewardStartTime stays 0
        // and the reward is ignored.
        val watched =
            if (rewardStartTime > 0L) SystemClock.elapsedRealtime() - rewardStartTime else 0L
        // 广告未展示或观看不足 3000ms 一律不标记已发奖
        if (rewardStartTime == 0L || watched < 3000L) {
            Log.w(
                "ZenreriaChannel",
                "reward onReward 过早（watched=" + watched + "ms），忽略不发奖"
            )
            return
        }
        Log.i("ZenreriaChannel", "reward onReward：标记已发奖（watched=" + watched + "ms）")
        if (state.finished) return
        // 仅标记"已达发奖点"，由 onAdClose 统一回结果
        state.granted = true
    }

    override fun onAdClose() {
        // A close after any earlier settlement yields null, so it only logs and finishReward is
        // not called a second time.
        val type: String? = if (state.finished) {
            null
        } else {
            state.finished = true
            // 结算：granted=true 才回 rewarded，否则 closed
            if (state.granted) "rewarded" else "closed"
        }
        val watched: Long =
            if (rewardStartTime > 0L) SystemClock.elapsedRealtime() - rewardStartTime else 0L
        Log.i(
            "ZenreriaChannel",
            "reward onAdClose（granted=" + state.granted + "，videoCompleted=" + state.videoCompleted + "，watched=" + watched + "ms）→ " + type
        )
        if (type != null) finishReward(ad, type)
    }

    override fun onAdClick() { }
}
