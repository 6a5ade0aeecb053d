/*
 * Gives the app's screens shared behaviour: a toolbar back arrow, system bar styling, tablet
 * content insets and custom open and close animations. Each time a subclass's view is created,
 * onViewCreated wires the toolbar and then calls the overridable hooks applySystemUiFlags,
 * applyNavigationBarStyle and resetOrientation in that order. Subclasses change behaviour by
 * overriding isToolbarEnabled, isFullscreen and those hooks. applyContentInsets is a helper that
 * subclasses call on the view they want inset.
 */
package com.teltalix.unnotification.ui

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.teltalix.unnotification.R
import com.teltalix.unnotification.util.dpToPixel
import com.teltalix.unnotification.util.isInDarkMode
import com.teltalix.unnotification.util.isLargeTablet
import com.teltalix.unnotification.util.isPortrait
import com.teltalix.unnotification.util.isTablet
import com.teltalix.unnotification.util.tintedDrawable

abstract class BaseFragment(layoutResId: Int) : Fragment(layoutResId) {

    private val showToolbar: Boolean = true
    private var fullscreen: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this the fragment's options menu callbacks are not invoked, so subclass toolbar
        // menus would never appear.
        setHasOptionsMenu(true)
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (isToolbarEnabled()) {
            // Layouts without a R.id.toolbar view are skipped silently because the lookup is
            // nullable.
            view.findViewById<Toolbar?>(R.id.toolbar)?.apply {
                // The stock back arrow is tinted white; if the drawable cannot be loaded,
                // navigationIcon becomes null and no arrow shows.
                navigationIcon = context.getDrawable(R.drawable.abc_ic_ab_back_material)?.run {
                    tintedDrawable(Color.WHITE)
                }
                setNavigationOnClickListener { activity?.onBackPressed() }
            }
        }

        // Animate the whole layout as one unit during transitions
        (view as ViewGroup).isTransitionGroup = true

        // These run on every view creation, so a fragment coming back from the back stack
        // reapplies its bar styling and orientation.
        applySystemUiFlags()
        applyNavigationBarStyle()
        resetOrientation()
    }

    protected open fun isToolbarEnabled(): Boolean {
        return showToolbar
    }

    protected open fun isFullscreen(): Boolean {
        return fullscreen
    }

    protected fun isWideLayout(): Boolean {
        // && binds tighter than ||, so this is isLargeTablet || (isTablet && !isPortrait): a large
        // tablet is always wide, while a smaller tablet is wide only in landscape.
        return isLargeTablet || isTablet && !isPortrait
    }

    protected open fun applyNavigationBarStyle() {
        // Below API 26 or in landscape the navigation bar colour is left as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isPortrait) {
            activity?.window?.navigationBarColor = Color.TRANSPARENT
        }
    }

    protected open fun resetOrientation() {
        // Clears any orientation lock that a previous screen requested.
        activity?.requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
    }

    protected open fun applySystemUiFlags() {
        activity?.window?.decorView?.let { decorView ->
            if (!isFullscreen() || decorView.context.isInDarkMode) {
                decorView.systemUiVisibility =
                    decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            } else {
                decorView.systemUiVisibility = decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    public override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Only tablets are changed. Side margins are 64dp for a large tablet in portrait, 0 for a
     * smaller one in portrait, 128dp for a large tablet in landscape and 64dp for a smaller one in
     * landscape. Vertical padding is half the margin in pixels, using integer division. The view's
     * layout params must be MarginLayoutParams, otherwise the cast throws.
     */
    protected fun applyContentInsets(view: View?) {
        if (isTablet) {
            val margin = if (isPortrait) {
                if (isLargeTablet) dpToPixel(64) else 0
            } else { // Landscape
                if (isLargeTablet) dpToPixel(128) else dpToPixel(64)
            }
            val padding = margin / 2
            view?.setPadding(view.paddingLeft, padding, view.paddingRight, padding)
            view?.let {
                it.layoutParams = (it.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    setMargins(margin, topMargin, margin, bottomMargin)
                }
            }
            (view as? ViewGroup)?.clipChildren = false
            (view as? ViewGroup)?.clipToPadding = false
        }
    }

    /**
     * Opening: the entering fragment waits 50ms, fades in over 50ms and scales from 0.85 to 1 over
     * 350ms. The leaving one dims to 0.4 between 83ms and 250ms and grows to 1.05. Fill before and
     * after keep the start values during the offset and the end values afterwards, so the entering
     * view stays invisible for its first 50ms. shareInterpolator false keeps each child's own
     * interpolator, and scaling pivots on the view's centre.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            return AnimationSet(false /*shareInterpolator*/).apply {
                val startAlpha = if (enter) 0f else 1f
                val endAlpha = if (enter) 1f else 0.4f
                AlphaAnimation(startAlpha, endAlpha).apply {
                    isFillEnabled = true
                    fillBefore = true
                    fillAfter = true
                    interpolator = LinearInterpolator()
                    startOffset = if (enter) 50 else 83
                    duration = if (enter) 50 else 167
                    addAnimation(this)
                }
                val start = if (enter) 0.85f else 1f
                val end = if (enter) 1f else 1.05f
                ScaleAnimation(start, end, start, end, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f).apply {
                    isFillEnabled = true
                    fillBefore = true
                    fillAfter = true
                    interpolator = androidx.interpolator.view.animation.FastOutSlowInInterpolator()
                    duration = 350
                    addAnimation(this)
                }
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            // Closing: the leaving fragment is drawn on top, fades out between 33ms and 83ms and
            // shrinks to 0.9. The entering one scales down from 1.1 to 1.
            return AnimationSet(false /*shareInterpolator*/).apply {
                if (!enter) {
                    zAdjustment = Animation.ZORDER_TOP
                    AlphaAnimation(1f, 0f).apply {
                        isFillEnabled = true
                        fillBefore = true
                        fillAfter = true
                        interpolator = LinearInterpolator()
                        startOffset = 33
                        duration = 50
                        addAnimation(this)
                    }
                }
                val start = if (enter) 1.1f else 1f
                val end = if (enter) 1f else 0.9f
                ScaleAnimation(start, end, start, end, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f).apply {
                    isFillEnabled = true
                    fillBefore = true
                    fillAfter = true
                    interpolator = androidx.interpolator.view.animation.FastOutSlowInInterpolator()
                    duration = 350
                    addAnimation(this)
                }
            }
        }
        // Any other transit value falls through to the default animation.
        return super.onCreateAnimation(transit, enter, nextAnim)
    }

}
