package com.teltalix.unnotification.log

import android.app.Notification
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import com.teltalix.unnotification.R
import com.teltalix.unnotification.database.DefaultDatabase
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.service.AppNotificationListenerService
import com.teltalix.unnotification.util.AppPreferences
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Shared by this folder's tests: posting as the system does, and reading the log back.

val app get() = RuntimeEnvironment.getApplication()

/** The log and the ignore list outlive a test (DefaultDatabase and AppPreferences are singletons). */
fun resetLog() {
    runBlocking { DefaultDatabase.dao.deleteNotifications(DefaultDatabase.dao.getAllNotifications()) }
    AppPreferences[app].clearBlacklist()
}

fun installApp(pkg: String, label: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
    packageName = pkg
    applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
})

fun notification(build: NotificationCompat.Builder.() -> Unit): Notification =
        NotificationCompat.Builder(app, "channel").setSmallIcon(R.drawable.ic_restore).apply(build).build()

fun bitmap(size: Int = 8): Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

/** Hands the notification to the listener service's onNotificationPosted, as the system does. */
fun post(pkg: String, id: Int, n: Notification) {
    Robolectric.setupService(AppNotificationListenerService::class.java).onNotificationPosted(
            StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis()))
}

fun rows(): List<LocalNotification> = runBlocking { DefaultDatabase.dao.getAllNotifications() }

/** Runs the main looper (and lets background work finish) until [done] holds. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}
