// Stand-in for the GDT ad SDK's SplashAD: fetches a placeholder splash, shows it in a container,
// plays it on the main looper for a few seconds, then dismisses it.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.Map;

/**
 * Fetch answers on the main looper with a 30-minute expiry, or the shared request check's error;
 * showing adds a placeholder, reports present and exposure, and dismisses after 3000 ms, ignoring
 * fetchDelay and never reporting ticks.
 */
public class SplashAD {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Activity activity;
  private final String posId;
  private final SplashADListener listener;
  private boolean loaded;

  public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay) {
    this.activity = activity;
    this.posId = posId;
    this.listener = listener;
  }

  public void fetchAdOnly() {
    final AdError error = GDTAdSdk.requestError(posId);
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (error != null) {
          listener.onNoAD(error);
          return;
        }
        loaded = true;
        listener.onADLoaded(System.currentTimeMillis() + 30 * 60 * 1000L);
      }
    });
  }

  public void showAd(final ViewGroup container) {
    final View view = GDTAdSdk.placeholder(activity);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onADClicked();
      }
    });
    container.addView(view, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onADPresent();
        listener.onADExposure();
      }
    });
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        loaded = false;
        container.removeView(view);
        listener.onADDismissed();
      }
    }, 3000);
  }

  public int getECPM() {
    return -1;
  }

  public boolean isValid() {
    return loaded;
  }

  public void sendWinNotification(Map<String, Object> map) {
    GDTAdSdk.notices.add(map);
  }

  public void sendLossNotification(Map<String, Object> map) {
    GDTAdSdk.notices.add(map);
  }
}
