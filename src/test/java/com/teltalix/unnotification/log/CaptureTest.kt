/*
 * Posts notifications under Robolectric through shared helpers and reads the stored rows back to
 * check what the listener stored. setUp and tearDown both reset the log, so each test starts and
 * ends with no rows. Two apps are installed before each test, which gives posted notifications an
 * app name to resolve. After posting, each test polls rows with waitUntil instead of reading at
 * once, and a test that expects rows to stay absent also sleeps after the first row appears.
 */
package com.teltalix.unnotification.log

import android.app.Notification
import com.teltalix.unnotification.database.counts.LocalNotification.Style
import com.teltalix.unnotification.util.AppPreferences
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/** AppNotificationListenerService.onNotificationPosted stores what it should, and only that. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {

    @Before
    fun setUp() {
        resetLog()
        installApp("com.example.chat", "Chat")
        installApp("com.example.news", "News")
    }

    @After
    fun tearDown() = resetLog()

    @Test
    fun storesEachStyleWithItsFields() {
        postEachStyle()

        // Rows are keyed by notification id, and getValue fails the test if a posted style was not
        // stored.
        val byId = rows().associateBy { it.notificationId }
        byId.getValue(1).run {
            // Fields are compared as one list so a mismatch shows them all together; the first row
            // is plain and carries Style.NORMAL.
            assertEquals(listOf("Chat", "Hi", "Hello", "Work", Notification.CATEGORY_EMAIL, 0xFF00AA00.toInt(), Style.NORMAL),
                    listOf(appName, contentTitle, contentText, subText, category, color, style))
            assertNotNull("large icon", largeIcon?.iconCompat)
            assertNotNull("small icon", smallIcon?.iconCompat)
        }
        byId.getValue(2).run { assertEquals(listOf(Style.BIG_TEXT, "All of it", "Sum"), listOf(style, bigText, summaryText)) }
        byId.getValue(3).run {
            assertEquals(listOf(Style.INBOX, "2 new"), listOf(style, contentText))
            assertArrayEquals(arrayOf("one", "two"), inboxLines)
            // The row, which holds an array of inbox lines, equals a fresh read of the same row.
            assertEquals("read again", this, rows().single { it.notificationId == 3 })
        }
        byId.getValue(4).run {
            assertEquals(listOf(Style.MESSAGING, "Team"), listOf(style, conversationTitle))
            // Messages keep the order they were posted in, and each keeps its sender's name.
            assertEquals(listOf("first" to "Ann", "second" to "Bob"), messages?.map { it.text to it.personName })
        }
        byId.getValue(5).run {
            assertEquals(listOf("News", "Photo", Style.BIG_PICTURE, "Big"), listOf(appName, contentTitle, style, bigContentTitle))
            assertNotNull("big picture", bigPicture)
            // The big picture's large icon is kept as an image 12 pixels wide.
            assertEquals(12, bigPictureLargeIcon?.width)
        }
    }

    @Test
    fun skipsOwnMediaGroupSummaryAndIgnoredApps() {
        // The ignored package goes on the blacklist before anything is posted, so its post is
        // already filtered.
        AppPreferences[app].addToBlacklist("com.example.ignored")
        // There is one post per rule: the app's own package, a MediaStyle notification, a group
        // summary, a blacklisted package and a plain group child; only id 5 should be stored.
        post("com.teltalix.unnotification", 1, notification { setContentTitle("own") })
        post("com.example.news", 2, Notification.Builder(app, "channel").setSmallIcon(android.R.drawable.ic_media_play)
                .setStyle(Notification.MediaStyle()).build())
        post("com.example.news", 3, notification { setContentTitle("summary").setGroup("g").setGroupSummary(true) })
        post("com.example.ignored", 4, notification { setContentTitle("ignored") })
        post("com.example.news", 5, notification { setContentTitle("kept").setGroup("g") })

        // Once the kept row appears, the sleep gives any wrongly stored row time to show before
        // the check.
        waitUntil { rows().isNotEmpty() }
        Thread.sleep(300)
        assertEquals(listOf(5), rows().map { it.notificationId })
    }

    @Test
    fun ongoingReplacesItsCopyFromUnderFiveMinutesAgoOnly() {
        // All times count from one now, so the 4- and 6-minute ages stay the same across both
        // rounds.
        val now = System.currentTimeMillis()
        fun postOngoing(id: Int, text: String, minutesAgo: Long, ongoing: Boolean = true) = post("com.example.chat", id, notification {
            setContentText(text).setOngoing(ongoing).setWhen(now - TimeUnit.MINUTES.toMillis(minutesAgo))
        })

        // The first round posts ongoing at 4 minutes, ongoing at 6 minutes and not ongoing, giving
        // three rows.
        postOngoing(1, "1 MB", 4)
        postOngoing(2, "2 MB", 6)
        postOngoing(3, "plain", 0, ongoing = false)
        waitUntil { rows().size == 3 }
        val first = rows().single { it.notificationId == 1 }

        // The second round reuses the same ids: only id 1, ongoing and under five minutes old, is
        // replaced, while ids 2 and 3 each add a row, so five rows; the wait also checks that the
        // new text arrived.
        postOngoing(1, "5 MB", 4)
        postOngoing(2, "7 MB", 6)
        postOngoing(3, "plain again", 0, ongoing = false)
        waitUntil { rows().size == 5 && rows().any { it.contentText == "5 MB" } }

        val updated = rows().single { it.notificationId == 1 }
        // The replaced row keeps its primary key and takes the new text.
        assertEquals(listOf(first.id, "5 MB"), listOf(updated.id, updated.contentText))
        assertEquals(listOf("2 MB", "7 MB"), rows().filter { it.notificationId == 2 }.mapNotNull { it.contentText }.sorted())
        assertEquals(2, rows().count { it.notificationId == 3 })
    }
}
