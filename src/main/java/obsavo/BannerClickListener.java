/*
 * Click handler whose target object is cast according to type: a banner view to close, or the
 * splash skip button.
 */
package obsavo;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

// type 0：横幅的关闭按钮；其他：开屏的跳过按钮
public final class BannerClickListener implements View.OnClickListener {
    public final int type;
    public final Object target;

    public BannerClickListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (this.type) {
            case 0:
                ObsaVoView banner = (ObsaVoView) this.target;
                Log.i("ObsaVoView", "banner 用户关闭");
                banner.clearAd();
                banner.notifyClosed();
                break;
            default:
                ((TextView) this.target).setEnabled(false);
                ZenreriaAds.dismissSplash("shown");
                break;
        }
    }
}
