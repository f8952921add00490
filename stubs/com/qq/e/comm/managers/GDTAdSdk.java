// Stand-in for the GDT ad SDK's GDTAdSdk: init and start of the (local, placeholder) ad service.
// Start succeeds on the main looper when an app id was given. Also holds what the ad stand-ins
// share: the started flag, a one-shot failure switch for tests, and the bidding notices sent.
package com.qq.e.comm.managers;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GDTAdSdk {
  public static volatile boolean started;
  /** Set by a test: the next start or ad request fails. */
  public static volatile boolean failNext;
  /** Every win/loss notification map sent by any ad, in order. */
  public static final List<Map<String, Object>> notices = new ArrayList<>();

  private static String appId;

  public interface OnStartListener {
    void onStartFailed(Exception e);

    void onStartSuccess();
  }

  public static void initWithoutStart(Context context, String id) {
    appId = id;
  }

  public static void start(final OnStartListener listener) {
    final boolean fail = takeFailNext() || appId == null || appId.isEmpty();
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (fail) {
          listener.onStartFailed(new Exception("start failed"));
        } else {
          started = true;
          listener.onStartSuccess();
        }
      }
    });
  }

  /** The error an ad request with this code id gets, or null when it fills. */
  public static AdError requestError(String posId) {
    if (takeFailNext()) return new AdError(5004, "no ad");
    if (!started) return new AdError(2003, "sdk not started");
    if (posId == null || posId.isEmpty()) return new AdError(4001, "posId empty");
    return null;
  }

  /** The plain placeholder every ad shows. */
  public static TextView placeholder(Context context) {
    TextView view = new TextView(context);
    view.setText("AD");
    view.setGravity(Gravity.CENTER);
    view.setBackgroundColor(Color.LTGRAY);
    return view;
  }

  private static boolean takeFailNext() {
    boolean f = failNext;
    failNext = false;
    return f;
  }
}
