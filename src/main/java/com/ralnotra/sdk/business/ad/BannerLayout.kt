/*
 * Owns one full-width banner container that is attached to the current activity's root view, and
 * in landscape it is split into left and right halves. createLayouts must run before placeBanner.
 * placeBanner sets top or bottom gravity, shows the container and attaches it the first time.
 * addToSlot and clearSlot then swap banner views inside a slot. Every step reads
 * ActivityHolder.currentActivity() and asserts that it is non-null.
 */
package com.ralnotra.sdk.business.ad

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.helper.DeviceInfoHelper
import com.ralnotra.sdk.helper.UiResourceHelper

object BannerLayout {
    val autoRefreshEnabled: Boolean = true
    val isLandscape: Boolean = DeviceInfoHelper.isLandscape()

    /**
     * This is resolved on the first read of bannerSize, so an activity must exist by then. The
     * values are in dp; for example, the height is 90 on tablets.
     */
    private val bannerSizeLazy = lazy {
        val activity = ActivityHolder.currentActivity()!!
        // Leaderboard size on tablets, standard banner size otherwise
        if (DeviceInfoHelper.isTablet(activity)) Pair(728, 90) else Pair(320, 50)
    }
    val bannerSize: Pair<Int, Int> by bannerSizeLazy

    private var leftLayout: FrameLayout? = null
    private var rightLayout: FrameLayout? = null
    private var centerLayout: FrameLayout? = null
    private var screenWidth: Int = 0

    /**
     * The center container is always built. In portrait the side halves stay null, so LEFT and
     * RIGHT slot calls do nothing.
     */
    fun createLayouts(landscape: Boolean) {
        centerLayout = FrameLayout(ActivityHolder.currentActivity()!!).apply {
            setBackgroundColor(0)
        }

        if (!landscape) return

        // Each half gets screenWidth / 2 px, so a 2400 px wide display gives 1200 px each, with
        // the height taken from bannerSize and converted to px.
        screenWidth = ActivityHolder.currentActivity()!!.windowManager.defaultDisplay.width

        leftLayout = FrameLayout(ActivityHolder.currentActivity()!!).apply {
            setBackgroundColor(0)
        }
        leftLayout?.layoutParams = FrameLayout.LayoutParams(
            screenWidth / 2,
            UiResourceHelper.dpToPx(ActivityHolder.currentActivity()!!, bannerSize.second),
            Gravity.START
        )

        rightLayout = FrameLayout(ActivityHolder.currentActivity()!!).apply {
            setBackgroundColor(0)
        }
        rightLayout?.layoutParams = FrameLayout.LayoutParams(
            screenWidth / 2,
            UiResourceHelper.dpToPx(ActivityHolder.currentActivity()!!, bannerSize.second),
            Gravity.END
        )

        leftLayout?.let { centerLayout?.addView(it) }
        rightLayout?.let { centerLayout?.addView(it) }
    }

    fun placeBanner(atBottom: Boolean) {
        val gravity = if (atBottom) Gravity.BOTTOM else Gravity.TOP
        val layout = centerLayout!!
        val existingParams = layout.layoutParams
        // The params are only replaced when they are missing, of another type or set to a
        // different gravity, for example when moving from TOP to BOTTOM.
        if (existingParams !is FrameLayout.LayoutParams || existingParams.gravity != gravity) {
            val bannerHeight = UiResourceHelper.dpToPx(ActivityHolder.currentActivity()!!, bannerSize.second)
            layout.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                bannerHeight,
                gravity
            )
        }
        layout.visibility = View.VISIBLE
        // Adding only when the container has no parent avoids the exception ViewGroup throws for a
        // child that already has a parent.
        if (layout.parent == null) {
            val rootView = ActivityHolder.currentActivity()!!.window.decorView.getRootView() as ViewGroup
            rootView.addView(layout)
        }
    }

    /**
     * INVISIBLE keeps the container's layout space and its banner children.
     */
    fun hide() {
        centerLayout?.visibility = View.INVISIBLE
    }

    fun isVisible(): Boolean {
        return centerLayout?.visibility == View.VISIBLE
    }

    fun clearSlot(position: BannerManager.Position) {
        when (position) {
            BannerManager.Position.CENTER -> centerLayout?.removeAllViews()
            BannerManager.Position.LEFT -> leftLayout?.removeAllViews()
            BannerManager.Position.RIGHT -> rightLayout?.removeAllViews()
        }
    }

    /**
     * Each slot holds at most one banner: existing children are removed before adding, and the
     * slot is made visible.
     */
    fun addToSlot(bannerAd: View, position: BannerManager.Position) {
        when (position) {
            BannerManager.Position.CENTER -> {
                centerLayout?.visibility = View.VISIBLE
                centerLayout?.removeAllViews()
                centerLayout?.addView(bannerAd)
            }
            BannerManager.Position.LEFT -> {
                leftLayout?.visibility = View.VISIBLE
                leftLayout?.removeAllViews()
                leftLayout?.addView(bannerAd)
            }
            BannerManager.Position.RIGHT -> {
                rightLayout?.visibility = View.VISIBLE
                rightLayout?.removeAllViews()
                rightLayout?.addView(bannerAd)
            }
        }
    }
}
