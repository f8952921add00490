package obsavo

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class BannerContainerView(context: Context, val banner: ObsaVoView) : FrameLayout(context) {
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams?) {
        // 子 View 统一居中，缺省时按内容包裹
        val lp = (params as? LayoutParams) ?: LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER
        super.addView(child, index, lp)
        child.addOnLayoutChangeListener(BannerLayoutListener(banner))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Children are realigned here when the width changes (onLayout realigns them after every
        // pass), but the slot size is synced on every change, height included.
        if (w != oldw) ObsaVoView.alignChildren(banner)
        banner.syncSlotSize()
    }

    /**
     * Runs after every layout pass, so SDK views added or resized later are re-centred and the
     * buttons follow them.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        ObsaVoView.alignChildren(banner)
    }
}
