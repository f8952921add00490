/*
 * Ignores the reported bounds: every layout change of an ad view posts a fresh BannerTask of kind
 * 4 for the banner.
 */
package obsavo;

import android.view.View;

/** Layout listener of each ad view in the banner container: re-runs the banner's layout pass. */
public final class BannerLayoutListener implements View.OnLayoutChangeListener {
    public final ObsaVoView banner;

    public BannerLayoutListener(ObsaVoView banner) {
        this.banner = banner;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Posted rather than run here, so the pass runs after the current layout finishes instead
        // of inside it.
        v.post(new BannerTask(banner, 4));
    }
}
