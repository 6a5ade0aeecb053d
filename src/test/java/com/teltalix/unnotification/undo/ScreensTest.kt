/*
 * Robolectric tests that drive MainActivity through the snoozed list, the ignore list with its app
 * picker, import and export from the options menu, and the donate setup error. Before each test,
 * reset clears the static AppPreferences instance and the listener service instance, empties the
 * shared snoozed list and installs three labelled packages, because all of these outlive a test.
 * After each test, tearDown closes the activities. SnoozedShadow serves the companion's snoozed
 * list as the host's snoozed notifications. The row helpers lay a RecyclerView out at a fixed size
 * so its rows exist, and waitFor pumps the main looper until background work has posted its
 * result.
 */
package com.teltalix.unnotification.undo

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import com.teltalix.unnotification.R
import com.teltalix.unnotification.service.AppNotificationListenerService
import com.teltalix.unnotification.ui.MainActivity
import com.teltalix.unnotification.ui.notificationlog.AppListFragment
import com.teltalix.unnotification.ui.undo_blacklist.BlacklistFragment
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.util.startFragment
import com.teltalix.unnotification.closeActivities
import com.teltalix.unnotification.setUpActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNotificationListenerService
import java.io.File
import java.time.Duration

/** The snoozed screen, the ignore list with the app picker, and donate. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so it reads AppPreferences[app] again on each use and never keeps the instance
     * that reset cleared.
     */
    private val prefs get() = AppPreferences[app]

    /** The host's snoozed list, which Robolectric's listener shadow does not keep. */
    @Implements(NotificationListenerService::class)
    class SnoozedShadow : ShadowNotificationListenerService() {
        /**
         * Replaces the framework method while this shadow is active. It copies the companion list
         * at call time, so a later snoozed.clear() changes what the next call returns.
         */
        @Implementation
        fun getSnoozedNotifications(): Array<StatusBarNotification> = snoozed.toTypedArray()
    }

    @Before
    fun reset() {
        // Clears the static singleton field by reflection. The next prefs access then works on a
        // new instance instead of one carrying state from an earlier test.
        AppPreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AppNotificationListenerService.instance = null
        snoozed.clear()
        // Set after the reflective reset so the flag lands on the new instance.
        prefs.isOnboarded = true
        // The ignore-list and picker tests assert these labels (Alpha, Beta, Gamma) and expect the
        // picker to count exactly three apps.
        listOf(A to "Alpha", B to "Beta", C to "Gamma").forEach { (pkg, label) ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
    }

    private fun launch(data: String? = null): MainActivity {
        val intent = Intent(app, MainActivity::class.java).apply { data?.let { setData(Uri.parse(it)) } }
        // idle runs the work already queued on the main looper, so the first fragment is in place
        // before a test asserts on it.
        return setUpActivity(MainActivity::class.java, intent).get().also { idle() }
    }

    @After
    fun tearDown() = closeActivities()

    /**
     * idleFor moves the paused looper's clock forward by ms and runs every task due by then. With
     * 0 it runs only what is already due, so snackbar and debounce timeouts need a larger value.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until background work has posted its result. */
    private fun waitFor(condition: () -> Boolean) {
        // Tries up to 500 times: it advances the looper 10 ms, checks the condition, then sleeps
        // 10 ms of real time so background threads can finish. That bounds the wait at about 5 s
        // of sleep before it throws.
        repeat(500) { idle(10); if (condition()) return; Thread.sleep(10) }
        throw AssertionError("condition not met")
    }

    private fun RecyclerView.row(i: Int): View {
        // Measures and lays out at an exact 1080x1920. Without a layout pass no view holders are
        // bound, findViewHolderForAdapterPosition returns null and the !! throws. Only rows that
        // fit in that height can be fetched.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun RecyclerView.texts(id: Int) =
        (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }

    @Test
    @Config(shadows = [SnoozedShadow::class])
    fun snoozedListsBothTapRestoresOnUnsnoozedChannelAndRefreshes() {
        // The first entry's title is "First" and the second's is "Second". The list must show them
        // in this order, and row 1 is the one tapped later.
        snoozed += listOf(snoozedSbn(A, 1, "First"), snoozedSbn(B, 2, "Second"))
        Robolectric.setupService(AppNotificationListenerService::class.java).onListenerConnected()
        // Opens the snoozed screen through the deep link. The service was set up and connected
        // first, because reset cleared AppNotificationListenerService.instance.
        val activity = launch("exampleapp://unnotification/snoozed")
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("First", "Second"), list.texts(R.id.title))
        assertFalse(activity.findViewById<TextView>(R.id.emptyText).isShown)

        snoozed.clear() // the host's list changes meanwhile; the tap's refresh shows it
        list.row(1).performClick()
        // single() also requires that exactly one notification was posted for the tap. The snoozed
        // original used channel "c", so finding "unsnoozed" shows that the restore reposts on its
        // own channel.
        val restored = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("unsnoozed", restored.channelId)
        assertEquals("Second", NotificationCompat.getContentTitle(restored).toString())
        // Zero rows, even though a row was only tapped and not removed, proves that the tap
        // reloaded the list from the now empty snoozed source.
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(activity.findViewById<TextView>(R.id.emptyText).isShown)
    }

    /**
     * Uses pkg as both package and op package, a null tag and the given id. The title is the only
     * content the tests check.
     */
    private fun snoozedSbn(pkg: String, id: Int, title: String) = StatusBarNotification(pkg, pkg, id, null, 0, 0,
        NotificationCompat.Builder(app, "c").setSmallIcon(R.drawable.ic_restore).setContentTitle(title).build(),
        Process.myUserHandle(), null, 0L)

    private fun openIgnoreList(): MainActivity {
        // Two apps are stored before launch. The export and import tests show that the stored set
        // also holds the app's own package, while the screen lists only two rows, so that package
        // is not shown as a row.
        prefs.addAllToBlacklist(listOf(A, C))
        val activity = launch()
        activity.startFragment(BlacklistFragment())
        idle()
        // The list loads off the main thread, so this waits until both ignored apps are bound.
        waitFor { activity.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount == 2 }
        return activity
    }

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.recyclerView)

    @Test
    fun ignoreListShowsAppsAndPickerAddsOne() {
        val activity = openIgnoreList()
        // Rows follow the label order Alpha, Gamma. Each row also has to carry a loaded icon
        // drawable.
        assertEquals(listOf("Alpha", "Gamma"), activity.list().texts(R.id.appName))
        assertNotNull(activity.list().row(0).findViewById<ImageView>(R.id.appIcon).drawable)

        activity.findViewById<View>(R.id.addToBlacklistButton).performClick()
        idle()
        val picker = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
        // The picker offers all three installed apps, including the two already ignored, in label
        // order.
        waitFor { picker.adapter?.itemCount == 3 }
        assertEquals(listOf("Alpha", "Beta", "Gamma"), picker.texts(R.id.appName))
        // Row 1 is Beta. Tapping it adds B, which grows the ignore list to three rows.
        picker.row(1).performClick()
        waitFor { activity.list().adapter!!.itemCount == 3 }
        assertTrue(B in prefs.getBlacklistedPackageNames())
    }

    @Test
    fun removalIsUndoneBySnackbarActionAndEachIsCommittedWhenItsSnackbarGoes() {
        val activity = openIgnoreList()
        // Removing Alpha hides its row at once, but the stored list changes only when its snackbar
        // goes away.
        activity.list().row(0).findViewById<View>(R.id.removeIcon).performClick()
        idle()
        assertEquals(listOf("Gamma"), activity.list().texts(R.id.appName))
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // After the undo tap, 5000 ms lets any pending snackbar time out, so the check below sees
        // the committed state.
        idle(5000)
        assertEquals(listOf("Alpha", "Gamma"), activity.list().texts(R.id.appName))
        assertTrue(A in prefs.getBlacklistedPackageNames())

        // Two quick removals: the first snackbar, replaced by the second, commits its own app
        activity.list().row(0).findViewById<View>(R.id.removeIcon).performClick()
        idle()
        // After a bare idle, A is still stored, which shows that the removal waits for its
        // snackbar.
        assertTrue(A in prefs.getBlacklistedPackageNames())
        // Row 0 is now Gamma. This second snackbar replaces the first, and that replacement alone
        // must commit A's removal.
        activity.list().row(0).findViewById<View>(R.id.removeIcon).performClick()
        idle(5000)
        assertFalse(A in prefs.getBlacklistedPackageNames())
        assertFalse(C in prefs.getBlacklistedPackageNames())
    }

    private fun chooseOption(activity: MainActivity, which: Int) {
        // Opens the options dialog from the toolbar menu, then clicks a list item by index. In
        // these tests index 0 starts an import and index 1 an export.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.options, 0)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, which.toLong())
        idle()
    }

    @Test
    fun exportWritesIgnoreJsonAndOffersShare() {
        val activity = openIgnoreList()
        chooseOption(activity, 1)
        // Export writes the file in the background and then starts the chooser, so the test waits
        // for the started activity.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Reads the shared file back through the content resolver using the stream URI, as the
        // receiving app would.
        val json = JSONObject(app.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
        assertEquals("ignore", json.getString("type"))
        val names = json.getJSONArray("packageNames").let { a -> (0 until a.length()).map { a.getString(it) } }
        // The exported set includes the app's own package as well as A and C.
        assertEquals(setOf(A, C, app.packageName), names.toSet())
    }

    private fun import(activity: MainActivity, json: String, button: Int) {
        // Writes the JSON to a file, picks Import, then answers the activity started for a result
        // with that file's URI. Finally it presses the given button on the confirm dialog that
        // follows.
        val file = File(app.filesDir, "import.unn").apply { writeText(json) }
        chooseOption(activity, 0)
        // receiveResult needs the exact intent that was started for a result, so it is taken from
        // the shadow's queue.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    }

    @Test
    fun importReplacesOrMergesAndRejectsOtherTypesWithAMessage() {
        val activity = openIgnoreList()
        import(activity, """{"type":"ignore","packageNames":["$B"]}""", DialogInterface.BUTTON_NEGATIVE)
        // The negative button merges: B joins A and C, giving three rows.
        waitFor { activity.list().adapter!!.itemCount == 3 }

        import(activity, """{"type":"ignore","packageNames":["$B"]}""", DialogInterface.BUTTON_POSITIVE)
        // The positive button replaces: only Beta remains shown.
        waitFor { activity.list().adapter!!.itemCount == 1 }
        assertEquals(listOf("Beta"), activity.list().texts(R.id.appName))

        import(activity, """{"type":"backup","packageNames":["$A"]}""", DialogInterface.BUTTON_POSITIVE)
        // A file whose type is not "ignore" is rejected with a snackbar message, checked against
        // the string resource.
        waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == app.getString(R.string.error_importing_file) }
        // The rejected import leaves the replaced set as it was: B plus the app's own package.
        assertEquals(setOf(B, app.packageName), prefs.getBlacklistedPackageNames())
    }

    @Test
    fun donateHiddenWithoutBillingAndFlowShowsSetupError() {
        val activity = launch()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as AppListFragment
        // The donate menu item is not visible in this environment. The test still calls
        // startBillingFlow directly to check the error path.
        assertFalse(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.donate).isVisible)

        fragment.iapHelper.startBillingFlow(activity)
        idle()
        // The flow reports failure as an AlertDialog whose title is error_donate_setup_title.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.error_donate_setup_title),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }

    companion object {
        const val A = "com.example.a"
        const val B = "com.example.b"
        const val C = "com.example.c"
        /**
         * Kept in the companion so that SnoozedShadow, which Robolectric creates itself, can reach
         * the list. Because it is static, reset clears it before each test.
         */
        val snoozed = mutableListOf<StatusBarNotification>()
    }
}
