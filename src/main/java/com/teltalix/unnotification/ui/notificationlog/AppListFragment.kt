/*
 * Shows the apps that have logged notifications, from the view model's apps() stream, and sends
 * the user from there to per-app logs, search, settings, snoozed items or a donate purchase. The
 * nullable backupFile argument sets the mode throughout. It goes into the view model factory and
 * into the search and log fragments, and it controls menu items, swipe handling and which
 * indicator shows. onCreate builds the purchase helper, whose callback can change the donate item
 * later. onViewCreated builds the toolbar, the list and the observers, and onResume checks
 * notification access and schedules auto-delete each time the fragment resumes.
 */
package com.teltalix.unnotification.ui.notificationlog

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import androidx.core.view.isVisible

import com.google.android.material.appbar.AppBarLayout
import com.teltalix.iaphelper.IapHelper
import com.teltalix.unnotification.R
import com.teltalix.unnotification.backup.BackupFile
import com.teltalix.unnotification.database.DatabaseManager
import com.teltalix.unnotification.notification.NotificationHelper
import com.teltalix.unnotification.ui.BaseFragment
import com.teltalix.unnotification.ui.NotificationLogMessageBottomSheetFragment
import com.teltalix.unnotification.ui.SwipeToDeleteCallback
import com.teltalix.unnotification.ui.search.SearchFragment
import com.teltalix.unnotification.ui.settings.SettingsParentFragment
import com.teltalix.unnotification.ui.snoozed.SnoozedFragment
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.util.showSnackbar
import com.teltalix.unnotification.util.startFragment
import com.teltalix.unnotification.util.tintedDrawable
import com.teltalix.unnotification.worker.WorkScheduler

import kotlinx.coroutines.launch

/**
 * Lists apps with logged notifications, either from the live log or, when a backup file is passed,
 * from that backup. Backup mode hides donate, settings and snoozed, turns off swipe-to-delete and
 * turns off long-press.
 */
class AppListFragment : BaseFragment(R.layout.fragment_notification_log) {

    companion object {
        private const val BACKUP_FILE_KEY = "backupFile"

        /**
         * A null backupFile is stored as a null parcelable and read back as null, so a fragment
         * built with no argument runs in live mode.
         */
        fun newInstance(backupFile: BackupFile? = null) = AppListFragment().apply {
            arguments = Bundle().apply {
                putParcelable(BACKUP_FILE_KEY, backupFile)
            }
        }
    }

    override fun isToolbarEnabled(): Boolean = false
    lateinit var iapHelper: IapHelper

    /**
     * Lazy, so the arguments are read only on first use; requireArguments throws if the fragment
     * was created without newInstance's bundle.
     */
    val backupFile by lazy { requireArguments().getParcelable<BackupFile>(BACKUP_FILE_KEY) }

    /**
     * The factory gets the same backupFile, so the view model loads from the same source the
     * fragment shows.
     */
    val viewModel by viewModels<AppListViewModel>(factoryProducer = {
        AppListViewModelFactory(backupFile)
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback may run before the view exists; the safe calls then skip it, and
        // onViewCreated sets the first donate visibility from isConnected instead.
        iapHelper = IapHelper(requireContext(), lifecycle) { showDonate, _ ->
            view?.findViewById<Toolbar>(R.id.toolbar)?.menu?.run {
                findItem(R.id.donate)?.isVisible = showDonate && backupFile == null
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        applyContentInsets(view.findViewById<RecyclerView>(R.id.recyclerView))

        // Runs only in live mode, on every view creation, before the toolbar and list are built.
        if (backupFile == null) {
            DatabaseManager.delete(view.context)
        }

        view.findViewById<Toolbar>(R.id.toolbar)?.apply {
            inflateMenu(R.menu.menu_main)
            // Snoozed is hidden below Android O, and it is hidden again in backup mode further
            // down.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                menu.findItem(R.id.showSnoozed)?.isVisible = false
            }
            menu.findItem(R.id.donate)?.isVisible = iapHelper.isConnected && backupFile == null
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.donate -> startIapPurchase()
                    R.id.search -> showSearch()
                    R.id.settings -> showSettings()
                    R.id.showSnoozed -> showSnoozed()
                }
                // Returning true marks every click as handled, even ids that match no branch.
                true
            }

            // Backup mode turns the toolbar into a back-navigable screen titled with the backup's
            // date.
            backupFile?.let {
                setTitle(R.string.backup)
                subtitle = it.formattedDate
                menu?.run {
                    findItem(R.id.showSnoozed)?.isVisible = false
                    findItem(R.id.settings)?.isVisible = false
                }
                navigationIcon =
                    this@AppListFragment.context?.getDrawable(R.drawable.abc_ic_ab_back_material)
                        ?.tintedDrawable(Color.WHITE)
                setNavigationOnClickListener {
                    activity?.onBackPressed()
                }
                // In backup mode the empty text starts hidden and the spinner starts shown; the
                // apps observer later hides the spinner once loadedCount is no longer 0.
                view.findViewById<TextView>(R.id.emptyText)?.let {
                    it.isVisible = false
                }
                view.findViewById<ProgressBar>(R.id.progressBar)?.let {
                    it.isVisible = true
                }
            }
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            layoutManager = LinearLayoutManager(this@AppListFragment.context)
            addItemDecoration(DividerItemDecoration(this@AppListFragment.context, RecyclerView.VERTICAL))
        }
        // Swiping is attached only in live mode, so onItemSwiped is never reached for a backup.
        if (backupFile == null) {
            ItemTouchHelper(SwipeToDeleteCallback(context) { position ->
                onItemSwiped(position)
            }).attachToRecyclerView(recyclerView)
        }
        // Tapping a row opens its log, passing the row's count and backupFile so the log reads
        // from the same source.
        recyclerView?.adapter = AppListAdapter(longClickEnabled = backupFile == null) { count ->
            startFragment(NotificationLogFragment.newInstance(count, backupFile))
        }

        // For each non-null list, the size is passed twice, once to pick the plural form and once
        // as the number shown; a list of 3 gives the plural text for 3. Undo hands that same list
        // to undoNotificationDeletion.
        viewModel.notifications.observe(viewLifecycleOwner) { notifs ->
            if (notifs != null) {
                view.showSnackbar(
                    resources.getQuantityString(
                        R.plurals.number_notifications_deleted,
                        notifs.size,
                        notifs.size
                    )
                ) {
                    setAction(R.string.undo) { viewModel.undoNotificationDeletion(notifs) }
                }
            }
        }

        viewModel.errors.observe(viewLifecycleOwner) { error ->
            if (error != null) {
                view.showSnackbar(R.string.error_deleting_notification)
            }
        }

        viewModel.viewModelScope.launch {
            // Without a view there is no viewLifecycleOwner to observe with
            if (this@AppListFragment.view == null) return@launch
            // Each launch adds an observer to whatever apps() returns, tied to the current view
            // lifecycle so it is dropped when the view is destroyed.
            viewModel.apps().observe(viewLifecycleOwner) { apps ->
                if (apps != null) {
                    // In live mode, a loadedCount of 0 means nothing is logged, so the empty text
                    // shows. In backup mode the same 0 means still loading, so the spinner stays.
                    // The list is submitted in both modes.
                    if (backupFile == null) {
                        view.findViewById<TextView>(R.id.emptyText)?.let {
                            it.isVisible = apps.loadedCount == 0
                        }
                    } else {
                        view.findViewById<ProgressBar>(R.id.progressBar)?.let {
                            it.isVisible = apps.loadedCount == 0
                        }
                    }
                    (view.findViewById<RecyclerView>(R.id.recyclerView)?.adapter as? AppListAdapter)
                        ?.submitList(apps)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        context?.let { context ->
            val appPreferences = AppPreferences[context]
            // Checked on every resume: without listener access the dialog shows again; OK opens
            // the settings page and Cancel finishes the activity.
            if (!NotificationHelper.isListenerEnabled(context)) {
                AlertDialog.Builder(context)
                    .setTitle(R.string.notification_access_required)
                    .setMessage(R.string.notification_access_explanation)
                    .setPositiveButton(android.R.string.ok) { _, _ -> openNotificationListenerSettings() }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> activity?.finish() }
                    .show()
            } else if (!appPreferences.isDidShowNotifLogMessage) {
                NotificationLogMessageBottomSheetFragment().run {
                    show(this@AppListFragment.parentFragmentManager, null)
                }
                // Set right after the sheet is shown, so the sheet appears at most once even if it
                // is dismissed at once.
                appPreferences.isDidShowNotifLogMessage = true
            }

            // Runs on every resume, whichever branch ran above and whatever choice is made in the
            // dialog.
            WorkScheduler.scheduleAutoDelete(context, true)
        }
    }

    private fun openNotificationListenerSettings() {
        val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
        requireContext().run {
            // Checking resolveActivity first means a device with no handler gets a snackbar
            // instead of an exception from startActivity.
            if (intent.resolveActivity(packageManager) != null) {
                this@AppListFragment.startActivity(intent)
            } else {
                view?.let { it.showSnackbar(R.string.notification_settings_page_not_found) }
            }
        }
    }

    private fun startIapPurchase() {
        // The billing flow needs an activity; when the fragment is detached nothing happens.
        activity?.run { iapHelper.startBillingFlow(this) }
    }

    fun showSearch() {
        startFragment(
            SearchFragment.newInstance(backupFile),
            sharedElements = *arrayOf(requireView().findViewById<AppBarLayout>(R.id.appBarLayout))
        )
    }

    fun showSettings() {
        // Only settings passes replaceCurrent = true; search and snoozed are started without it.
        startFragment(SettingsParentFragment(), replaceCurrent = true)
    }

    fun showSnoozed() {
        startFragment(SnoozedFragment())
    }

    fun onItemSwiped(position: Int) {
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.run {
            if (this is AppListAdapter) {
                // Maps the swiped adapter position to that row's entry in currentList and asks the
                // view model to delete notifications by its packageName.
                currentList?.get(position)?.let { localCount ->
                    viewModel.deleteAppNotifications(localCount.packageName)
                }
            }
        }
    }
}
