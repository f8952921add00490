/*
 * Drives the com.xyjy.ynstil/alipay method channel the way Dart would, encoding calls with
 * StandardMethodCodec and collecting each reply in a list that alipay returns at once. Pay replies
 * arrive later, so tests call settle to wait for AdExecutors.executor and then run what it posted
 * to the main looper. One test sets the static PayTask.failure, and resetPayTask clears it after
 * every test.
 */
package com.xyjy.ynstil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import obsavo.AdExecutors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The isInstalled and pay calls on com.xyjy.ynstil/alipay. */
@RunWith(RobolectricTestRunner.class)
public class AlipayChannelTest extends ChannelTest {

    @After
    public void resetPayTask() {
        // The field is static and outlives the test, so without this the next test's pay would
        // throw too.
        PayTask.failure = null;
    }

    /** Sends on the alipay channel; an error reply is collected as its code. */
    List<Object> alipay(String method, String orderInfo) {
        List<Object> replies = new ArrayList<>();
        activity.getFlutterEngine().getDartExecutor().handleMessageFromDart("com.xyjy.ynstil/alipay",
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method,
                        Collections.singletonMap("orderInfo", orderInfo))),
                reply -> {
                    // Every reply must reach Dart on the main thread, including those produced
                    // after work on the executor.
                    assertSame(Looper.getMainLooper(), Looper.myLooper());
                    try {
                        replies.add(StandardMethodCodec.INSTANCE.decodeEnvelope(reply));
                    } catch (IllegalStateException e) {
                        // An error envelope makes decodeEnvelope throw. The text before the first
                        // colon of its message is kept as the reply, e.g. ALIPAY_BUSY.
                        replies.add(e.getMessage().split(":")[0]);
                    }
                });
        return replies;
    }

    /** Waits for the pay executor, then runs what it posted to the main looper. */
    static void settle() throws Exception {
        // Blocks until an empty task submitted to the executor has run, then advances the main
        // looper 10 ms so replies posted from there are delivered.
        AdExecutors.executor.submit(() -> { }).get();
        idle(10);
    }

    static List<Object> answer(String status, String memo) {
        // The expected pay reply is a one-element list holding the result map, with result left
        // empty.
        return Collections.singletonList(Map.of("resultStatus", status, "memo", memo, "result", ""));
    }

    void installAlipay() {
        PackageInfo info = new PackageInfo();
        // The package the app checks for isInstalled; adding it to the shadow package manager
        // makes it count as installed.
        info.packageName = "com.eg.android.AlipayGphone";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void payAnswersTheAlipayResultAndRefusesASecondPaymentMeanwhile() throws Exception {
        launch(true);
        installAlipay();
        assertEquals("[true]", alipay("isInstalled", null).toString());
        List<Object> first = alipay("pay", "order=1");
        // The first pay is still in flight, so a second one is refused at once, and its list
        // already holds ALIPAY_BUSY before settle.
        assertEquals("[ALIPAY_BUSY]", alipay("pay", "order=2").toString());
        settle();
        // The first call gets status 6001 with its memo only after settle, showing the reply
        // waited for the executor.
        assertEquals(answer("6001", "用户中途取消"), first);
        // Running pay through AdExecutors.executor must leave AdExecutors.initialized false.
        assertFalse(AdExecutors.initialized);
    }

    @Test
    public void blankOrderAndMissingAppAreRefused() {
        launch(true);
        assertEquals("[false]", alipay("isInstalled", null).toString());
        // A one-space order is refused with ALIPAY_EMPTY_ORDER even though the app is missing, so
        // the blank check comes before the install check.
        assertEquals("[ALIPAY_EMPTY_ORDER]", alipay("pay", " ").toString());
        assertEquals("[ALIPAY_NOT_INSTALLED]", alipay("pay", "order=1").toString());
    }

    @Test
    public void payV2ThrowingAnswersPayFailed() throws Exception {
        launch(true);
        installAlipay();
        PayTask.failure = new RuntimeException("boom");
        List<Object> replies = alipay("pay", "order=1");
        settle();
        // When payV2 throws, the call gets a single error reply, ALIPAY_PAY_FAILED, and no result
        // map.
        assertEquals("[ALIPAY_PAY_FAILED]", replies.toString());
        assertFalse(AdExecutors.initialized);
    }
}
