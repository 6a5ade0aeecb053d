/*
 * Top-level helpers shared by the log tests: a handle to the Robolectric application, a reset of
 * persisted state, a switch for listener access through the secure setting, fake installed apps,
 * and notifications built and handed straight to AppNotificationListenerService. Posting skips the
 * system notification manager, so the service's onNotificationPosted is the entry point and its
 * database writes finish later. rows() reads the log back, and waitUntil pumps the main looper
 * until a condition holds.
 */
package com.teltalix.unnotification.log

import android.app.Notification
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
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
import java.util.concurrent.TimeUnit

// Shared by this folder's tests: posting as the system does, and reading the log back.

val app get() = RuntimeEnvironment.getApplication()

/**
 * DefaultDatabase, AppPreferences and the listener-access cache outlive a test, so each test here starts
 * and ends with an empty log, default preferences and no listener access.
 */
fun resetLog() {
    // Every row is read and then deleted, so the log starts empty whatever earlier tests stored.
    runBlocking { DefaultDatabase.dao.deleteNotifications(DefaultDatabase.dao.getAllNotifications()) }
    AppPreferences[app].run {
        clearBlacklist()
        isOnboarded = false
        isDidShowNotifLogMessage = false
        // Auto-delete goes back to 3 days.
        autoDeleteTimeUnit = AppPreferences.TimeUnit.DAYS
        autoDeleteTimeValue = 3
    }
    setAccess(false)
}

/**
 * The setting holds the flattened names of the enabled listener components. Granting writes this
 * app's listener service there; revoking clears the entry.
 */
fun setAccess(granted: Boolean) = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        if (granted) ComponentName(app, AppNotificationListenerService::class.java).flattenToString() else "")

/**
 * The fake package gets a nonLocalizedLabel, which the package manager returns as its label, so
 * rows show "Chat" or "News".
 */
fun installApp(pkg: String, label: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
    packageName = pkg
    applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
})

fun notification(build: NotificationCompat.Builder.() -> Unit): Notification =
        NotificationCompat.Builder(app, "channel").setSmallIcon(R.drawable.ic_restore).apply(build).build()

fun bitmap(size: Int = 8): Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

/** Hands the notification to the listener service's onNotificationPosted, as the system does. */
fun post(pkg: String, id: Int, n: Notification) {
    // A new service instance is set up on every call. The StatusBarNotification uses the package
    // as both package and op package, a null tag, uid and pid 0, the current user and the current
    // time as post time.
    Robolectric.setupService(AppNotificationListenerService::class.java).onNotificationPosted(
            StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis()))
}

/**
 * For example, minutesAgo(2) is 120,000 ms before now.
 */
private fun minutesAgo(m: Long) = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(m)

/** Chat: plain, big text, inbox and messaging (newest first); News: big picture. */
fun postEachStyle() {
    post("com.example.chat", 1, notification {
        setContentTitle("Hi").setContentText("Hello").setSubText("Work").setCategory(Notification.CATEGORY_EMAIL)
                .setColor(0xFF00AA00.toInt()).setLargeIcon(bitmap()).setWhen(minutesAgo(1))
    })
    post("com.example.chat", 2, notification {
        setContentTitle("Long").setStyle(NotificationCompat.BigTextStyle().bigText("All of it").setSummaryText("Sum")).setWhen(minutesAgo(2))
    })
    post("com.example.chat", 3, notification {
        setContentText("2 new").setStyle(NotificationCompat.InboxStyle().addLine("one").addLine("two")).setWhen(minutesAgo(3))
    })
    post("com.example.chat", 4, notification {
        setStyle(NotificationCompat.MessagingStyle(Person.Builder().setName("Me").build()).setConversationTitle("Team")
                .addMessage("first", 1000, Person.Builder().setName("Ann").build())
                .addMessage("second", 2000, Person.Builder().setName("Bob").build())).setWhen(minutesAgo(4))
    })
    post("com.example.news", 5, notification {
        setContentTitle("Photo").setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap(16)).bigLargeIcon(bitmap(12)).setBigContentTitle("Big"))
                .setWhen(minutesAgo(30))
    })
    // Returns only once all five rows are stored, so callers can launch straight away.
    waitUntil { rows().size == 5 }
}

fun rows(): List<LocalNotification> = runBlocking { DefaultDatabase.dao.getAllNotifications() }

/** Runs the main looper (and lets background work finish) until [done] holds. */
fun waitUntil(done: () -> Boolean) {
    // There is a 20 s cap; check then throws IllegalStateException with "Timed out waiting"
    // instead of hanging the test run.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        // idleFor moves the main looper clock on by 20 ms and runs due tasks; the real sleep lets
        // background threads make progress between polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}
