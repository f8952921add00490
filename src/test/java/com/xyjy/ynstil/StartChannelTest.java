/*
 * Sends start and setPersonalizedState on the ad channel after consent. start answers true once
 * the looper runs and leaves ZenreRia ready. setPersonalizedState with limited true answers null.
 */
package com.xyjy.ynstil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenreria.ZenreRia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** Start readies the SDK; setPersonalizedState answers null. */
@RunWith(RobolectricTestRunner.class)
public class StartChannelTest extends ChannelTest {

    @Test
    public void startAnswersTrueAndSdkIsReady() {
        launch(true);
        List<Object> replies = call("start", null);
        // The start reply appears in the list only after the looper has run.
        idle(100);
        assertEquals("[true]", replies.toString());
        assertTrue(ZenreRia.isReady());
    }

    @Test
    public void setPersonalizedStateAnswersNull() {
        launch(true);
        assertEquals("[null]", call("setPersonalizedState", Collections.singletonMap("limited", true)).toString());
    }
}
