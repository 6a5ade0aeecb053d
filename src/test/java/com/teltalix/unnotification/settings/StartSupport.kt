package com.teltalix.unnotification.settings

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import com.teltalix.unnotification.R
import com.teltalix.unnotification.service.AppNotificationListenerService
import com.teltalix.unnotification.ui.MainActivity
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.setUpActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Shared by this folder's tests: a clean start, the launch, the looper and what the screen shows.

val app get() = RuntimeEnvironment.getApplication()
val prefs get() = AppPreferences[app]

/**
 * AppPreferences, the listener-access cache of NotificationManagerCompat and the night mode outlive a test.
 */
fun freshStart() {
    AppPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    grantAccess(false)
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
}

fun grantAccess(granted: Boolean) = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        if (granted) ComponentName(app, AppNotificationListenerService::class.java).flattenToString() else "")

fun launch(link: String? = null): MainActivity {
    val intent = Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java).apply { link?.let { data = Uri.parse(it) } }
    return setUpActivity(MainActivity::class.java, intent).get().also { idle() }
}

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper (and lets background work finish) until [done] holds. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        idle(20)
        Thread.sleep(10)
    }
}

/** Lets an activity of another app answer [action] (with [scheme] data when given). */
fun resolvable(action: String, scheme: String? = null) {
    val component = ComponentName("com.example.other", "com.example.other.Handler")
    shadowOf(app.packageManager).addActivityIfNotPresent(component)
    shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        scheme?.let { addDataScheme(it) }
    })
}

val MainActivity.screen: Fragment? get() = supportFragmentManager.findFragmentById(R.id.container)

fun MainActivity.snackbar(): String? =
        findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
