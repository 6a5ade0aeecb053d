/*
 * Shows the logged notifications for one app in a list, drawn either from live data or from a
 * backup file. The factory method packs the app's count record and an optional backup into the
 * fragment arguments. Lazy properties read them back, and the view model is built from the backup.
 * When the view is created, the toolbar, list and swipe handling are set up, then the
 * notifications for the app's package are observed and fed to the adapter. The deletion and error
 * streams raise snackbars.
 */
package com.teltalix.unnotification.ui.notificationlog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.teltalix.unnotification.R
import com.teltalix.unnotification.ResourceIds
import com.teltalix.unnotification.backup.BackupFile
import com.teltalix.unnotification.database.counts.LocalNotificationCount
import com.teltalix.unnotification.ui.BaseFragment
import com.teltalix.unnotification.ui.SwipeToDeleteCallback
import com.teltalix.unnotification.util.showSnackbar
import kotlinx.coroutines.launch

class NotificationLogFragment : BaseFragment(R.layout.fragment_notification_log) {

    companion object {
        private val notifCountKey = "notifCount"
        private val backupFileKey = "backupFile"

        /**
         * A null backupFile is stored in the arguments and read back as null, which is the case
         * that enables swipe-to-delete.
         */
        fun newInstance(notifCount: LocalNotificationCount, backupFile: BackupFile?): NotificationLogFragment {
            return NotificationLogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(notifCountKey, notifCount)
                    putParcelable(backupFileKey, backupFile)
                }
            }
        }
    }

    val localNotificationCount by lazy { requireArguments().getParcelable<LocalNotificationCount>(notifCountKey) }
    /**
     * The view model is created on first access, so the factory reads the lazy backupFile only
     * then; both lazy properties make their declaration order unimportant.
     */
    val viewModel by viewModels<NotificationLogViewModel> { NotificationLogViewModelFactory(backupFile) }
    val backupFile by lazy { requireArguments().getParcelable<BackupFile>(backupFileKey) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(ResourceIds.toolbar)?.run {
            title = localNotificationCount?.appName
        }

        requireView().findViewById<RecyclerView>(ResourceIds.recyclerView)?.run {
            layoutManager = LinearLayoutManager(requireContext())
        }

        requireView().findViewById<RecyclerView>(ResourceIds.recyclerView)?.run {
            addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        }

        // Swipe-to-delete is only offered when not viewing a backup
        if (backupFile == null) {
            // The callback passes the swiped adapter position on to onItemSwiped.
            ItemTouchHelper(SwipeToDeleteCallback(requireContext()) { onItemSwiped(it) })
                .attachToRecyclerView(requireView().findViewById<RecyclerView>(ResourceIds.recyclerView))
        }

        requireView().findViewById<RecyclerView>(ResourceIds.recyclerView)?.run {
            // onItemSwiped casts this adapter back to NotificationListAdapter, so replacing it
            // with another type would make swipes do nothing.
            adapter = NotificationListAdapter()
        }

        val pkg = localNotificationCount?.packageName
        // A missing or blank package name shows the empty text and never asks the view model for
        // data.
        if (pkg.isNullOrBlank()) {
            requireView().findViewById<TextView>(ResourceIds.emptyText)?.run {
                isVisible = true
            }
        } else {
            viewLifecycleOwner.lifecycleScope.launch {
                val notifications = viewModel.notifications(pkg)
                // notifications(pkg) suspends, so the view may be gone when it returns; reading
                // viewLifecycleOwner without a view throws, hence this check.
                if (this@NotificationLogFragment.view != null) {
                    notifications.observe(viewLifecycleOwner) {
                        it?.run {
                            requireView().findViewById<TextView>(ResourceIds.emptyText)?.run {
                                // The empty text shows only while the delivered list reports zero
                                // loaded items; for example 0 shows it and 3 hides it.
                                isVisible = loadedCount == 0
                            }
                            ((requireView().findViewById<RecyclerView>(ResourceIds.recyclerView)?.adapter) as? NotificationListAdapter)?.submitList(it)
                        }
                    }
                }
            }
        }

        viewModel.deletedNotifications.observe(viewLifecycleOwner) {
            it?.let { notif ->
                view.showSnackbar(R.string.notification_deleted) {
                    // Undo hands the same deleted notification back to the view model.
                    setAction(R.string.undo) { viewModel.undoNotificationDeletion(notif) }
                }
            }
        }
        viewModel.errors.observe(viewLifecycleOwner) {
            it?.run {
                view.showSnackbar(R.string.error_deleting_notification)
            }
        }
    }

    fun onItemSwiped(position: Int) {
        (requireView().findViewById<RecyclerView>(ResourceIds.recyclerView)?.adapter as? NotificationListAdapter)?.currentList?.get(position)?.run {
            viewModel.deleteNotification(this)
        }
    }
}
