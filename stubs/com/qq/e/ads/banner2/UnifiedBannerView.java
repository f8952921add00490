// Stand-in for the GDT ad SDK's UnifiedBannerView: a banner view filled with a placeholder and a
// small close view; exposure is reported when it is attached to a window.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.Map;

public class UnifiedBannerView extends FrameLayout {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final String posId;
  private final UnifiedBannerADListener listener;
  private boolean loaded;
  /** The small close view inside the placeholder; a click on it reports onADClosed. */
  public TextView closeView;

  public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
    super(activity);
    this.posId = posId;
    this.listener = listener;
  }

  /**
   * Ignored here, so this banner never rotates; the GDT banner reloads on this interval.
   */
  public void setRefresh(int seconds) {
  }

  public void loadAD() {
    final AdError error = GDTAdSdk.requestError(posId);
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (error != null) {
          listener.onNoAD(error);
          return;
        }
        removeAllViews();
        View ad = GDTAdSdk.placeholder(getContext());
        ad.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onADClicked();
          }
        });
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        closeView = new TextView(getContext());
        closeView.setText("×");
        closeView.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onADClosed();
          }
        });
        addView(closeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.END));
        loaded = true;
        listener.onADReceive();
      }
    });
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (loaded) listener.onADExposure();
  }

  public void destroy() {
    loaded = false;
    removeAllViews();
  }

  /**
   * Always -1 here, as for a banner with no price; the GDT SDK gives the bid eCPM.
   */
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
