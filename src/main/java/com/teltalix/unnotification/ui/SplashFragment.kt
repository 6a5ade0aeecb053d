package com.teltalix.unnotification.ui

import android.graphics.Color
import android.os.Build
import com.teltalix.unnotification.R
import com.teltalix.unnotification.ui.onboarding.OnboardingFragment
import com.teltalix.unnotification.util.isInDarkMode
import com.teltalix.unnotification.util.isPortrait

class SplashFragment : BaseFragment(R.layout.fragment_splash) {

    init {
        setExitTransition(androidx.transition.Fade())
    }

    // The swap waiting to run. A pause takes it back, so it never commits after the state is
    // saved; the next resume schedules it again.
    private var pendingSwap: Runnable? = null

    override fun onResume() {
        super.onResume()

        // Every resume schedules the swap after 1000 ms. replace without a back stack entry means
        // back from onboarding never returns here.
        view?.postDelayed(Runnable {
            parentFragmentManager.beginTransaction().apply {
                replace(R.id.container, OnboardingFragment())
                commit()
            }
        }.also { pendingSwap = it }, 1000L)
    }

    override fun onPause() {
        super.onPause()
        view?.removeCallbacks(pendingSwap)
    }

    /**
     * Colours the navigation bar only in portrait, light mode and on O+. Otherwise the bar is left
     * as it was.
     */
    override fun applyNavigationBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            isPortrait && !isInDarkMode) {
            activity?.window?.navigationBarColor = context?.getColor(R.color.colorPrimary) ?: Color.TRANSPARENT
        }
    }

}
