/*
 * Batches notifications handed to addToQueue and, once 500 ms pass with no new arrival, turns them
 * into undo notifications through NotificationHelper. Each add appends to the shared
 * pendingNotifications list, then cancels and restarts a delayed coroutine on a main-thread scope,
 * so a burst of adds leads to one processQueue run. processQueue groups the list by notification
 * group key, shows one undo notification per group and empties the list.
 */
package com.teltalix.unnotification.notification

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.service.notification.NotificationListenerService.REASON_CANCEL_ALL
import com.teltalix.unnotification.Application
import com.teltalix.unnotification.util.logD
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * A queue that collects notifications and processes them together after a short delay
 */
@TargetApi(Build.VERSION_CODES.O)
class NotificationQueue : CoroutineScope {

    private val scope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Holds the pending delayed run so the next add can cancel it; null until the first add.
     */
    private var job: Job? = null
    val pendingNotifications = arrayListOf<PendingNotification>()

    fun addToQueue(context: Context, notification: PendingNotification) {
        logD("Adding to queue, cancelling current job $job")
        pendingNotifications += notification
        // Cancelling restarts the wait: adds at 0, 300 and 600 ms lead to a single run at about
        // 1100 ms covering all three.
        job?.cancel()
        job = launch {
            logD("Waiting 500ms")
            delay(500)
            logD("Processing ${pendingNotifications.size} pending notifications")
            // Uses the context passed by the most recent add.
            processQueue(context)
        }
    }

    private fun processQueue(context: Context) = synchronized(pendingNotifications) {
        Application.app.intents.clear()
        // Grouping keeps arrival order within each group; for example keys a, b, a give group a
        // with two items and group b with one.
        val groups = pendingNotifications.groupBy { it.notification.groupKey }
        groups.forEach { (_, group) ->
            logD("Undoing notifications of group ${group.first().notification.groupKey}")

            val outerGroup = groups.values.size > 1

            NotificationHelper.showUndoNotification(
                context = context,
                sbns = group.map { it.notification }
            )

            // Each shown group leaves the pending list, so later steps see only items not yet
            // handled.
            pendingNotifications -= group
        }

        // Items whose reason is REASON_CANCEL_ALL share a single undo notification.
        val cancelAllNotifications = pendingNotifications.filter { it.reason == REASON_CANCEL_ALL }
        val cancelAllSbns =
            cancelAllNotifications.map { it.notification }
        if (cancelAllSbns.isNotEmpty()) {
            NotificationHelper.showUndoNotification(
                context = context,
                sbns = cancelAllSbns
            )
            pendingNotifications.removeAll { it.reason == REASON_CANCEL_ALL }
        }
        // Each remaining item gets its own undo notification.
        pendingNotifications.forEach {
            NotificationHelper.showUndoNotification(
                context = context,
                sbns = listOf(it.notification)
            )
        }
        pendingNotifications.clear()
    }
}
