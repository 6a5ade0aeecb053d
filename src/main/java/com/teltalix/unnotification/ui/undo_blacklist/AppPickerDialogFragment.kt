/*
 * Shows installed apps in a dialog list. On a tap, it asks the activity-scoped BlacklistViewModel
 * to blacklist the app at that position and then closes. The views are inflated in onCreateDialog
 * and kept in fields. onActivityCreated then adds observers: the load state shows or hides the
 * progress bar, and each entries list is shown through a new BlacklistAdapter.
 */
package com.teltalix.unnotification.ui.undo_blacklist

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.teltalix.unnotification.R
import com.teltalix.unnotification.ui.ItemClickListener

class AppPickerDialogFragment : AppCompatDialogFragment(), ItemClickListener {

    /**
     * Scoped to the activity, so this dialog shares its state and entries with any other fragment
     * in that activity that asks for the same view model.
     */
    private val viewModel: BlacklistViewModel by viewModels({ requireActivity() })

    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null

    /**
     * Falls back to the base dialog when there is no activity. The views are looked up before that
     * check, so the fields are set in both cases.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_app_picker, null)
        recyclerView = view.findViewById(R.id.recyclerView)
        progressBar = view.findViewById(R.id.progressBar)

        return activity?.run {
            AlertDialog.Builder(this)
                .setView(view)
                .setTitle(R.string.installed_apps)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
        } ?: super.onCreateDialog(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel.state.observe(this, Observer<BlacklistViewModel.LoadState?> {
            when (it) {
                BlacklistViewModel.LoadState.LOADING -> progressBar?.isVisible = true
                else -> progressBar?.isVisible = false
            }
        })

        // A null list leaves the current rows unchanged. Otherwise the layout manager is replaced
        // and a new adapter receives the list through submitList.
        viewModel.entries.observe(this, Observer<List<BlacklistItem>?> {
            it?.run {
                recyclerView?.apply {
                    layoutManager = LinearLayoutManager(activity)
                }?.apply {
                    // One divider, however often the list comes
                    if (itemDecorationCount == 0) addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
                }?.apply {
                    adapter = BlacklistAdapter(false, this@AppPickerDialogFragment).apply {
                        submitList(this@run)
                    }
                }
            }
        })
    }

    override fun onItemClick(view: View, position: Int) {
        viewModel.blacklistApp(position)
        dismiss()
    }
}
