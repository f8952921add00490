/*
 * Clears the static rewardLoading flag when run; posting it with a delay postpones the release.
 */
package locks;

import obsavo.ZenreriaAds;

/** Posted 2.5 s after a successful start: releases the reward loading lock. */
public final class RewardLoadingRelease implements Runnable {
    @Override
    public void run() {
        ZenreriaAds.rewardLoading = false;
    }
}
