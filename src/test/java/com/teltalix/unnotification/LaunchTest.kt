/*
 * Starts MainActivity from a launcher intent and checks which fragment fills the container: on a
 * fresh install the splash, replaced by onboarding once the splash delay has passed, and the app
 * list once the onboarded flag is set. Preferences are reset before each test and the started
 * activities are closed after it.
 */
package com.teltalix.unnotification

import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.teltalix.unnotification.ui.MainActivity
import com.teltalix.unnotification.ui.SplashFragment
import com.teltalix.unnotification.ui.notificationlog.AppListFragment
import com.teltalix.unnotification.ui.onboarding.OnboardingFragment
import com.teltalix.unnotification.util.AppPreferences
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The launcher intent shows the splash on a fresh install and the app list once onboarded. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Before
    fun forgetPreferences() {
        // AppPreferences keeps a static instance across Robolectric's per-test applications;
        // nulling the private field by reflection keeps an onboarded flag set by one test from
        // carrying into the next.
        AppPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun launch(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        return setUpActivity(MainActivity::class.java, intent).get()
    }

    @After
    fun tearDown() = closeActivities()

    @Test
    fun freshInstallShowsSplashThenOnboarding() {
        val activity = launch()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is SplashFragment)

        // 1100 ms of looper time must cover the splash's delay; if the splash waited longer, this
        // check would still see SplashFragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is OnboardingFragment)
    }

    @Test
    fun onboardedLaunchShowsAppList() {
        AppPreferences[RuntimeEnvironment.getApplication()].isOnboarded = true

        val activity = launch()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is AppListFragment)
    }
}
