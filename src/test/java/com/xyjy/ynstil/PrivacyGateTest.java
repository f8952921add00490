/*
 * Launches MainActivity without privacy consent and sends each ad method on the channel, expecting
 * its fixed no-ad reply. After 5 s of main-looper time, neither ZenreriaAds.initialized nor
 * ZenreRia.isReady is true, so none of these calls started the SDK.
 */
package com.xyjy.ynstil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenreria.ZenreRia;

import obsavo.ZenreriaAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Before privacy consent every ad method gets its no-ad answer and the SDK is untouched. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyGateTest extends ChannelTest {

    @Test
    public void adMethodsGetNoAdAnswersBeforeConsent() {
        launch(false);
        assertEquals("[false]", call("start", null).toString());
        assertEquals("[no_fill]", call("showSplashAd", null).toString());
        assertEquals("[closed]", call("showRewardAd", null).toString());
        assertEquals("[false]", call("preloadInterstitialAd", null).toString());
        assertEquals("[failed]", call("showInterstitialAd", null).toString());
        idle(5000);
        assertFalse(ZenreriaAds.initialized);
        assertFalse(ZenreRia.isReady());
    }
}
