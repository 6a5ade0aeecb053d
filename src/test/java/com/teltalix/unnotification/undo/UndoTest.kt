/*
 * Robolectric tests of the undo path for notifications the user dismisses, and of the tile, the
 * boot receiver and the foreground service start. Removals go in through onNotificationRemoved.
 * The test then advances main-looper time past a debounce, and the undo notifications posted under
 * NotificationHelper.undoTag are told apart from reposted originals, which carry a null tag.
 * Firing an undo notification's action PendingIntents then shows what each action does. reset
 * clears the static AppPreferences instance, the service instance, NotificationHelper's static
 * undo queue and Application.app.intents before it creates a new service, because these statics
 * outlive a test.
 */
package com.teltalix.unnotification.undo

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.NotificationListenerService.REASON_APP_CANCEL
import android.service.notification.NotificationListenerService.REASON_CANCEL
import android.service.notification.NotificationListenerService.REASON_CANCEL_ALL
import android.service.notification.NotificationListenerService.REASON_CLICK
import android.service.notification.NotificationListenerService.REASON_GROUP_SUMMARY_CANCELED
import android.service.notification.NotificationListenerService.REASON_SNOOZED
import android.service.notification.NotificationListenerService.REASON_TIMEOUT
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import com.teltalix.unnotification.Application
import com.teltalix.unnotification.R
import com.teltalix.unnotification.notification.NotificationHelper
import com.teltalix.unnotification.notification.NotificationQueue
import com.teltalix.unnotification.receiver.BootCompleteReceiver
import com.teltalix.unnotification.service.AppNotificationListenerService
import com.teltalix.unnotification.service.LastNotificationTileService
import com.teltalix.unnotification.util.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Undo of dismissed notifications, the tile, boot and the foreground service. */
@RunWith(RobolectricTestRunner::class)
class UndoTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the shadow of the current NotificationManager.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var service: AppNotificationListenerService

    @Before
    fun reset() {
        AppPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppNotificationListenerService.instance = null
        (NotificationHelper::class.java.getDeclaredField("undoQueue").apply { isAccessible = true }
            .get(null) as NotificationQueue).pendingNotifications.clear()
        Application.app.intents.clear()
        // Created last, so the new service starts after every static has been cleared.
        service = Robolectric.setupService(AppNotificationListenerService::class.java)
    }

    /**
     * Titles are "N<id>", and the group defaults to "g", so removals from one package batch
     * together. Passing group = null makes each removal ungrouped.
     */
    private fun sbn(pkg: String, id: Int, group: String? = "g", tag: String? = null): StatusBarNotification {
        val n = NotificationCompat.Builder(app, "c").setSmallIcon(R.drawable.ic_restore)
            .setContentTitle("N$id").setGroup(group).build()
        return StatusBarNotification(pkg, pkg, id, tag, 0, 0, n, Process.myUserHandle(), null, 0L)
    }

    private fun remove(pkg: String, id: Int, reason: Int, group: String? = "g") =
        service.onNotificationRemoved(sbn(pkg, id, group), null, reason)

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Undo notifications carry undoTag. Reposted originals come from sbn with a null tag, so
     * posted(null) finds them.
     */
    private fun posted(tag: String?) = nm.activeNotifications.filter { it.tag == tag }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    private fun fire(pendingIntent: PendingIntent) {
        // send() only queues the broadcast on the main looper, so idle() is needed to run its
        // receiver before any check.
        pendingIntent.send()
        idle()
    }

    @Test
    fun twoDismissalsGiveOneUndoNotificationWhoseUndoRepostsBoth() {
        // The timeout is given in seconds and shows up as 7000 ms in timeoutAfter.
        AppPreferences[app].notificationTimeout = 7
        remove(A, 1, REASON_CANCEL)
        remove(A, 2, REASON_CANCEL)
        // 500 ms passes the debounce. The debounce test shows that 400 ms after the last removal
        // is not enough.
        idle(500)

        val undo = posted(NotificationHelper.undoTag).single().notification
        assertEquals(app.getString(R.string.undo_number_notification_question, 2), undo.title())
        assertEquals(7000L, undo.timeoutAfter)
        assertEquals(listOf("Undo", "Ignore app"), undo.actions.map { it.title.toString() })

        fire(undo.actions[0].actionIntent)
        // Undo reposts both originals with their ids and titles and removes the undo notification.
        assertEquals(listOf(1, 2), posted(null).map { it.id }.sorted())
        assertEquals(listOf("N1", "N2"), posted(null).map { it.notification.title() }.sorted())
        assertTrue(posted(NotificationHelper.undoTag).isEmpty())
    }

    @Test
    fun ignoreAppBlacklistsItAndItsRemovalsPostNothing() {
        remove(A, 1, REASON_CANCEL)
        idle(500)
        // Action index 1 is "Ignore app". It must blacklist A and also clear the undo
        // notification.
        fire(posted(NotificationHelper.undoTag).single().notification.actions[1].actionIntent)
        assertTrue(A in AppPreferences[app].getBlacklistedPackageNames())
        assertTrue(posted(NotificationHelper.undoTag).isEmpty())

        remove(A, 2, REASON_CANCEL)
        idle(500)
        assertTrue(posted(NotificationHelper.undoTag).isEmpty())
    }

    @Test
    fun onlyUserDismissalsCount() {
        // Six ungrouped removals, each with its own reason and its own index as id. The assertion
        // of 2 fixes how many of these reasons produce an undo notification.
        listOf(REASON_APP_CANCEL, REASON_CLICK, REASON_SNOOZED, REASON_TIMEOUT, REASON_CANCEL_ALL,
            REASON_GROUP_SUMMARY_CANCELED).forEachIndexed { i, reason -> remove(A, i, reason, group = null) }
        idle(500)
        // Ungrouped, each counted removal gets an undo notification of its own.
        assertEquals(2, posted(NotificationHelper.undoTag).size)
    }

    @Test
    fun debounceRestartsOnEachRemovalAndBatchIsGroupedByGroupKey() {
        installApp(B, "Bee")
        // A1 at 0 ms, then A2 and B3 at 400 ms. Nothing is posted at 800 ms, but undos appear at
        // 900 ms, so each removal restarts the 500 ms wait.
        remove(A, 1, REASON_CANCEL)
        idle(400)
        remove(A, 2, REASON_CANCEL)
        remove(B, 3, REASON_CANCEL)
        idle(400)
        assertTrue(posted(NotificationHelper.undoTag).isEmpty())
        idle(100)

        // A and B both use group "g" yet get separate undos, so the batch key includes the
        // package. A's two removals share one undo with the count title, and B's single removal
        // gets the plain question.
        val undos = posted(NotificationHelper.undoTag).map { it.notification }.sortedBy { it.title() }
        assertEquals(listOf(app.getString(R.string.undo_number_notification_question, 2),
            app.getString(R.string.undo_notification_question)), undos.map { it.title() })
        // The undo text carries the removed app's label, which installApp set to "Bee".
        assertEquals("Bee", undos[1].extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun tileOnlyPostsNoUndoNotificationAndTileClickReposts() {
        AppPreferences[app].isUsingQuickSettingsTileOnly = true
        remove(A, 1, REASON_CANCEL)
        idle(500)
        // In tile-only mode no notification of any kind is posted for the removal.
        assertTrue(nm.activeNotifications.isEmpty())

        // A tile click reposts the last removal with its original id.
        Robolectric.setupService(LastNotificationTileService::class.java).onClick()
        idle()
        assertEquals(listOf(1), posted(null).map { it.id })
    }

    @Test
    fun fifthDismissalOfOwnUndoNotificationPromptsOnceAndPromptTurnsTileOnlyOn() {
        // The app's own package plus undoTag make each removal look like the user dismissing one
        // of this app's undo notifications.
        val dismissOwn = { id: Int -> service.onNotificationRemoved(sbn(app.packageName, id, tag = NotificationHelper.undoTag), null, REASON_CANCEL) }
        (1..4).forEach(dismissOwn)
        // Checked before any idle: four such dismissals post nothing.
        assertTrue(nm.activeNotifications.isEmpty())
        (5..6).forEach(dismissOwn)
        idle(500)
        // The fifth and sixth dismissals together produce a single prompt, so it is shown only
        // once.
        val prompt = nm.activeNotifications.single().notification
        assertEquals(app.getString(R.string.are_undos_annoying), prompt.title())

        // Tapping the prompt's content intent turns tile-only mode on.
        fire(prompt.contentIntent)
        assertTrue(AppPreferences[app].isUsingQuickSettingsTileOnly)
    }

    @Test
    fun bootStartsServiceOnlyWithListenerAccessInTheForegroundPerPreference() {
        // Written, not left unset, so NotificationManagerCompat drops an earlier test's cached access
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        BootCompleteReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Without listener access the boot receiver starts no service.
        assertNull(shadowOf(app).nextStartedService)

        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, AppNotificationListenerService::class.java).flattenToString())
        BootCompleteReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(AppNotificationListenerService::class.java.name,
            shadowOf(app).nextStartedService.component?.className)

        // In the foreground only while the preference is on
        val starts = mutableListOf<String>()
        // Records which start method the receiver calls instead of starting anything. It starts in
        // the foreground by default, and with a plain start once the preference is false.
        val context = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent?): ComponentName? = null.also { starts += "foreground" }
            override fun startService(service: Intent?): ComponentName? = null.also { starts += "plain" }
        }
        BootCompleteReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.key_use_foreground_service), false).commit()
        BootCompleteReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        // The first entry is recorded while the preference still has its default value, which
        // shows that the default is the foreground start.
        assertEquals(listOf("foreground", "plain"), starts)
    }

    @Test
    fun startCommandFollowsForegroundPreference() {
        // With the default preference the start command puts the service in the foreground using
        // NotificationHelper.foregroundId.
        service.onStartCommand(null, 0, 1)
        assertEquals(NotificationHelper.foregroundId, shadowOf(service).lastForegroundNotificationId)
        assertFalse(shadowOf(service).isForegroundStopped)

        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.key_use_foreground_service), false).commit()
        // Once the preference is off, the next start command takes the service out of the
        // foreground.
        service.onStartCommand(null, 0, 2)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    private fun installApp(pkg: String, label: String) {
        // Installs a package whose label the undo notification text then shows.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
    }

    private companion object {
        const val A = "com.example.a"
        const val B = "com.example.b"
    }
}
