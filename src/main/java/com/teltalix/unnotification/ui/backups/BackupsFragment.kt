/*
 * Shows the backup files from BackupsViewModel in a list and lets the user act on one file or on
 * several selected files. Tapping a row opens BackupActionBottomSheetFragment, but only while no
 * action mode is open. Selecting rows through the SelectionTracker opens a contextual action mode
 * whose title follows the selection count and whose menu shares, deletes or selects every row. The
 * bottom sheet, ImportBackupDialogFragment and ExportBackupDialogFragment report back through
 * setTargetFragment and onActivityResult, each keyed by one of three request codes. Deletion hands
 * the files to the view model at once, and an undo snackbar then decides whether they are restored
 * or finally deleted.
 */
package com.teltalix.unnotification.ui.backups

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.teltalix.unnotification.R
import com.teltalix.unnotification.ResourceIds
import com.teltalix.unnotification.backup.BackupFile
import com.teltalix.unnotification.ui.BaseFragment
import com.teltalix.unnotification.util.showSnackbar

class BackupsFragment : BaseFragment(R.layout.fragment_backups) {

    /**
     * Request codes passed to setTargetFragment; onActivityResult tells the three dialogs apart
     * only by these values, so they must stay distinct.
     */
    private val actionRequestCode = 1
    private val importRequestCode = 2
    private val exportRequestCode = 3

    /**
     * Built anew in every onViewCreated. Because it is lateinit, the action mode callbacks and
     * onSaveInstanceState assume the view has been created at least once.
     */
    lateinit var itemSelectionTracker: SelectionTracker<BackupFile>
    /**
     * Non-null only while the contextual action mode is open; onCreateActionMode sets it and
     * onDestroyActionMode clears it. The row click listener and the selection observer read it to
     * choose between opening the bottom sheet, starting a mode or just retitling the open one.
     */
    private var actionMode: ActionMode? = null

    val viewModel: BackupsViewModel by viewModels()

    /**
     * Starts the contextual action bar through the host AppCompatActivity; if the host is not one,
     * the safe cast yields null and no mode starts.
     */
    fun startActionMode() {
        (activity as? AppCompatActivity)?.startSupportActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                actionMode = mode
                // The title shows the current selection count, e.g. three selected rows pass 3 to
                // number_selected.
                mode?.title = getString(R.string.number_selected, itemSelectionTracker.selection.size())
                mode?.menuInflater?.inflate(R.menu.menu_backup_action, menu)
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                return true
            }

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                // The selection is copied to a list before acting, because finishing the mode runs
                // onDestroyActionMode, which clears the tracker's selection.
                val selectionList = itemSelectionTracker.selection.toList()
                when (item?.itemId) {
                    R.id.share -> {
                        exportBackups(selectionList)
                        mode?.finish()
                    }
                    R.id.delete -> {
                        deleteBackups(selectionList)
                        mode?.finish()
                    }
                    R.id.selectAll -> {
                        // Marks every row in the adapter's current list; the selection observer
                        // then retitles the mode with the new count, and the mode stays open.
                        view?.findViewById<RecyclerView>(ResourceIds.recyclerView)?.adapter?.let { adapter ->
                            (adapter as? BackupsAdapter)?.let {
                                itemSelectionTracker.setItemsSelected(it.currentList, true)
                            }
                        }
                    }
                }

                return true
            }

            // Clearing the selection here means that closing the mode with back or Done also drops
            // the selection; the observer's finish call that follows finds actionMode already
            // null.
            override fun onDestroyActionMode(mode: ActionMode?) {
                actionMode = null
                itemSelectionTracker.clearSelection()
            }

        })
    }

    /**
     * Closes a still-open action mode when the fragment is destroyed, so the activity's bar does
     * not keep a mode whose callbacks point at this fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        actionMode?.finish()
    }

    /**
     * The tracker stores its selection in the same bundle that onViewCreated passes to
     * onRestoreInstanceState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        itemSelectionTracker.onSaveInstanceState(outState)
    }

    /**
     * Export is the first step of sharing: the dialog's result returns under exportRequestCode,
     * where the returned URIs are wrapped in a share intent.
     */
    fun exportBackups(backupFiles: List<BackupFile>) {
        ExportBackupDialogFragment.newInstance(backupFiles).apply {
            setTargetFragment(this@BackupsFragment, exportRequestCode)
        }.show(parentFragmentManager, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        applyContentInsets(view.findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefreshLayout))

        // Setup recycler view
        val recyclerView = view.findViewById<RecyclerView>(ResourceIds.recyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext())
            addItemDecoration(
                DividerItemDecoration(
                    requireContext(),
                    DividerItemDecoration.VERTICAL
                )
            )
            // A tap on a row opens the per-file bottom sheet only when no action mode is open;
            // during a selection the click does nothing here.
            adapter =
                BackupsAdapter { file ->
                    if (actionMode == null) {
                        // No action mode is currently active
                        BackupActionBottomSheetFragment.newInstance(file).apply {
                            setTargetFragment(
                                this@BackupsFragment,
                                actionRequestCode
                            )
                        }.show(parentFragmentManager, null)
                    }
                }
        }

        // Selection
        itemSelectionTracker =
            SelectionTracker.Builder(
                "backups",
                recyclerView,
                BackupKeyProvider(recyclerView),
                BackupItemDetailsLookup(recyclerView),
                StorageStrategy.createParcelableStorage(
                    BackupFile::class.java
                )
            ).withSelectionPredicate(
                SelectionPredicates.createSelectAnything()
            ).build()
        // The saved selection is restored before the observer is attached, so restoring it does
        // not start an action mode through the observer; the check below starts it.
        itemSelectionTracker.onRestoreInstanceState(savedInstanceState)
        // Keys are the BackupFile objects themselves, stored as Parcelables so the selection can
        // be saved and restored.
        itemSelectionTracker.addObserver(object :
            SelectionTracker.SelectionObserver<BackupFile>() {
            override fun onSelectionChanged() {
                super.onSelectionChanged()
                // Three cases: the first selected item starts the mode, later changes retitle it
                // (going from 2 to 3 items sets the title with 3), and an empty selection finishes
                // it.
                if (itemSelectionTracker.hasSelection()) {
                    if (actionMode == null) {
                        startActionMode()
                    } else {
                        val size = itemSelectionTracker.selection.size()
                        actionMode?.title = getString(
                            R.string.number_selected,
                            size
                        )
                    }
                } else {
                    actionMode?.finish()
                }
            }
        })
        (recyclerView.adapter as? BackupsAdapter)?.setSelectionTracker(itemSelectionTracker)

        // actionMode is a field and outlives the view. If it was open when the view was rebuilt, a
        // new one is started against the new tracker, as it is for a selection restored after
        // the fragment itself was recreated.
        if (actionMode != null || itemSelectionTracker.hasSelection()) {
            startActionMode()
        }

        // Pull to refresh
        view.findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefreshLayout)?.apply {
            setColorSchemeResources(R.color.colorAccent)
            // Refresh only asks the view model to reload; the spinner is switched off by the
            // loading observer, not here.
            setOnRefreshListener {
                viewModel.loadBackups()
            }
        }

        // View model listeners
        viewModel.backups.observe(viewLifecycleOwner) {
            // A null list is ignored, so the screen keeps its previous rows; an empty list shows
            // the empty text.
            if (it != null) {
                this@BackupsFragment.view?.findViewById<RecyclerView>(ResourceIds.recyclerView)?.apply {
                    (adapter as? BackupsAdapter)?.submitList(it)
                }

                this@BackupsFragment.view?.findViewById<TextView>(ResourceIds.emptyText)?.isVisible = it.isEmpty()
            }
        }
        viewModel.loading.observe(viewLifecycleOwner) {
            // A null loading value counts as not loading.
            this@BackupsFragment.view?.findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefreshLayout)?.isRefreshing =
                it == true
        }
        viewModel.error.observe(viewLifecycleOwner) {
            // An error only reveals the empty text; the list itself is left unchanged.
            if (it != null) {
                this@BackupsFragment.view?.findViewById<TextView>(ResourceIds.emptyText)?.isVisible = true
            }
        }
        // Loads only when the view model holds no list yet, so a rebuilt view reuses data that is
        // already loaded.
        if (viewModel.backups.value == null) {
            viewModel.loadBackups()
        }
    }

    /**
     * With RESULT_OK the request code picks the flow. Otherwise only import and export show a
     * failure snackbar, and a cancelled bottom sheet is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                actionRequestCode -> {
                    // The bottom sheet puts the chosen action in the intent's action and the file
                    // under backupFileKey; a missing file skips the action.
                    when (data?.action) {
                        BackupActionBottomSheetFragment.deleteAction -> {
                            val file =
                                data.getParcelableExtra<BackupFile>(BackupActionBottomSheetFragment.backupFileKey)
                            if (file != null) {
                                deleteBackups(listOf(file))
                            }
                        }
                        BackupActionBottomSheetFragment.importAction -> {
                            val file =
                                data.getParcelableExtra<BackupFile>(BackupActionBottomSheetFragment.backupFileKey)
                            if (file != null) {
                                // Import takes a second dialog: it receives the chosen file and
                                // returns its result under importRequestCode.
                                ImportBackupDialogFragment.newInstance(file).apply {
                                    setTargetFragment(this@BackupsFragment, importRequestCode)
                                }.show(parentFragmentManager, null)
                            }
                        }
                        BackupActionBottomSheetFragment.exportAction -> {
                            val file =
                                data.getParcelableExtra<BackupFile>(BackupActionBottomSheetFragment.backupFileKey)
                            if (file != null) {
                                exportBackups(listOf(file))
                            }
                        }
                    }
                }
                importRequestCode -> {
                    // Number of imported notifications, defaulting to 0 when the extra is absent.
                    val newCount = data?.getIntExtra(ImportBackupDialogFragment.getCountKey(), 0)
                    view?.let {
                        it.showSnackbar(
                            getString(R.string.imported_number_notifications, newCount)
                        )
                    }
                }
                exportRequestCode -> {
                    val shareIntent = Intent()
                    val uris =
                        data?.getParcelableArrayListExtra<Uri>(ExportBackupDialogFragment.getShareableUrisKey())
                    // More than one URI uses ACTION_SEND_MULTIPLE with the whole list, e.g. two
                    // exported files; otherwise ACTION_SEND carries the first URI alone.
                    if ((uris?.size ?: 0) > 1) {
                        shareIntent.apply {
                            action = Intent.ACTION_SEND_MULTIPLE
                            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                        }
                    } else {
                        shareIntent.apply {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_STREAM, uris?.first())
                        }
                    }
                    // The type allows any MIME type, and the chooser lets the user pick the
                    // receiving app.
                    shareIntent.type = "*/*"
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.open_in)))
                }
            }
        } else {
            when (requestCode) {
                importRequestCode -> {
                    view?.let {
                        it.showSnackbar(R.string.failed_to_import)
                    }
                }
                exportRequestCode -> {
                    view?.let {
                        it.showSnackbar(R.string.failed_to_share)
                    }
                }
            }
        }
    }

    /**
     * Deletion has two phases. removeFromBackups runs at once, then the snackbar decides: undo
     * calls restorePendingBackups, and any other dismissal passes these same files to
     * deletePendingBackupFiles. If the view is gone, no snackbar appears, so neither follow-up
     * call runs.
     */
    fun deleteBackups(files: List<BackupFile>) {
        viewModel.removeFromBackups(files)
        view?.let {
            it.showSnackbar(
                resources.getQuantityString(
                    R.plurals.backup_deleted,
                    files.size,
                    files.size
                )
            ) {
                setAction(R.string.undo) {
                    viewModel.restorePendingBackups()
                }
                addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(snackbar: Snackbar?, event: Int) {
                        super.onDismissed(snackbar, event)
                        // Undo restores the pending backups. Any other dismissal, such as timeout,
                        // swipe or a newer snackbar, makes this snackbar's own deletion final.
                        if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                            viewModel.deletePendingBackupFiles(files)
                        }
                    }
                })
            }
        }
    }

}
