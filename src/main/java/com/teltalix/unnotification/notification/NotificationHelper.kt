/*
 * Builds, posts and cancels the app's notifications: the foreground-service notice, backup
 * progress, the prompt to turn off undos, and undo prompts for notifications the listener
 * captured. Every builder targets one of four channel ids, so on API 26+
 * createNotificationChannels must run before posting, and most entry points call it themselves.
 * Captured StatusBarNotifications pass through rebuildWithChannel, which turns them into
 * dismissible copies on this app's channels. Those copies go either into an Undo broadcast or
 * straight back to the shade as restored notifications. Notifications are also saved to
 * DefaultDatabase on a background coroutine, and the single undoQueue is shared by every caller of
 * enqueueUndo.
 */
package com.teltalix.unnotification.notification

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.notification.StatusBarNotification
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.crashlytics.android.Crashlytics
import com.teltalix.unnotification.Application
import com.teltalix.unnotification.R
import com.teltalix.unnotification.isGroupSummary
import com.teltalix.unnotification.isOngoing
import com.teltalix.unnotification.database.DefaultDatabase
import com.teltalix.unnotification.receiver.BlacklistReceiver
import com.teltalix.unnotification.receiver.TurnOffUndoReceiver
import com.teltalix.unnotification.receiver.UndoNotificationReceiver
import com.teltalix.unnotification.service.AppNotificationListenerService
import com.teltalix.unnotification.ui.MainActivity
import com.teltalix.unnotification.util.AppPreferences
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object NotificationHelper {
    /**
     * Each builder below names one of these ids, and createNotificationChannels registers all four
     * under the same ids.
     */
    private var foregroundChannelId = "foreground"
    private var regularChannelId = "regular"
    private var backupsChannelId = "backups"
    private var unsnoozedChannelId = "unsnoozed"
    val foregroundId = 1
    val summaryId = 2
    /**
     * The undo prompt is posted with this tag, so cancelling it needs both this tag and the
     * prompt's id.
     */
    const val undoTag = "undo"
    /**
     * The only queue instance; every enqueueUndo call from any caller adds to it.
     */
    private val undoQueue = NotificationQueue()

    fun getUndoTag(): String = undoTag

    /**
     * Shows the prompt at most once: the preference flag is set before posting, so later calls
     * find it true and do nothing.
     */
    fun showTurnOffUndoNotification(context: Context) {
        val prefs = AppPreferences[context]
        if (!prefs.isUndosAnnoying) {
            AppPreferences[context].isUndosAnnoying = true

            createNotificationChannels(context)

            val turnOffIntent = Intent(context, TurnOffUndoReceiver::class.java)
            // A random request code gives this PendingIntent its own slot; FLAG_UPDATE_CURRENT
            // replaces the extras if an identical intent with that code already exists.
            val turnOffPendingIntent = PendingIntent.getBroadcast(
                context,
                randomId(),
                turnOffIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            val notification = NotificationCompat.Builder(context, regularChannelId)
                .setContentTitle(context.getString(R.string.are_undos_annoying))
                .setContentText(context.getString(R.string.tap_here_to_turn_off_undo_feature))
                .setColor(context.getColor(R.color.colorPrimary))
                .setSmallIcon(R.drawable.ic_restore)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(turnOffPendingIntent)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle()
                    .bigText(context.getString(R.string.tap_here_to_turn_off_undo_feature))
                )
                .build()
            // Posted untagged under a fresh random id, so it adds a new notification and does not
            // replace any other.
            postNotificationWithTag(context, notification, randomId())
        }
    }

    /**
     * Returns the notification without posting it; tapping it opens MainActivity.
     */
    fun buildForegroundNotification(context: Context): Notification {
        createNotificationChannels(context)
        val intent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(context, randomId(), intent, 0)

        return NotificationCompat.Builder(context, foregroundChannelId)
            .setContentTitle(context.getString(R.string.listening_for_notifications))
            .setSmallIcon(R.drawable.ic_restore)
            .setContentText(context.getString(R.string.app_is_in_background))
            .setColor(context.getColor(R.color.colorPrimary))
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Safe to call repeatedly: creating a channel whose id already exists keeps the user's
     * settings for it. Below API 26 there are no channels, and the method does nothing.
     */
    fun createNotificationChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = NotificationManagerCompat.from(context)
            val regularChannel = NotificationChannel(
                regularChannelId,
                context.getString(R.string.undone_notification),
                NotificationManager.IMPORTANCE_DEFAULT
            )
                .apply {
                    description = context.getString(R.string.undone_notification_channel_desc)
                }
            val foregroundChannel =
                NotificationChannel(
                    foregroundChannelId,
                    context.getString(R.string.foreground),
                    NotificationManager.IMPORTANCE_LOW
                )
            val backupsChannel = NotificationChannel(
                backupsChannelId,
                context.getString(R.string.backups),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = context.getString(R.string.backups_channel_desc)
            }
            val unsnoozedChannel = NotificationChannel(
                unsnoozedChannelId,
                context.getString(R.string.unsnoozed_notifications),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.unsnoozed_notification_channel_desc)
            }
            notificationManager.createNotificationChannels(
                listOf(
                    regularChannel,
                    foregroundChannel,
                    backupsChannel,
                    unsnoozedChannel
                )
            )
        }
    }

    /**
     * A null context gives false. Otherwise the method checks whether this package name appears
     * among the packages granted notification-listener access.
     */
    fun isListenerEnabled(context: Context?): Boolean {
        if (context != null) {
            return NotificationManagerCompat.getEnabledListenerPackages(context)
                .contains("com.teltalix.unnotification")
        }
        return false
    }

    /**
     * With max and progress both 0, the bar is an indeterminate spinner when isIndeterminate is
     * true; when it is false, no bar is shown.
     */
    fun buildBackupNotification(
        context: Context,
        @StringRes titleRes: Int,
        contentString: String?,
        isIndeterminate: Boolean
    ): Notification {
        createNotificationChannels(context)
        return NotificationCompat.Builder(context, backupsChannelId)
            .setContentTitle(context.getString(titleRes))
            .setContentText(contentString)
            .setSmallIcon(R.drawable.ic_save)
            .setColor(context.getColor(R.color.colorPrimary))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setProgress(0, 0, isIndeterminate)
            .build()
    }

    /**
     * Non-negative ids from 0 up to Int.MAX_VALUE - 1; also used as PendingIntent request codes.
     */
    private fun randomId(): Int {
        return Random.nextInt(0, Int.MAX_VALUE)
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun enqueueUndo(context: Context, sbn: StatusBarNotification, reason: Int) {
        // Wraps the notification and its reason code into a PendingNotification before queueing
        // it.
        undoQueue.addToQueue(context, PendingNotification(sbn, reason))
    }

    /**
     * Returns at once; the database work runs on Dispatchers.Default in a new scope per call. The
     * SupervisorJob means a failed save does not cancel anything else.
     */
    fun saveNotificationLocally(context: Context, sbn: StatusBarNotification) {
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            // Ongoing notifications update their last saved copy instead of adding another one
            if (!sbn.notification.isOngoing()) {
                DefaultDatabase.saveNotification(context, sbn)
            } else {
                // Only the most recent saved copy is rewritten, so an ongoing notification keeps a
                // single row as it updates.
                val lastKnownNotification = DefaultDatabase.getLastKnownNotification(sbn)
                if (lastKnownNotification != null) {
                    DefaultDatabase.updateNotification(context, lastKnownNotification, sbn)
                } else {
                    DefaultDatabase.saveNotification(context, sbn)
                }
            }
        }
    }

    /**
     * The defaults depend on the list size: with 3 notifications the title shows "3" and no app
     * name is shown; with exactly 1, no number is shown and the app name appears as the text. An
     * empty list does nothing.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun showUndoNotification(
        context: Context,
        sbns: List<StatusBarNotification>,
        timeoutMultiplier: Long = 1,
        disableTimeout: Boolean = false,
        showTitleNum: Boolean = sbns.size > 1,
        showAppName: Boolean = sbns.size == 1,
        hideBlacklist: Boolean = false
    ) {
        if (sbns.isNotEmpty()) {
            createNotificationChannels(context)
            val prefs = AppPreferences[context]
            val notificationId = randomId()
            // Built before the quick-settings check, so the intent is recorded in
            // Application.app.intents even when no notification is posted.
            val undoPendingIntent = buildUndoIntent(context, sbns, notificationId)
            if (!prefs.isUsingQuickSettingsTileOnly) {
                val title =
                    if (showTitleNum) context.getString(
                        R.string.undo_number_notification_question,
                        sbns.size
                    ) else context.getString(R.string.undo_notification_question)
                val subText =
                    if (showAppName) getAppLabel(context, sbns.first().packageName) else null
                val notificationBuilder =
                    NotificationCompat.Builder(context, regularChannelId).apply {
                        setContentTitle(title)
                        setSmallIcon(R.drawable.ic_restore)
                        setContentText(subText)
                        setAutoCancel(true)
                        setColor(context.getColor(R.color.colorPrimary))
                        setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        setContentIntent(undoPendingIntent)
                        if (!disableTimeout) {
                            // The timeout is the preference in seconds, converted to milliseconds
                            // and then scaled. For example, a timeout of 10 with a multiplier of 3
                            // gives 10,000 × 3 = 30,000 ms before the system removes the prompt.
                            setTimeoutAfter(
                                TimeUnit.SECONDS.toMillis(
                                    AppPreferences[context].notificationTimeout
                                        .toLong()
                                ) * timeoutMultiplier
                            )
                        }
                        // The Undo action and a tap on the body fire the same PendingIntent.
                        addAction(
                            NotificationCompat.Action.Builder(
                                R.drawable.ic_undo,
                                context.getString(R.string.undo),
                                undoPendingIntent
                            )
                                .build()
                        )
                        if (!hideBlacklist) {
                            // Only the first notification's package is offered for ignoring, even
                            // when the prompt covers several notifications.
                            val blacklistPendingIntent = buildBlacklistIntent(
                                context,
                                sbns.first(),
                                notificationId
                            )
                            addAction(
                                NotificationCompat.Action.Builder(
                                    R.drawable.ic_cancel,
                                    context.getString(R.string.ignore_app),
                                    blacklistPendingIntent
                                )
                                    .build()
                            )
                        }
                    }
                val notification = notificationBuilder.build()
                // The undo tag is part of the notification's identity, so the Undo and Ignore-app
                // receivers cancel it with this tag.
                postNotificationWithTag(context, notification, notificationId, undoTag)
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun postNotification(context: Context, notification: Notification, id: Int) {
        createNotificationChannels(context)
        postNotificationWithTag(context, notification, id)
    }

    /**
     * recoverBuilder rebuilds a Notification.Builder from the captured notification. The copy then
     * gets the app's label as subtext, is moved to the given channel and is made dismissible by
     * clearing the ongoing flag. The group-summary flag is set from the original notification.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun rebuildWithChannel(
        context: Context,
        sbn: StatusBarNotification,
        channelId: String = regularChannelId
    ): Notification {
        val originalNotification = sbn.notification
        return Notification.Builder.recoverBuilder(context, originalNotification).apply {
            setSubText(getAppLabel(context, sbn.packageName))
            setChannelId(channelId)
            setOngoing(false)
            setGroupSummary(originalNotification.isGroupSummary())
        }.build()
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun restoreNotification(context: Context, sbn: StatusBarNotification) {
        postNotificationWithTag(
            context,
            rebuildWithChannel(
                context,
                sbn,
                channelId = unsnoozedChannelId
            ),
            randomId()
        )
        sbn.key?.let { AppNotificationListenerService.instance?.trackedPackages?.add(it) }
    }

    /**
     * Wraps BlacklistReceiver's intent, which carries the prompt id and the package, in a
     * broadcast PendingIntent with a random request code.
     */
    fun buildBlacklistIntent(
        context: Context,
        sbn: StatusBarNotification,
        notificationId: Int
    ): PendingIntent {
        val blacklistIntent =
            BlacklistReceiver.createIntent(context, notificationId, sbn.packageName)
        return PendingIntent.getBroadcast(
            context,
            randomId(),
            blacklistIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Scans every installed package for an exact name match and returns its application label. The
     * result is null when nothing matches, or when any Throwable is thrown, which is logged to
     * Crashlytics.
     */
    fun getAppLabel(context: Context, packageName: String): CharSequence? {
        try {
            return context.packageManager.getInstalledPackages(0)
                .firstOrNull { it.packageName == packageName }?.let {
                    context.packageManager.getApplicationLabel(it.applicationInfo)
                }
        } catch (t: Throwable) {
            Crashlytics.logException(t)
            return null
        }
    }

    /**
     * A null tag posts untagged; posting again with the same tag and id replaces the earlier
     * notification.
     */
    fun postNotificationWithTag(context: Context, notification: Notification, id: Int, tag: String? = null) {
        NotificationManagerCompat.from(context).notify(tag, id, notification)
    }

    /**
     * Removes only a notification whose tag and id both match, so undo prompts must be cancelled
     * with undoTag.
     */
    fun cancelNotification(context: Context, notificationId: Int, tag: String? = null) {
        NotificationManagerCompat.from(context).cancel(tag, notificationId)
    }

    /**
     * Each captured notification is rebuilt on the regular channel. Its original id is passed in a
     * second list in the same order, so index i in one list matches index i in the other.
     */
    @TargetApi(Build.VERSION_CODES.O)
    fun buildUndoIntent(
        context: Context,
        sbns: List<StatusBarNotification>,
        notificationId: Int
    ): PendingIntent {
        val undoIntent = UndoNotificationReceiver.createIntent(
            context,
            sbns.map { rebuildWithChannel(context, it) },
            sbns.map { it.id },
            notificationId
        )
        // The raw Intent is recorded app-wide before being wrapped, so every undo prompt built
        // here leaves an entry in Application.app.intents.
        Application.app.intents.add(undoIntent)
        return PendingIntent.getBroadcast(
            context,
            randomId(),
            undoIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
