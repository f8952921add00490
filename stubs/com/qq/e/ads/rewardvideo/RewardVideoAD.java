// Stand-in for the GDT ad SDK's RewardVideoAD: loads a placeholder reward video and plays it over
// the activity on the main looper for a few seconds, then completes, rewards and closes.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

/**
 * Load and show answer on the main looper: load reports load and cache, or the error of GDTAdSdk's
 * shared request check; showing adds a placeholder, reports show and expose, then after 3000 ms
 * completes, rewards, removes it and closes.
 */
public class RewardVideoAD {
  /** The verification options last set on any reward ad. */
  public static volatile ServerSideVerificationOptions lastOptions;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final String posId;
  private final RewardVideoADListener listener;
  private boolean loaded;
  private boolean shown;

  public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
    this.posId = posId;
    this.listener = listener;
  }

  public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
    lastOptions = options;
  }

  public void loadAD() {
    final AdError error = GDTAdSdk.requestError(posId);
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (error != null) {
          listener.onError(error);
          return;
        }
        loaded = true;
        listener.onADLoad();
        listener.onVideoCached();
      }
    });
  }

  public boolean hasShown() {
    return shown;
  }

  public void showAD(Activity activity) {
    shown = true;
    final ViewGroup root = activity.findViewById(android.R.id.content);
    final View view = GDTAdSdk.placeholder(activity);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onADClick();
      }
    });
    root.addView(view, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onADShow();
        listener.onADExpose();
      }
    });
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        loaded = false;
        listener.onVideoComplete();
        Map<String, Object> info = new HashMap<>();
        info.put("transId", "stub-" + System.currentTimeMillis());
        listener.onReward(info);
        root.removeView(view);
        listener.onADClose();
      }
    }, 3000);
  }

  public int getECPM() {
    return -1;
  }

  public boolean isValid() {
    // Once shown, the ad stays invalid, since nothing clears shown.
    return loaded && !shown;
  }

  public void sendWinNotification(Map<String, Object> map) {
    GDTAdSdk.notices.add(map);
  }

  public void sendLossNotification(Map<String, Object> map) {
    GDTAdSdk.notices.add(map);
  }
}
