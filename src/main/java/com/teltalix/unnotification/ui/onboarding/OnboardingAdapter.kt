/*
 * Supplies the onboarding pager's pages, with one layout per position, and wires up the two
 * interactive pages: the dark mode checkbox and the final page that asks for notification access.
 * The page list depends on the Android version and on whether the dark mode page is hidden, and
 * darkModeIndex tracks where that page sits. The host reads darkModeOn and restores it across
 * recreation. The host also calls checkAccessSwitch when the last page is shown, and that call
 * needs the adapter to be attached to a RecyclerView first.
 */
package com.teltalix.unnotification.ui.onboarding

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.teltalix.unnotification.R
import com.teltalix.unnotification.ui.ItemViewHolder
import com.teltalix.unnotification.util.AppPreferences
import com.teltalix.unnotification.util.isInDarkMode
import com.teltalix.unnotification.util.logE

class OnboardingAdapter(context: Context, hideDarkModePage: Boolean, val onNotificationAccessClick: () -> Unit) :
    RecyclerView.Adapter<ItemViewHolder>() {
    /**
     * Layout resource ids in page order. Its size is the page count, and its indexes double as
     * view types.
     */
    private val layoutIds = mutableListOf<Int>()
    /**
     * Position of the dark mode page, or NO_POSITION when that page is hidden so that no bind
     * matches it.
     */
    private var darkModeIndex = RecyclerView.NO_POSITION
    var recyclerView: RecyclerView? = null
        private set
    /**
     * The dark mode choice made on the checkbox. It starts from the context's current mode, and
     * the host can overwrite it right after construction.
     */
    var darkModeOn = false

    init {
        darkModeOn = context.isInDarkMode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and newer there are seven pages, and the dark mode page, second to last, sits
            // at index 5.
            darkModeIndex = 5
            layoutIds.addAll(
                arrayOf(
                    R.layout.view_onboarding_welcome,
                    R.layout.view_onboarding_undo,
                    R.layout.view_onboarding_notification_log,
                    R.layout.view_onboarding_search,
                    R.layout.view_onboarding_snoozed,
                    R.layout.view_onboarding_dark_mode,
                    R.layout.view_onboarding_finished
                )
            )
        } else {
            // Older versions drop the undo and snoozed pages, which leaves five pages with dark
            // mode at index 3.
            darkModeIndex = 3
            layoutIds.addAll(
                arrayOf(
                    R.layout.view_onboarding_welcome,
                    R.layout.view_onboarding_notification_log,
                    R.layout.view_onboarding_search,
                    R.layout.view_onboarding_dark_mode,
                    R.layout.view_onboarding_finished
                )
            )
        }
        // The dark mode page is always second to last, so size - 2 removes it. Seven pages become
        // six, with the finished page at 5. NO_POSITION then matches no page.
        if (hideDarkModePage) {
            layoutIds.removeAt(layoutIds.size - 2)
            darkModeIndex = RecyclerView.NO_POSITION
        }
    }

    override fun getItemCount(): Int {
        return layoutIds.size
    }

    // The view type is the position, see getItemViewType
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // Because viewType equals position, each page inflates its own layout, and a holder is
        // only reused for the same page.
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(layoutIds[viewType], parent, false))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        if (position == darkModeIndex) {
            // Dark Mode Position
            holder.itemView.findViewById<CheckBox>(R.id.darkModeCheckbox)?.let { checkbox ->
                checkbox.isChecked = darkModeOn
                checkbox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                        // The guard skips events that match the stored choice. On a real change it
                        // saves ON, or the preference default when unchecked, and applies the
                        // night mode at once, which can recreate the activity.
                        if (darkModeOn != isChecked) {
                            darkModeOn = isChecked
                            AppPreferences.get(button.context).apply {
                                darkMode = if (isChecked) AppPreferences.DarkMode.ON else AppPreferences.DarkMode.default
                                AppCompatDelegate.setDefaultNightMode(darkMode.code)
                            }
                        }
                    }
                })
            }
        } else if (position == itemCount - 1) {
            // Last Position
            holder.itemView.findViewById<View>(R.id.enableAccessButton)?.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Delegates to the host, which either finishes onboarding or opens system
                        // settings.
                        onNotificationAccessClick.invoke()
                    }
                })
            // getApplicationIcon throws when the package cannot be found. Any failure leaves the
            // icon view as inflated and is only logged.
            try {
                holder.itemView.findViewById<ImageView>(R.id.appIcon)?.setImageDrawable(
                    holder.itemView.context.packageManager.getApplicationIcon(
                        "com.teltalix.unnotification"
                    )
                )
            } catch (t: Throwable) {
                logE("Couldn't get app icon for our own app...somehow", t)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Each position is its own view type and is used directly as an index into layoutIds.
        return position
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        // Kept so that checkAccessSwitch can find the last page's holder later.
        this.recyclerView = recyclerView
    }

    /**
     * Turns on the last page's access switch one second after the call. It does nothing if the
     * adapter was never attached. The holder is looked up when the delay ends, so if the last page
     * is not bound by then, nothing changes.
     */
    fun checkAccessSwitch() {
        recyclerView?.let { rv ->
            rv.postDelayed(object : Runnable {
                override fun run() {
                    recyclerView?.let { v ->
                        v.findViewHolderForAdapterPosition(itemCount - 1)?.itemView?.findViewById<SwitchMaterial>(
                            R.id.accessSwitch
                        )?.let { switch ->
                            switch.isChecked = true
                        }
                    }
                }
            }, 1000)
        }
    }
}
