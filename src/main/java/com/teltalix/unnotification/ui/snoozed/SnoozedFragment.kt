/*
 * Shows snoozed notifications in a pull-to-refresh list and restores one when its row is tapped.
 * The view model holds the data. Each list it publishes replaces the RecyclerView's adapter and
 * shows or hides the empty text. A tap's position is looked up in the view model's matching array
 * of StatusBarNotification objects. Every refresh goes through refreshNotifications, whether it
 * comes from view creation, a swipe or a restore.
 */
package com.teltalix.unnotification.ui.snoozed

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.teltalix.unnotification.R
import com.teltalix.unnotification.ResourceIds
import com.teltalix.unnotification.notification.NotificationHelper
import com.teltalix.unnotification.ui.BaseFragment

@TargetApi(Build.VERSION_CODES.O)
class SnoozedFragment : BaseFragment(R.layout.fragment_snoozed) {

    val viewModel: SnoozedViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyContentInsets(this.view?.findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefreshLayout))

        this.view
            ?.findViewById<SwipeRefreshLayout?>(ResourceIds.swipeRefreshLayout)
            ?.setColorSchemeResources(R.color.colorAccent)
        this.view
            ?.findViewById<SwipeRefreshLayout?>(ResourceIds.swipeRefreshLayout)
            ?.setOnRefreshListener {
            viewModel.refreshNotifications()
            // refreshNotifications finishes its work before returning, so the spinner can be
            // cleared right away instead of waiting for a result.
            this.view
                ?.findViewById<SwipeRefreshLayout?>(ResourceIds.swipeRefreshLayout)
                ?.apply {
                isRefreshing = false
            }
        }

        this.view?.findViewById<RecyclerView?>(ResourceIds.recyclerView)?.apply {
            layoutManager = LinearLayoutManager(this@SnoozedFragment.context)
        }?.apply {
            addItemDecoration(DividerItemDecoration(this@SnoozedFragment.context, DividerItemDecoration.VERTICAL))
        }
        // The observer is tied to the view lifecycle and stops when the view is destroyed. A new
        // adapter is built for each list, so a tap's position refers to the list currently shown.
        viewModel.notifications.observe(viewLifecycleOwner) {
            it?.run {
                this@SnoozedFragment.view?.findViewById<TextView?>(ResourceIds.emptyText)?.isVisible = isEmpty()
                this@SnoozedFragment.view?.findViewById<RecyclerView?>(ResourceIds.recyclerView)?.apply {
                    adapter = SnoozedAdapter(this@run) { position ->
                        restoreNotification(view.context, position)
                    }
                }
            }
        }

        viewModel.refreshNotifications()
    }

    private fun restoreNotification(context: Context, position: Int) {
        // This lookup works because the view model fills this array and the published list from
        // the same snoozed list, in the same order, so a row's position selects its source
        // notification.
        val statusBarNotification = viewModel.statusBarNotifications[position]
        NotificationHelper.restoreNotification(context, statusBarNotification)

        // Refresh notifications
        viewModel.refreshNotifications()
    }
}
