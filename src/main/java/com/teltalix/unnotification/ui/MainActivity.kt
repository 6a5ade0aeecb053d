/*
 * Hosts the app's fragments in R.id.container. It sets up night mode, edge-to-edge drawing and
 * window insets, and gates the content behind a biometric prompt. On a fresh start it shows the
 * splash or app list screen and follows the search or snoozed deep links. It turns backup and
 * import LiveData events into snackbars on the current fragment's view. Two flags, authenticated
 * and restored, decide whether onResume prompts again: onPrepare and onSuccess move authenticated,
 * and onCreate sets restored, which onResume clears.
 */
package com.teltalix.unnotification.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Insets
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Observer
import androidx.core.view.isVisible
import com.teltalix.unnotification.Application
import com.teltalix.unnotification.R
import com.teltalix.unnotification.ResourceIds
import com.teltalix.unnotification.backup.BackupFile
import com.teltalix.unnotification.backup.BackupHelper
import com.teltalix.unnotification.d.CopyFailure
import com.teltalix.unnotification.d.StreamFailure
import com.teltalix.unnotification.notification.NotificationHelper
import com.teltalix.unnotification.service.AppNotificationListenerService
import com.teltalix.unnotification.ui.notificationlog.AppListFragment
import com.teltalix.unnotification.ui.search.SearchFragment
import com.teltalix.unnotification.ui.snoozed.SnoozedFragment
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.util.BiometricAuthenticator
import com.teltalix.unnotification.util.isInDarkMode
import com.teltalix.unnotification.util.isLargeTablet
import com.teltalix.unnotification.util.isPortrait
import com.teltalix.unnotification.util.showSnackbar
import com.teltalix.unnotification.util.startFragment
import com.teltalix.unnotification.worker.WorkScheduler

class MainActivity : AppCompatActivity(R.layout.activity_main), BiometricAuthenticator.AuthListener {

    /**
     * Assigned in onCreate; any access before that throws.
     */
    lateinit var authenticationUtil: BiometricAuthenticator

    /**
     * Set true in onPrepare and reset to false five seconds after onSuccess; onResume prompts only
     * while it is false.
     */
    private var authenticated = false
    /**
     * True only between a recreated onCreate and the next onResume, so that one resume skips the
     * prompt.
     */
    private var restored = false

    init {
        // Runs at construction, before onCreate, so the stored night mode is in force before the
        // theme and layout are applied.
        AppCompatDelegate.setDefaultNightMode(Application.app.let { AppPreferences[it] }.darkMode.code)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate so that the window is created with this theme.
        setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)

        val context: Context = this

        window.decorView.apply {
            // Lets the content draw under the status bar. The resulting inset is handled by
            // InsetsListener.
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

            // return@apply leaves only this block. The navigation bar is made transparent only on
            // API 26 and above, and only on a large tablet or in portrait.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                (!isLargeTablet && !isPortrait)) {
                return@apply
            }

            window.navigationBarColor = Color.TRANSPARENT
            systemUiVisibility = systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            // Dark navigation icons are requested only in light mode, where the background behind
            // them is light.
            if (!context.isInDarkMode) {
                systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }

        // Routes system insets to the content view so InsetsListener can apply them.
        contentView?.fitsSystemWindows = true
        contentView?.setOnApplyWindowInsetsListener(InsetsListener)

        authenticationUtil = BiometricAuthenticator(this, this)

        // Observers are bound to this activity's lifecycle, and null events are ignored. If no
        // fragment view exists, neither the snackbar nor the summary notification cancel happens.
        BackupHelper.backupSuccessEvents.observe(this, Observer {
            it?.let {
                containerView?.let {
                    it.showSnackbar(R.string.backup_complete)
                    NotificationHelper.cancelNotification(it.context,
                        NotificationHelper.summaryId)
                }
            }
        })

        BackupHelper.backupErrorEvents.observe(this, Observer {
            it?.let {
                containerView?.let {
                    it.showSnackbar(R.string.failed_to_backup)
                    NotificationHelper.cancelNotification(it.context,
                        NotificationHelper.summaryId)
                }
            }
        })

        BackupHelper.importedBackupEvents.observe(this, ImportObserver())

        // The failure type picks the message: a StreamFailure means a wrong format, a CopyFailure
        // an invalid file, and anything else gets a generic import error.
        BackupHelper.importErrorEvents.observe(this, Observer {
            it?.let {
                containerView?.showSnackbar(when (it) {
                    is StreamFailure -> R.string.incorrect_file_format
                    is CopyFailure -> R.string.import_file_was_invalid
                    else -> R.string.error_importing_file
                })
            }
        })

        // Only a fresh start prompts, picks the first screen and handles deep links. After
        // recreation the fragment manager restores the back stack instead.
        if (savedInstanceState == null) {
            authenticationUtil.authenticate(this, false)

            // Users who have not been onboarded see the splash screen first. Not adding to the
            // back stack keeps Back from returning to an empty container.
            startFragment(
                if (!AppPreferences[this].isOnboarded) SplashFragment() else createAppListFragment(),
                addToBackStack = false)

            if (AppPreferences[this].isOnboarded) {
                // Posted, so it runs after onCreate returns. Deep links are followed only for
                // onboarded users; any other data string is ignored.
                contentView?.post {
                    when (intent?.dataString) {
                        "exampleapp://unnotification/search" -> {
                            startFragment(SearchFragment.newInstance())
                        }
                        "exampleapp://unnotification/snoozed" -> {
                            // The snoozed link is ignored below API 26.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startFragment(SnoozedFragment())
                            }
                        }
                    }
                }
            }
        } else {
            restored = true
        }
    }

    override fun onResume() {
        super.onResume()

        // The listener service is started on each resume, but only while NotificationHelper
        // reports the listener as enabled.
        if (NotificationHelper.isListenerEnabled(this)) {
            startNotificationListenerService()
        }
        WorkScheduler.scheduleFixDb(this)

        // Prompts again after a return to the foreground, unless a prompt is already under way,
        // the last success was under five seconds ago, or this resume follows a recreation.
        if (!authenticated && !restored) {
            authenticationUtil.authenticate(this, false)
        }

        // Cleared so that later resumes are gated normally.
        restored = false
    }

    private fun startNotificationListenerService() {
        val intent = Intent(this, AppNotificationListenerService::class.java)
        AppNotificationListenerService.startListenerService(this, intent)
    }

    // Applies side and bottom insets as margins and passes only the top inset on
    private object InsetsListener : View.OnApplyWindowInsetsListener {

        /**
         * Left, right and bottom insets become margins on the content view, and the top margin
         * stays 0 so content sits under the status bar. The insets passed on keep only the top
         * value. For example, insets of 0,24,0,48 give margins 0,0,0,48 and forward 0,24,0,0.
         */
        override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
            (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
                setMargins(insets.systemWindowInsetLeft, 0,
                    insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
                view.layoutParams = this
            }
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, insets.systemWindowInsetTop, 0, 0))
                    .build()
            } else {
                @Suppress("DEPRECATION")
                insets.replaceSystemWindowInsets(
                    0, insets.systemWindowInsetTop, 0, 0)
            }
        }

    }

    fun setAuthenticated(authenticated: Boolean) {
        this.authenticated = authenticated
    }

    /**
     * The cover hides the content while the prompt is pending. Setting authenticated here stops a
     * resume during the prompt from starting another one.
     */
    override fun onPrepare() {
        findViewById<View?>(ResourceIds.authenticationCover)?.let { it.isVisible = true }

        authenticated = true
    }

    override fun onSuccess() {
        findViewById<View?>(ResourceIds.authenticationCover)?.let { it.isVisible = false }

        // Resumes in the next five seconds do not prompt again; after that, the next resume does.
        // If contentView is null the reset is never posted.
        contentView?.postDelayed({
            setAuthenticated(false)
        }, 5000L)
    }

    override fun onCancelled() {
        // Cancelling the prompt closes the activity.
        finish()
    }

    /**
     * The root view of the fragment now in the container, or null before any fragment is added or
     * while its view does not exist.
     */
    val containerView: View?
        get() {
            return supportFragmentManager.findFragmentById(R.id.container)?.view
        }

    val contentView: View?
        get() {
            return findViewById<View?>(android.R.id.content)
        }

    /**
     * Shows a snackbar with an action that opens the imported file's app list. Null values are
     * ignored.
     */
    private inner class ImportObserver : Observer<BackupFile?> {

        override fun onChanged(backupFile: BackupFile?) {
            backupFile?.let { file ->
                containerView?.showSnackbar(R.string.import_complete) {
                    setAction(R.string.view) {
                        startFragment(AppListFragment.newInstance(file))
                    }
                }
            }
        }

    }

    companion object {

        fun createAppListFragment(): AppListFragment =
            AppListFragment.newInstance()

    }

}
