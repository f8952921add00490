/*
 * Runs MediationEngine on splash units directly and stores in result whichever winning Candidate
 * or AdError its callback gives, then reads the bid notices recorded on the GDT side. The setup
 * readies both networks through AdnInitializer.ensureReady before each test and then clears the
 * notices, so only notices from the load under test count.
 */
package com.zenreria.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.qq.e.comm.managers.GDTAdSdk;
import com.zenreria.AdError;
import com.zenreria.Harness;
import com.zenreria.adapter.AdnInitializer;
import com.zenreria.adapter.IAdnAdapter;
import com.zenreria.adapter.IAdnSplashAd;
import com.zenreria.config.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Bidding against the waterfall, layer order and timeout, all failing, GDT bid notices. */
@RunWith(RobolectricTestRunner.class)
public class MediationEngineTest {

    /**
     * m_bid ties a GDT bid with a CSJ layer at 600. m_fall has a 300 bid, a 400 GDT layer and a
     * 500 CSJ layer with a 1000 ms timeout. Both m_fail layers are made to fail.
     */
    private static final String CONFIG = Harness.config(
            "{'unit_id':'m_bid','ad_type':'splash','slots':[{'adn':'gdt','slot_id':'9000000000000101','bidding':true,'price':600},"
            + "{'adn':'csj','slot_id':'888000101','price':600}]},"
            + "{'unit_id':'m_fall','ad_type':'splash','slots':[{'adn':'gdt','slot_id':'9000000000000102','bidding':true,'price':300},"
            + "{'adn':'gdt','slot_id':'9000000000000103','price':400},{'adn':'csj','slot_id':'888000102','price':500,'timeout_ms':1000}]},"
            + "{'unit_id':'m_fail','ad_type':'splash','slots':[{'adn':'csj','slot_id':'888000103','price':100},"
            + "{'adn':'gdt','slot_id':'9000000000000104','price':50}]}");

    private Activity activity;
    private Object result;

    @Before
    public void startWithBothNetworks() {
        Harness.start(CONFIG);
        activity = Harness.activity();
        AdnInitializer.ensureReady(ConfigManager.getUnit("m_bid"), new AdnInitializer.Callback() {
            @Override public void onReady() {}
            @Override public void onFail(AdError error) {}
        });
        Harness.idle(100);
        GDTAdSdk.notices.clear();
    }

    private void load(String unitId) {
        // Resetting result on each load lets a test tell no answer yet (null) from an answer.
        result = null;
        new MediationEngine<IAdnSplashAd>().load(activity, ConfigManager.getUnit(unitId), IAdnAdapter::createSplashAd,
                new MediationEngine.Callback<IAdnSplashAd>() {
                    @Override public void onLoaded(Candidate<IAdnSplashAd> winner) { result = winner; }
                    @Override public void onFailed(AdError error) { result = error; }
                });
    }

    /** The notices the GDT stand-in was sent, keys sorted. */
    private static String notices() {
        List<Map<String, Object>> sorted = new ArrayList<>();
        // A TreeMap copy lists each notice's keys in order, so the strings compared below do not
        // depend on the map type that was recorded.
        for (Map<String, Object> notice : GDTAdSdk.notices) sorted.add(new TreeMap<>(notice));
        return sorted.toString();
    }

    @Test
    public void bidAtLayerPriceWinsAndGetsWinNotice() {
        load("m_bid");
        Harness.idle(100);
        Candidate<?> winner = (Candidate<?>) result;
        assertEquals("9000000000000101", winner.slot.slotId);
        // At equal price the bid wins, and its win notice gives 600 as both the expected cost and
        // the highest loss.
        assertEquals("[{expectCostPrice=600, highestLossPrice=600}]", notices());
    }

    @Test
    public void layersGoByPriceSilentLayerLeftAfterItsTimeoutBidGetsLoss() {
        // The silent CSJ layer at 500 is tried before GDT at 400, and the 990 ms and 1010 ms
        // checks bracket its 1000 ms timeout. GDT then wins at 400, and the lower 300 bid gets a
        // loss notice carrying that price.
        TTAdNative.silentNext = true;
        load("m_fall");
        Harness.idle(990);
        assertNull(result);
        Harness.idle(20);
        Candidate<?> winner = (Candidate<?>) result;
        assertEquals("9000000000000103", winner.slot.slotId);
        assertEquals(400, winner.ecpm);
        assertEquals("[{adnId=1, lossReason=1, winPrice=400}]", notices());
    }

    @Test
    public void allFailingGivesMinus1003() {
        TTAdNative.failNext = true;
        GDTAdSdk.failNext = true;
        load("m_fail");
        Harness.idle(100);
        assertEquals(-1003, ((AdError) result).code);
    }
}
