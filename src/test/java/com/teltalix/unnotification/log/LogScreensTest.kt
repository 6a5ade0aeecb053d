/*
 * Drives MainActivity under Robolectric through the notification log screens: the per-app list,
 * each app's own log, swipe-to-delete with undo, long-press ignore, and the dialog shown without
 * listener access. setUp installs two fake apps, marks onboarding done and grants listener access.
 * Tests then post notifications with post or postEachStyle and launch the activity. Room writes
 * and list updates land asynchronously, so every check is reached through waitUntil, and row()
 * waits for an expected item count before it reads a view. tearDown closes activities and empties
 * the log again, because the database outlives each test.
 */
package com.teltalix.unnotification.log

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.teltalix.unnotification.R
import com.teltalix.unnotification.ui.MainActivity
import com.teltalix.unnotification.ui.NotificationLogMessageBottomSheetFragment
import com.teltalix.unnotification.ui.notificationlog.NotificationLogFragment
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.util.getMediumDateTimeFormat
import com.teltalix.unnotification.closeActivities
import com.teltalix.unnotification.setUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

/** The app list and each app's log, started from MainActivity once onboarded. */
@RunWith(RobolectricTestRunner::class)
class LogScreensTest {
    @Before
    fun setUp() {
        resetLog()
        installApp("com.example.chat", "Chat")
        installApp("com.example.news", "News")
        // Marking the log message as already shown keeps its bottom sheet out of most tests; the
        // first test sets it back to false and then expects the sheet.
        AppPreferences[app].run { isOnboarded = true; isDidShowNotifLogMessage = true }
        setAccess(true)
    }

    @After
    fun tearDown() {
        closeActivities()
        resetLog()
    }

    private fun launch() = setUpActivity(MainActivity::class.java).get()

    /**
     * The list lives in the activity's current container view; the !! fails the test if no screen
     * has been attached yet.
     */
    private fun MainActivity.list() = containerView!!.findViewById<RecyclerView>(R.id.recyclerView)

    /** The laid-out row at [position], once the list has [size] items. */
    private fun MainActivity.row(position: Int, size: Int): View {
        waitUntil { list().adapter?.itemCount == size }
        list().scrollToPosition(position)
        waitUntil { list().findViewHolderForAdapterPosition(position) != null }
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.swipe(position: Int) {
        // ItemTouchHelper attaches itself to the RecyclerView as an item decoration, so it is
        // found among the decorations; single() fails if there is none or more than one.
        val helper = (0 until list().itemDecorationCount).map { list().getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // The helper does not expose its callback, so the private mCallback field is read by
        // reflection. Calling onSwiped with LEFT then runs the app's delete path as if a swipe had
        // finished, without replaying the gesture.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper)
        (callback as ItemTouchHelper.Callback).onSwiped(list().findViewHolderForAdapterPosition(position)!!, ItemTouchHelper.LEFT)
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given string,
     * or null when no view matches.
     */
    private fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).find(text) }.firstOrNull()
        else -> null
    }

    private fun click(dialog: AlertDialog, which: Int) {
        // The main looper is idled after the click so that the dialog's button listener and the
        // work it posts run before the caller asserts.
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.clickUndo() {
        // The undo action shows up asynchronously after a delete, so it is polled for by its label
        // before it is clicked.
        waitUntil { window.decorView.find(getString(R.string.undo)) != null }
        window.decorView.find(getString(R.string.undo))!!.performClick()
    }

    @Test
    fun appListShowsEachAppAndOpensItsLogDrawingEachStyle() {
        AppPreferences[app].isDidShowNotifLogMessage = false
        postEachStyle()
        val activity = launch()

        // Chat has four stored notifications, so its row shows the formatted plural for 4 and a
        // latest-at line built from the newest stored timestamp.
        val chat = activity.row(0, 2)
        assertEquals(listOf("Chat", app.resources.getQuantityString(R.plurals.number_notifications_formatted, 4, "4"),
                app.getString(R.string.latest_at, getMediumDateTimeFormat().format(Date(rows().maxOf { it.timestamp })))),
                listOf(chat.text(R.id.appName), chat.text(R.id.notificationCount), chat.text(R.id.lastTimestamp)))
        assertEquals("News", activity.row(1, 2).text(R.id.appName))
        // The flag is back to true and the bottom sheet fragment is present, so the message was
        // shown exactly on this first launch.
        assertTrue("log message shown once", AppPreferences[app].isDidShowNotifLogMessage &&
                activity.supportFragmentManager.fragments.any { it is NotificationLogMessageBottomSheetFragment })

        activity.row(0, 2).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is NotificationLogFragment }
        // Chat's log holds its four notifications newest first: plain, big text, inbox, then
        // messaging, matching the minutes-ago times used in postEachStyle.
        activity.row(0, 4).run {
            assertEquals(listOf("Hi", "Hello", app.getString(R.string.notification_category_email)),
                    listOf(text(R.id.title), text(R.id.text), text(R.id.category)))
            assertTrue("large icon", findViewById<ImageView>(R.id.largeIcon).run { isShown && drawable != null })
        }
        activity.row(1, 4).run { assertEquals(listOf("Long", "All of it", "Sum"), listOf(text(R.id.title), text(R.id.text), text(R.id.summary))) }
        // The inbox row joins the content text and each line with blank lines between them: "2
        // new", "one", "two" become "2 new\n\none\n\ntwo".
        activity.row(2, 4).run { assertEquals("2 new\n\none\n\ntwo", text(R.id.text)) }
        activity.row(3, 4).run {
            assertEquals("Team", text(R.id.title))
            val messages = findViewById<LinearLayout>(R.id.messages)
            // The messaging-style row fills its messages layout with one child per message, two
            // here.
            assertEquals(listOf(true, 2), listOf(messages.isShown, messages.childCount))
            assertTrue(find("first") != null && find("second") != null)
        }

        // Back returns to the app list, where News is row 1 and holds its single big-picture
        // notification.
        activity.onBackPressed()
        activity.row(1, 2).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is NotificationLogFragment }
        assertTrue("big picture", activity.row(0, 1).findViewById<ImageView>(R.id.bigPicture).run { isShown && drawable != null })
    }

    @Test
    fun swipingALogRowDeletesItAndUndoBringsItBack() {
        postEachStyle()
        val activity = launch()
        activity.row(0, 2).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is NotificationLogFragment }
        // Waiting for all four log rows before the snapshot ensures the swipe acts on a populated
        // list.
        activity.row(0, 4)
        val before = rows()

        activity.swipe(0)
        // Both counts are awaited: the database going from 5 rows to 4 proves the delete was
        // written, not only hidden from the list.
        waitUntil { rows().size == 4 && activity.list().adapter?.itemCount == 3 }
        // Row 0 was notification 1, the newest one.
        assertTrue(rows().none { it.notificationId == 1 })

        activity.clickUndo()
        waitUntil { rows().size == 5 && activity.list().adapter?.itemCount == 4 }
        // Comparing sorted ids shows that undo restores the same rows with their original ids.
        assertEquals(before.map { it.id }.sorted(), rows().map { it.id }.sorted())
    }

    @Test
    fun swipingAnAppDeletesAllItsNotificationsAndUndoRestoresThem() {
        postEachStyle()
        val activity = launch()
        activity.row(0, 2)
        val before = rows()

        // Row 0 is Chat, so the swipe removes all four of its rows and only the News row stays.
        activity.swipe(0)
        waitUntil { activity.list().adapter?.itemCount == 1 }
        assertEquals(listOf("com.example.news"), rows().map { it.packageName })

        activity.clickUndo()
        waitUntil { activity.list().adapter?.itemCount == 2 }
        assertEquals(before.map { it.id }.sorted(), rows().map { it.id }.sorted())
    }

    @Test
    fun longPressAndYesIgnoreTheAppSoItsNextNotificationIsNotStored() {
        postEachStyle()
        val activity = launch()
        activity.row(0, 2).performLongClick()
        // Confirming the long-press dialog adds the package to the blacklist in AppPreferences.
        click(ShadowDialog.getLatestDialog() as AlertDialog, DialogInterface.BUTTON_POSITIVE)
        assertTrue(AppPreferences[app].getBlacklistedPackageNames().contains("com.example.chat"))

        post("com.example.chat", 6, notification { setContentTitle("ignored") })
        post("com.example.news", 7, notification { setContentTitle("kept") })
        // Six rows means News id 7 has landed. The short sleep then gives a Chat insert time to
        // appear before the ids above 5 are checked.
        waitUntil { rows().size == 6 }
        Thread.sleep(300)
        assertEquals(listOf(7), rows().map { it.notificationId }.filter { it > 5 })
    }

    @Test
    fun withoutListenerAccessTheDialogShowsOverTheEmptyListAndCancelFinishes() {
        // Access is revoked before launch, so the activity starts without listener access.
        setAccess(false)
        val activity = launch()
        waitUntil { activity.containerView!!.findViewById<View>(R.id.emptyText).isShown }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing && dialog.window!!.decorView.find(app.getString(R.string.notification_access_required)) != null)

        // The negative button closes the activity instead of leaving the user on the empty list.
        click(dialog, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }
}
