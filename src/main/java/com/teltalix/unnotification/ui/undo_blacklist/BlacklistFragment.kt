/*
 * Lists blacklisted apps and lets the user remove them with undo, add one through an app picker
 * dialog, and import or export the list. All data lives in an activity-scoped BlacklistViewModel.
 * The fragment triggers its operations and observes four LiveData values: state for the progress
 * and empty views, blacklist for the adapter, and exportResult and error as one-shot events it
 * clears after handling. Removal takes two steps: removeApp takes the row out at once, and the
 * Snackbar's dismissal then decides between undoRemoval and commitRemoval.
 */
package com.teltalix.unnotification.ui.undo_blacklist

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.teltalix.unnotification.R
import com.teltalix.unnotification.ui.BaseFragment
import com.teltalix.unnotification.ui.ItemClickListener
import com.teltalix.unnotification.util.dpToPixel
import com.teltalix.unnotification.util.showSnackbar

class BlacklistFragment : BaseFragment(R.layout.fragment_blacklist), ItemClickListener {
    /**
     * Scoped to the activity, so the view model and its loaded list survive this fragment's view
     * being recreated.
     */
    private val viewModel by viewModels<BlacklistViewModel>({ requireActivity() })
    /**
     * Matches the import picker's result in onActivityResult, which ignores any other request
     * code.
     */
    private val importRequestCode = 1

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so the list is refreshed each time the screen returns to the
        // foreground.
        viewModel.updateBlacklist()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyContentInsets(requireView().findViewById<RecyclerView>(R.id.recyclerView))

        requireView().findViewById<FloatingActionButton>(R.id.addToBlacklistButton)
            ?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed on its first call, so the padding is set once, after the button has
                    // a real height.
                    view.removeOnLayoutChangeListener(this)

                    // Keep the last list item clear of the floating button
                    requireView().findViewById<RecyclerView>(R.id.recyclerView)?.let {
                        // The button's height plus a 32 dp margin; for example, a 168 px button on
                        // a screen where 32 dp is 96 px gives 264 px of bottom padding.
                        val bottomPadding = requireView().findViewById<FloatingActionButton>(R.id.addToBlacklistButton)
                            .height + this@BlacklistFragment.dpToPixel(32)
                        it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, bottomPadding)
                    }
                }
            })

        requireView().findViewById<FloatingActionButton>(R.id.addToBlacklistButton)
            ?.setOnClickListener {
                AppPickerDialogFragment()
                    .show(parentFragmentManager, AppPickerDialogFragment::class.java.simpleName)
            }

        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager =
            LinearLayoutManager(view.context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.addItemDecoration(
            DividerItemDecoration(
                view.context,
                DividerItemDecoration.VERTICAL
            )
        )
        // Passing true shows the remove icon, so only that icon triggers onItemClick and the row
        // itself is not clickable.
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = BlacklistAdapter(
            true, this
        )

        // Returns true for every menu item, marking it handled, though only the options item acts.
        requireView().findViewById<Toolbar>(R.id.toolbar)?.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.options -> AlertDialog.Builder(view.context).apply {
                    setItems(R.array.blacklist_options_list) { dialog, which ->
                        when (which) {
                            // The indices follow the order of blacklist_options_list: 0 imports
                            // and 1 exports.
                            0 -> {
                                // Accepts any MIME type but only content that can be opened as a
                                // stream; the chosen file comes back through onActivityResult.
                                val importIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                                    type = "*/*"
                                    addCategory(Intent.CATEGORY_OPENABLE)
                                }
                                startActivityForResult(
                                    Intent.createChooser(importIntent, getString(R.string.import_from)),
                                    importRequestCode
                                )
                            }
                            1 -> viewModel.exportBlacklist()
                        }
                        dialog.dismiss()
                    }

                    setNegativeButton(R.string.cancel, null)
                }.show()
            }
            true
        }

        viewModel.state.observe(viewLifecycleOwner) {
            // A null state is skipped. LOADING leaves the add button as it is, while NORMAL and
            // EMPTY both show it.
            when (it ?: return@observe) {
                BlacklistViewModel.LoadState.LOADING -> {
                    requireView().findViewById<ProgressBar>(R.id.progressBar)?.let { pb ->
                        pb.isVisible = true
                    }
                    requireView().findViewById<TextView>(R.id.emptyView)?.let { tv ->
                        tv.isVisible = false
                    }
                }
                BlacklistViewModel.LoadState.NORMAL -> {
                    requireView().findViewById<ProgressBar>(R.id.progressBar)?.let { pb ->
                        pb.isVisible = false
                    }
                    requireView().findViewById<TextView>(R.id.emptyView)?.let { tv ->
                        tv.isVisible = false
                    }

                    requireView().findViewById<FloatingActionButton>(R.id.addToBlacklistButton)?.show()
                }
                BlacklistViewModel.LoadState.EMPTY -> {
                    requireView().findViewById<ProgressBar>(R.id.progressBar)?.let { pb ->
                        pb.isVisible = false
                    }
                    requireView().findViewById<TextView>(R.id.emptyView)?.let { tv ->
                        tv.isVisible = true
                    }

                    requireView().findViewById<FloatingActionButton>(R.id.addToBlacklistButton)?.show()
                }
            }
        }

        viewModel.blacklist.observe(viewLifecycleOwner) {
            (requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter as? BlacklistAdapter)?.submitList(it ?: return@observe)
        }

        viewModel.exportResult.observe(viewLifecycleOwner) {
            // Null is the cleared value, including the null this observer sets itself below.
            if (it == null) return@observe

            if (it.isSuccess) {
                // A successful result that holds no Uri shares nothing and shows no error.
                it.getOrNull()?.let { uri ->
                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_STREAM, uri)
                        type = "*/*"
                    }
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.export_to)))
                }
            } else {
                view.showSnackbar(R.string.error_exporting_blacklist)
            }

            // Clearing the event stops it from replaying when a recreated view observes the
            // activity-scoped value again.
            viewModel.exportResult.value = null
        }

        viewModel.error.observe(viewLifecycleOwner) {
            // A rejected import is shown once; the value is cleared like exportResult's.
            if (it == null) return@observe
            view.showSnackbar(R.string.error_importing_file)
            viewModel.error.value = null
        }
    }

    override fun onItemClick(view: View, position: Int) {
        // Read before the removal, so this Snackbar commits its own app even after a later
        // removal has replaced the view model's pending one.
        val packageName = viewModel.blacklist.value?.get(position)?.packageName
        // Takes the row out at once; the removal stays pending in the view model until it is
        // undone or committed.
        viewModel.removeApp(position)

        // With no view, no Snackbar is shown, so neither undo nor commit runs for this removal.
        this.view?.let { root ->
            Snackbar.make(root, R.string.removed_from_blacklist, Snackbar.LENGTH_SHORT).apply {
                setAction(R.string.undo) {
                    viewModel.undoRemoval()
                }
                addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        // A timeout, a swipe, a newer Snackbar replacing this one or a
                        // programmatic dismiss all commit the removal. Only the Undo action skips
                        // it, because undoRemoval has already run.
                        if (event != DISMISS_EVENT_ACTION) {
                            viewModel.commitRemoval(packageName)
                        }
                    }
                })
            }.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Continues only for a successful result of the import request that carries data; a
        // missing Uri inside it also ends quietly.
        if (resultCode != Activity.RESULT_OK || requestCode != importRequestCode || data == null) return

        data.data?.let { uri ->
            AlertDialog.Builder(requireContext()).apply {
                setMessage(R.string.fully_replace_list)
                // Yes imports with true and No imports with false, while Cancel imports nothing.
                setPositiveButton(R.string.yes, ReplaceListListener(uri, this@BlacklistFragment))
                setNegativeButton(R.string.no, MergeListListener(uri, this@BlacklistFragment))
                setNeutralButton(R.string.cancel, null)
            }.show()
        }
    }

    /**
     * Holds the fragment so the click can reach its view model, and passes true to
     * importBlacklist.
     */
    private class ReplaceListListener(
        private val uri: Uri,
        private val fragment: BlacklistFragment
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            fragment.viewModel.importBlacklist(uri, true)
        }
    }

    /**
     * Works like ReplaceListListener but passes false to importBlacklist.
     */
    private class MergeListListener(
        private val uri: Uri,
        private val fragment: BlacklistFragment
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            fragment.viewModel.importBlacklist(uri, false)
        }
    }
}
