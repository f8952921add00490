package com.zenreria.cache;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * 前台 Activity 追踪。
 * 经 {@link android.app.Application#registerActivityLifecycleCallbacks} 的 resume /
 * pause 信号维护「当前 resumed 的 Activity」弱引用。
 *
 * <p>行为：resume 时记录并触发 {@link AdPreloader#onForeground()}（App 回前台补位的衔接）；
 * pause 时若仍是同一个则清空——避免持有已退后台 / 已销毁的 Activity（内存泄漏）。
 * 取用时再经 {@link #usable(Activity)} 过滤 finishing / destroyed 的 Activity。
 */
public final class ForegroundActivity {

    /** 当前 resumed 的 Activity 弱引用（无前台时为空引用）。 */
    private static WeakReference<Activity> sResumed = new WeakReference<Activity>(null);

    private static boolean sRegistered;

    private ForegroundActivity() {
    }

    /**
     * 注册前后台回调。幂等；{@code ctx} 需为 Application 才能拿到 {@code registerActivityLifecycleCallbacks}。
     */
    public static void register(Context ctx) {
        if (sRegistered) {
            return;
        }
        // A non-Application context leaves sRegistered false, so a later call with the Application
        // can still register.
        if (!(ctx instanceof Application)) {
            return;
        }
        sRegistered = true;
        ((Application) ctx).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Runs on every resume, including switches between Activities inside the app, so
                // onForeground re-evaluates queued units each time.
                sResumed = new WeakReference<Activity>(activity);
                // App 回前台 → 对所有待补 unit 触发补位（补位衔接）。
                AdPreloader.onForeground();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // 仅当仍是同一个才清空，避免一个 Activity 的 pause 把另一个刚 resume 的弱引用清掉
                // （如页面 A push 页面 B, A pause 晚于 B resume 时）。
                if (sResumed.get() == activity) {
                    sResumed = new WeakReference<Activity>(null);
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** 当前 resumed 且可用的 Activity；若无前台 / 不可用返回 {@code null}。 */
    public static Activity get() {
        Activity activity = sResumed.get();
        // A resumed reference can still be finishing. Returning null makes tryRefill skip the
        // request rather than load against it.
        return usable(activity) ? activity : null;
    }

    /**
     * 单点收口 Activity 可用性检查：非空、未 finishing、未 destroyed。
     */
    public static boolean usable(Activity activity) {
        // Activity.isDestroyed requires API 17 or higher.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
