/*
 * Tests SearchFragment over the notification log: typing narrows the results, sort chips reorder
 * them, category and date chips filter them, filters survive a trip through the back stack, and
 * search can run over a backup. setUp resets the AppPreferences singleton, grants listener access,
 * empties the database and stores five notifications of known ages from three apps. Tests reach
 * search either through the app list's toolbar menu or through a deep link intent. expect() then
 * polls the adapter's current list until it matches the given texts in order, because queries and
 * list updates land asynchronously.
 */
package com.teltalix.unnotification.search

import android.app.Notification
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.teltalix.unnotification.R
import com.teltalix.unnotification.backup.BackupHelper
import com.teltalix.unnotification.database.AppDatabase
import com.teltalix.unnotification.database.DatabaseImpl
import com.teltalix.unnotification.database.DefaultDatabase
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.service.AppNotificationListenerService
import com.teltalix.unnotification.ui.MainActivity
import com.teltalix.unnotification.ui.notificationlog.AppListFragment
import com.teltalix.unnotification.ui.notificationlog.NotificationListAdapter
import com.teltalix.unnotification.ui.search.DateRangePickerDialogFragment
import com.teltalix.unnotification.ui.search.SearchFragment
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.util.startFragment
import com.teltalix.unnotification.closeActivities
import com.teltalix.unnotification.setUpActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Calendar

/** Search over the log (from the app list's menu or the deep link) and over a backup. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Captured once per test instance, so every stored age and every date range is measured from
     * the same instant.
     */
    private val now = System.currentTimeMillis()
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L

    // Newest first: two today, one this week, one 10 days and one 40 days back; three apps.
    private val lunch = "Lunch at noon"
    private val lunar = "Lunar eclipse tonight"
    private val lucky = "Lucky draw winner"
    private val late = "Late invoice paid"
    private val meeting = "Meeting moved"

    @Before
    fun setUp() {
        // Setting the private static instance to null forces AppPreferences[app] to build a fresh
        // object, so values from earlier tests are not carried over.
        AppPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppPreferences[app].run { isOnboarded = true; isDidShowNotifLogMessage = true; autoDeleteTimeValue = 365 }
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                ComponentName(app, AppNotificationListenerService::class.java).flattenToString())
        // The log is emptied before the five rows are stored, so each test sees exactly these
        // rows.
        runBlocking { DefaultDatabase.dao.deleteAllNotifications() }
        store("Chat", lunch, Notification.CATEGORY_MESSAGE, now - 1000)
        store("Mail", lunar, Notification.CATEGORY_EMAIL, now - 2000)
        store("Shop", lucky, Notification.CATEGORY_PROMO, now - 2 * day)
        store("Chat", late, Notification.CATEGORY_MESSAGE, now - 10 * day)
        store("Mail", meeting, Notification.CATEGORY_EMAIL, now - 40 * day)
    }

    /**
     * The package name comes from the app name, for example "Chat" gives "com.example.chat".
     */
    private fun store(appName: String, text: String, category: String, time: Long) = runBlocking {
        DefaultDatabase.dao.insertNotification(LocalNotification(packageName = "com.example.${appName.lowercase()}",
                appName = appName, category = category, contentText = text, timestamp = time))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Runs the main looper (background work goes on meanwhile) until [done] holds or 10 s pass. */
    private fun waitUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        // Unlike the log tests' helper, this one returns the final result instead of throwing, and
        // callers assert on it.
        while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
        return done()
    }

    /**
     * Without a link the intent has null data. setClass makes it explicit for MainActivity either
     * way.
     */
    private fun launch(link: String? = null) = setUpActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, link?.let { Uri.parse(it) }).setClass(app, MainActivity::class.java)).get()

    @After
    fun tearDown() = closeActivities()

    private inline fun <reified T : Fragment> MainActivity.screen(): T {
        // Waits for a T in the container whose view has been created, so finds on requireView work
        // once this returns.
        assertTrue(waitUntil { (supportFragmentManager.findFragmentById(R.id.container) as? T)?.view != null })
        return supportFragmentManager.findFragmentById(R.id.container) as T
    }

    /**
     * The toolbar is looked up on whatever screen is current and the item id is run through its
     * menu, as a tap would.
     */
    private fun MainActivity.menu(id: Int) =
            screen<Fragment>().requireView().findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(id, 0)

    private fun <T : View> SearchFragment.find(id: Int): T = requireView().findViewById<T>(id)!!

    /**
     * The adapter's current list may still be null before the first result arrives; null rows map
     * to null text.
     */
    private fun SearchFragment.shown() =
            (find<RecyclerView>(R.id.recyclerView).adapter as NotificationListAdapter).currentList?.map { it?.contentText }

    /** The list settles on [texts], in that order. */
    private fun SearchFragment.expect(vararg texts: String) {
        // The assert after the wait makes a timeout fail with the expected and actual lists side
        // by side.
        waitUntil { shown() == texts.toList() }
        assertEquals(texts.toList(), shown())
    }

    private fun SearchFragment.click(id: Int) = find<View>(id).performClick()

    /**
     * Chips are picked by position in the group; the call sites note which category each index is.
     */
    private fun SearchFragment.category(index: Int) = find<ChipGroup>(R.id.categoryChipGroup).getChildAt(index).performClick()

    @Test
    fun searchFromTheAppListMenuNarrowsWithEachKeystroke() {
        val search = launch().run { menu(R.id.search); screen<SearchFragment>() }
        search.expect(lunch, lunar, lucky, late, meeting)

        val edit = search.find<EditText>(R.id.searchEditText)
        // "l" matches every text but "Meeting moved". Each extra letter then narrows the list:
        // "lu" drops late, "lun" drops lucky, "lunc" leaves only lunch.
        edit.append("l")
        search.expect(lunch, lunar, lucky, late)
        edit.append("u")
        search.expect(lunch, lunar, lucky)
        edit.append("n")
        search.expect(lunch, lunar)
        edit.append("c")
        search.expect(lunch)
        // "Lunch at noon" does not contain "lunches", so nothing matches.
        edit.setText("lunches")
        search.expect()
        // Uppercase, punctuation and reversed word order still match "Lunch at noon".
        edit.setText("noon, LUNCH!")
        search.expect(lunch)
        edit.setText("")
        search.expect(lunch, lunar, lucky, late, meeting)
    }

    @Test
    fun eachSortOrdersTheResultsAsNamed() {
        val search = launch("exampleapp://unnotification/search").screen<SearchFragment>()
        search.expect(lunch, lunar, lucky, late, meeting)

        search.click(R.id.sortOldestChip)
        search.expect(meeting, late, lucky, lunar, lunch)
        search.click(R.id.sortAbcChip)
        // A to Z orders by app name, with the newest first within an app: Chat (lunch, late), Mail
        // (lunar, meeting), then Shop (lucky).
        search.expect(lunch, late, lunar, meeting, lucky)
        search.click(R.id.sortXyzChip)
        // Z to A reverses the app order, Shop, Mail, Chat, but keeps the newest first within each
        // app.
        search.expect(lucky, lunar, meeting, lunch, late)
        search.click(R.id.sortNewestChip)
        search.expect(lunch, lunar, lucky, late, meeting)
    }

    @Test
    fun categoryAndDateFiltersKeepOnlyTheirRowsAndClearBringsAllBack() {
        val activity = launch("exampleapp://unnotification/search")
        val search = activity.screen<SearchFragment>()
        // Email keeps Mail's two rows.
        search.category(2) // email
        search.expect(lunar, meeting)
        // A second category widens the result, so lucky from Shop joins the email rows.
        search.category(8) // promo
        search.expect(lunar, lucky, meeting)
        // Clicking both chips again unchecks them, and with no category left every row comes back.
        search.category(2)
        search.category(8)
        search.expect(lunch, lunar, lucky, late, meeting)

        // Today keeps the two rows from a second or two ago; past week adds lucky at 2 days back.
        search.click(R.id.todayChip)
        search.expect(lunch, lunar)
        search.click(R.id.pastWeekChip)
        search.expect(lunch, lunar, lucky)

        search.click(R.id.customDateChip)
        idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DateRangePickerDialogFragment>().single()
                .dialog as AlertDialog
        fun daysAgo(n: Int) = Calendar.getInstance().apply { timeInMillis = now - n * day }
        // A range from 12 to 8 days back holds only late, stored 10 days back.
        dialog.window!!.decorView.views().filterIsInstance<DateRangeCalendarView>().single().setSelectedDateRange(daysAgo(12), daysAgo(8))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        search.expect(late)
        assertTrue(search.find<Chip>(R.id.customDateChip).isChecked)

        search.category(5) // message
        search.click(R.id.sortOldestChip)
        // Clear drops the category, the date range and the oldest-first sort together, so the
        // default newest-first list returns.
        search.click(R.id.clearButton)
        search.expect(lunch, lunar, lucky, late, meeting)
    }

    @Test
    fun filtersAreKeptWhenTheScreenComesBackFromTheBackStack() {
        val activity = launch("exampleapp://unnotification/search")
        val search = activity.screen<SearchFragment>()
        search.category(2) // email
        search.click(R.id.sortOldestChip)
        search.expect(meeting, lunar)

        // A blank fragment is pushed over search and then popped, so the search screen has to
        // rebuild its view.
        activity.startFragment(Fragment())
        idle()
        activity.supportFragmentManager.popBackStack()
        val back = activity.screen<SearchFragment>()
        back.expect(meeting, lunar)
        // Chip index 2, email, and oldest-first are still checked after the rebuild.
        assertTrue((back.find<ChipGroup>(R.id.categoryChipGroup).getChildAt(2) as Chip).isChecked)
        assertTrue(back.find<Chip>(R.id.sortOldestChip).isChecked)
    }

    /**
     * Pre-order walk: the view itself, then each child subtree in order.
     */
    private fun View.views(): List<View> =
            if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).views() } else listOf(this)

    @Test
    fun searchOverABackupSearchesThatBackup() {
        // Backups copy this test's databases/app.db: link it to the open log (DefaultDatabase outlives the test).
        val db = DatabaseImpl::class.java.getDeclaredField("db").apply { isAccessible = true }.get(DefaultDatabase) as AppDatabase
        val live = File(db.openHelper.writableDatabase.path!!)
        val here = File(app.dataDir, "databases/app.db")
        // A symlink is made only when databases/app.db is not already that same file.
        if (live.canonicalFile != here.canonicalFile) Files.createSymbolicLink(here.apply { parentFile!!.mkdirs() }.toPath(), live.toPath())
        // The backup is taken before "Lunchbox sale" is stored, so "lun" in the live log would
        // also match that row. Expecting only lunch and lunar shows the search reads the backup.
        val backup = runBlocking { BackupHelper.backupDatabase(app) }
        store("Chat", "Lunchbox sale", Notification.CATEGORY_MESSAGE, now)

        val activity = launch()
        // The app list opened over the backup must be the current screen, checked by identity,
        // before search is opened from its menu.
        val list = AppListFragment.newInstance(backup).also { activity.startFragment(it) }
        assertTrue(waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) === list && list.view != null })
        activity.menu(R.id.search)
        val search = activity.screen<SearchFragment>()
        search.find<EditText>(R.id.searchEditText).setText("lun")
        search.expect(lunch, lunar)
    }
}
