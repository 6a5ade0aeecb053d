/*
 * Runs the first-launch onboarding: a ViewPager2 of OnboardingAdapter pages with a dots TabLayout
 * and a next button, ending on a page that asks for notification listener access. Onboarding
 * completes once the listener is found enabled, either when the access button is tapped or after
 * returning from system settings. Completing marks the user as onboarded and replaces this screen
 * with the app list. The dark mode state is saved across recreation, so a change made on the dark
 * mode page does not change which pages are shown.
 */
package com.teltalix.unnotification.ui.onboarding

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import androidx.core.view.isVisible
import androidx.transition.Fade
import androidx.transition.TransitionManager
import com.google.android.material.tabs.TabLayoutMediator
import com.teltalix.unnotification.R
import com.teltalix.unnotification.notification.NotificationHelper
import com.teltalix.unnotification.ui.BaseFragment
import com.teltalix.unnotification.ui.MainActivity
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.util.isInDarkMode
import com.teltalix.unnotification.util.isTablet
import com.teltalix.unnotification.util.showSnackbar
import com.teltalix.unnotification.util.startFragment
import kotlinx.android.synthetic.main.fragment_onboarding.*

class OnboardingFragment :
    BaseFragment(R.layout.fragment_onboarding) {

    // Created in onViewCreated and detached in onDestroyView, so onDestroyView relies on a view
    // having been created first.
    lateinit var tabLayoutMediator: TabLayoutMediator
    // Whether dark mode was on when onboarding first started. It also decides whether the adapter
    // hides its dark mode page.
    private var darkModeOn = false

    private val wantsDarkModeKey = "wantsDarkMode"
    private val darkModeInitiallyOnKey = "darkModeInitiallyOn"

    override fun isToolbarEnabled() = false

    init {
        // Transition used for this fragment
        setEnterTransition(Fade())
    }

    // Does nothing if context is null. Onboarded is set before the main screen starts.
    fun completeOnboarding() {
        context?.let { ctx ->
            AppPreferences.get(ctx).apply {
                isOnboarded = true
            }
            startFragment(MainActivity.createAppListFragment(), addToBackStack = false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        tabLayoutMediator.detach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On recreation the saved initial value is used instead of the current mode. Otherwise,
        // turning dark mode on from the dark mode page would hide that page and shift every later
        // page back by one.
        darkModeOn = if (savedInstanceState == null) {
            isInDarkMode
        } else {
            savedInstanceState.getBoolean(darkModeInitiallyOnKey)
        }

        viewPager?.offscreenPageLimit = 1

        viewPager?.adapter =
            OnboardingAdapter(view.context, darkModeOn) {
                if (NotificationHelper.isListenerEnabled(view.context)) {
                    completeOnboarding()
                } else {
                    // Listener not enabled, navigate to notification settings
                    val intent =
                        Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                    // Be sure the settings page can be resolved
                    if (intent.resolveActivity(view.context.packageManager) != null) {
                        // On return, onActivityResult checks the listener again, whatever the
                        // request and result codes are.
                        startActivityForResult(intent, 1)
                    } else {
                        view.showSnackbar(R.string.notification_settings_page_not_found)
                    }
                }
            }.also { adapter ->
                if (savedInstanceState != null) {
                    // Restores the user's checkbox choice, which can differ from the value the
                    // adapter read from the context.
                    adapter.darkModeOn = savedInstanceState.getBoolean(wantsDarkModeKey)
                }
            }

        viewPager?.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                viewPager?.adapter?.let { adapter ->
                    TransitionManager.beginDelayedTransition(view as ViewGroup)
                    // For example, with 7 pages positions 0 to 5 show the next button and dots,
                    // and position 6 hides both, with the change animated by the delayed
                    // transition.
                    val isNotLastItem = position < (adapter.itemCount - 1)
                    nextButton?.let { nextButton ->
                        nextButton.isVisible = isNotLastItem
                    }
                    dots?.let { dots ->
                        dots.isVisible = isNotLastItem
                    }

                    // Reaching the last page schedules the access switch to turn on one second
                    // later.
                    if (position == adapter.itemCount - 1) {
                        (adapter as OnboardingAdapter).checkAccessSwitch()
                    }
                }
            }
        })

        // Binds the dots to the pager. With autoRefresh set to true, the tabs are rebuilt if the
        // adapter's data changes, and the strategy leaves each tab as created.
        tabLayoutMediator = TabLayoutMediator(
            dots,
            viewPager,
            true,
            NoOpTabConfigurator.instance
        )

        tabLayoutMediator.attach()

        nextButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Advances one page with a smooth scroll. The button is hidden on the last page,
                // so it is only tapped before the end.
                viewPager?.let { vp ->
                    vp.setCurrentItem(
                        vp.currentItem + 1,
                        true
                    )
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The listener state is checked instead of the result code. If access is still off, the
        // user stays on the last page.
        context?.let { ctx ->
            if (NotificationHelper.isListenerEnabled(ctx)) {
                completeOnboarding()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Save whether the fragment wants to turn on dark mode or not
        outState.putBoolean(
            wantsDarkModeKey,
            (viewPager?.adapter as? OnboardingAdapter)?.darkModeOn == true
        )

        // Save the initial dark mode setting
        outState.putBoolean(
            darkModeInitiallyOnKey,
            darkModeOn
        )
    }

    // On tablets no orientation is requested here.
    override fun resetOrientation() {
        if (!isTablet) {
            // On phones, only allow portrait orientation
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
    }
}
