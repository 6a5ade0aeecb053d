/*
 * Covers MainActivity's start-up path: the splash giving way to the onboarding pager, the pager's
 * seven pages and its last-page access step, dark mode chosen during onboarding, deep links that
 * only open once onboarded, and the biometric cover with its prompt. Each test starts from
 * freshStart and drives time with idle calls given in milliseconds, such as 1100 after launch for
 * the splash to pass. Biometric outcomes are steered through ShadowBiometricManager and
 * ShadowBiometricPrompt.
 */
package com.teltalix.unnotification.settings

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.teltalix.unnotification.R
import com.teltalix.unnotification.ui.MainActivity
import com.teltalix.unnotification.ui.SplashFragment
import com.teltalix.unnotification.ui.onboarding.OnboardingFragment
import com.teltalix.unnotification.ui.notificationlog.AppListFragment
import com.teltalix.unnotification.ui.search.SearchFragment
import com.teltalix.unnotification.ui.snoozed.SnoozedFragment
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.closeActivities
import com.teltalix.unnotification.setUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Deep links, onboarding from the launch, and the biometric lock. */
@RunWith(RobolectricTestRunner::class)
class OnboardingLockTest {

    @Before
    fun setUp() = freshStart()

    @After
    fun tearDown() = closeActivities()

    /** Launches on a fresh install and waits for the splash to give way to the pager. */
    private fun pager(): Pair<MainActivity, ViewPager2> {
        val activity = launch()
        idle(1100)
        return activity to activity.findViewById(R.id.viewPager)
    }

    private fun ViewPager2.page(i: Int): View {
        // The jump skips the smooth scroll. ViewPager2's child 0 is its inner RecyclerView, and
        // the page's view holder has to be laid out after the idle, or the !! fails.
        setCurrentItem(i, false)
        idle()
        return (getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun nextBringsEachPageFullyIntoViewTheLastIncluded() {
        val (activity, pager) = pager()
        val pages = pager.getChildAt(0) as RecyclerView
        val next = activity.findViewById<View>(R.id.nextButton)!!
        val screen = activity.window.decorView
        // The decor view is drawn into an offscreen bitmap so that draw-driven layout and
        // animation run as they do on screen.
        val frame = Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
        // Each frame idles 16 ms and then draws, close to a 60 fps frame.
        fun frames(count: Int) = repeat(count) { idle(16); screen.draw(frame) }
        for (i in 1..6) {
            // A finger's press and release, with the screen drawn every frame, as on a device
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                next.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, next.width / 2f, next.height / 2f, 0))
                frames(6)
            }
            frames(30)
            // A left edge of 0 means page i is fully scrolled into view. A holder that is not laid
            // out gives null and fails the check.
            assertEquals("page $i", 0, pages.findViewHolderForAdapterPosition(i)?.itemView?.left)
        }
    }

    @Test
    fun splashLeftWithinASecondSwapsToThePagerOnlyOnReturn() {
        // Pausing and stopping before the splash time runs out leaves the splash in place, even
        // after 1100 ms pass while stopped.
        val controller = setUpActivity(MainActivity::class.java)
        controller.pause().stop()
        idle(1100)
        assertTrue(controller.get().screen is SplashFragment)

        // Only after the activity returns to the foreground does the pager replace the splash.
        controller.start().resume()
        idle(1100)
        assertTrue(controller.get().screen is OnboardingFragment)
    }

    @Test
    fun lastPageWithAccessCompletesOnboardingAndShowsAppList() {
        val (activity, pager) = pager()
        // Seven pages, so index 6 is the last one, where next and the dots are hidden.
        assertEquals(7, pager.adapter!!.itemCount)
        val last = pager.page(6)
        assertFalse(activity.findViewById<View>(R.id.nextButton)!!.isVisible())
        assertFalse(activity.findViewById<View>(R.id.dots)!!.isVisible())

        // With access already granted, the enable button completes onboarding and opens the app
        // list at once.
        grantAccess(true)
        last.findViewById<View>(R.id.enableAccessButton)!!.performClick()
        idle()
        assertTrue(prefs.isOnboarded)
        assertTrue(activity.screen is AppListFragment)
    }

    private fun View.isVisible() = visibility == View.VISIBLE

    @Test
    fun lastPageWithoutAccessOpensListenerSettingsOrSnackbarAndCompletesOnReturn() {
        val (activity, pager) = pager()
        val button = pager.page(6).findViewById<View>(R.id.enableAccessButton)!!
        // With nothing to handle the listener-settings intent, the click shows a snackbar instead.
        button.performClick()
        idle()
        assertEquals(app.getString(R.string.notification_settings_page_not_found), activity.snackbar())

        // Once the settings action resolves, the click starts it for a result, and onboarding
        // stays incomplete until that result comes back.
        resolvable(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        button.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started.action)
        assertFalse(prefs.isOnboarded)

        grantAccess(true)
        // The result is RESULT_CANCELED, yet onboarding completes, because access was granted
        // while the settings screen was open.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(prefs.isOnboarded)
        assertTrue(activity.screen is AppListFragment)
    }

    @Test
    fun darkModeCheckboxSwitchesNightMode() {
        val (_, pager) = pager()
        // Page 5 holds the dark mode checkbox; checking it stores ON and switches the default
        // night mode at once.
        pager.page(5).findViewById<CheckBox>(R.id.darkModeCheckbox)!!.performClick()
        idle()
        assertEquals(AppPreferences.DarkMode.ON, prefs.darkMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun deepLinksOpenSearchAndSnoozedOnlyOnceOnboarded() {
        // Before onboarding, a search deep link still lands on the splash.
        assertTrue(launch("exampleapp://unnotification/search").screen is SplashFragment)

        prefs.isOnboarded = true
        assertTrue(launch("exampleapp://unnotification/search").screen is SearchFragment)
        assertTrue(launch("exampleapp://unnotification/snoozed").screen is SnoozedFragment)
    }

    private fun cover(activity: MainActivity) = activity.findViewById<View>(R.id.authenticationCover)!!.isVisible()

    @Test
    fun biometricLockCoversAndPromptsSuccessLiftsItCancelCloses() {
        prefs.isOnboarded = true
        prefs.isBiometricsEnabled = true
        val activity = launch()
        // With biometrics on, launch shows the cover and a prompt titled with biometric_title.
        assertTrue(cover(activity))
        assertEquals(app.getString(R.string.biometric_title), ShadowBiometricPrompt.getCurrentPrompt()?.title)

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertFalse(cover(activity))
        assertTrue(activity.screen is AppListFragment)

        // A second launch opens a new prompt; a user cancel finishes that activity.
        val again = launch()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "")
        idle()
        assertTrue(again.isFinishing)
    }

    @Test
    fun biometricPromptNeedsSettingAndDeviceAndSkipsResumesForFiveSeconds() {
        prefs.isOnboarded = true
        // With the setting off, no prompt appears.
        launch()
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())

        prefs.isBiometricsEnabled = true
        // With the setting on but a device that cannot authenticate, there is neither a cover nor
        // a prompt.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        assertFalse(cover(launch()))
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())

        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val controller = setUpActivity(MainActivity::class.java)
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        // A pause and resume right after success does not cover the activity again.
        controller.pause().resume()
        idle()
        assertFalse(cover(controller.get()))
        // After 5000 ms the next resume shows the cover again.
        idle(5000)
        controller.pause().resume()
        idle()
        assertTrue(cover(controller.get()))
    }
}
