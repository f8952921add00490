/*
 * Base for the channel tests. launch writes the privacy consent flag into the preferences the
 * Flutter side reads, then builds and starts MainActivity so it sees that flag. call sends a
 * method call through the engine's DartExecutor as Dart would and returns a list that fills when
 * the reply arrives, which may be only after idle advances the main looper. call and the helpers
 * use the activity field, so launch must run first.
 */
package com.xyjy.ynstil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity and drives its ad channel as the Dart side does. */
abstract class ChannelTest {
    MainActivity activity;

    void launch(boolean privacyAgreed) {
        // commit writes synchronously, so the flag is stored before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("flutter.ynstil.privacy.agreed", privacyAgreed).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Launches with consent given and the SDK started through the channel. */
    void launchStarted() {
        launch(true);
        call("start", null);
        // 100 ms lets the start reply and any work it posted to the main looper run.
        idle(100);
    }

    /** Sends a method call on com.xyjy.ynstil/zenreria; the list collects the decoded replies. */
    List<Object> call(String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        activity.getFlutterEngine().getDartExecutor().handleMessageFromDart("com.xyjy.ynstil/zenreria",
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)),
                reply -> replies.add(StandardMethodCodec.INSTANCE.decodeEnvelope(reply)));
        return replies;
    }

    static void idle(long millis) {
        // Runs main-looper tasks due within the next millis of simulated time; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
