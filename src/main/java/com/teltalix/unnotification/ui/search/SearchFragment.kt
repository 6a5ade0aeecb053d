/*
 * Shows a searchable, filterable list of stored notifications, with the backup file from the
 * arguments handed to the view model factory. Text edits and the sort, date and category chips
 * write into the SearchOptions view model and then call updateResults. updateResults detaches the
 * shared observer, runs a new search in the view lifecycle scope and feeds the paged list to the
 * adapter. On narrow layouts the filters sit in an end-side drawer, and a back-press callback is
 * enabled only while that drawer is open. Chip choices are kept in fields across view destruction
 * and re-applied at the end of onViewCreated.
 */
package com.teltalix.unnotification.ui.search

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import androidx.activity.OnBackPressedCallback
import androidx.core.view.GravityCompat
import androidx.core.view.children
import androidx.core.view.get
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagedList
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.chip.Chip
import com.teltalix.unnotification.R
import com.teltalix.unnotification.backup.BackupFile
import com.teltalix.unnotification.database.counts.LocalNotification
import com.teltalix.unnotification.ui.BaseFragment
import com.teltalix.unnotification.ui.notificationlog.NotificationListAdapter
import com.teltalix.unnotification.ui.search.SearchOptions.DateFilter.CUSTOM
import com.teltalix.unnotification.ui.search.SearchOptions.DateFilter.PAST_WEEK
import com.teltalix.unnotification.ui.search.SearchOptions.DateFilter.TODAY
import com.teltalix.unnotification.ui.search.SearchOptions.SortOrder.APP_NAME_ABC
import com.teltalix.unnotification.ui.search.SearchOptions.SortOrder.APP_NAME_XYZ
import com.teltalix.unnotification.ui.search.SearchOptions.SortOrder.NEWEST
import com.teltalix.unnotification.ui.search.SearchOptions.SortOrder.OLDEST
import com.teltalix.unnotification.util.hideKeyboard
import com.teltalix.unnotification.util.showKeyboard
import kotlinx.android.synthetic.main.fragment_search.*
import kotlinx.coroutines.launch
import java.util.Date

class SearchFragment : BaseFragment(R.layout.fragment_search) {

    companion object Factory {
        private val backupFileKey = "backupFile"

        /**
         * The backup file may be null and is still stored, so backupFile later reads null rather
         * than failing.
         */
        fun newInstance(backupFile: BackupFile? = null) =
            SearchFragment().apply {
                arguments = Bundle().apply { putParcelable(backupFileKey, backupFile) }
            }
    }

    /**
     * Lazy, so the arguments are read on first use; requireArguments throws if the fragment was
     * built without newInstance.
     */
    val backupFile: BackupFile? by lazy { requireArguments().getParcelable(backupFileKey) }

    /**
     * The view model is created on first access through the factory and keeps the search options
     * while the view is rebuilt.
     */
    private val viewModel: SearchOptions by viewModels { ViewModelFactory(backupFile) }

    /**
     * A single observer instance is reused for every search, so updateResults must detach it from
     * the old results before attaching it to new ones. The scroll is posted so that it runs after
     * submitList returns rather than inside it.
     */
    private val resultsObserver = Observer<PagedList<LocalNotification>?> { results ->
        if (results != null) {
            recyclerView?.adapter.let { (it as? NotificationListAdapter)?.submitList(results) }
            recyclerView.let { it?.post { recyclerView?.scrollToPosition(0) } }
        }
    }

    /**
     * Starts disabled so back presses leave the screen normally; updateDrawer turns it on only
     * while the drawer is opening.
     */
    private val backPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            setDrawerVisible(false)
        }
    }

    init {
        enterTransition = androidx.transition.AutoTransition().setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())
    }

    /**
     * These three fields carry chip state between views, defaulting to newest first, no categories
     * and no date filter.
     */
    private var sortChipId: Int = R.id.sortNewestChip
    private var checkedCategoryIndices: List<Int> = listOf()
    /**
     * Checking View.NO_ID leaves no date chip selected.
     */
    private var dateChipId: Int = View.NO_ID

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When the view is gone the chip groups are null and the elvis keeps the last recorded
        // value, which is what onDestroyView captured.
        sortChipId = sortChipGroup?.checkedChipId ?: sortChipId
        dateChipId = dateChipGroup?.checkedChipId ?: dateChipId
        // Stores child positions, for example [0, 3] when the first and fourth chips are checked.
        // Positions are what onViewCreated re-checks and what the category listener reports.
        checkedCategoryIndices = categoryChipGroup?.children
            ?.filter { (it as? Chip)?.isChecked == true }
            ?.map { categoryChipGroup?.indexOfChild(it) ?: -1 }
            ?.filter { it != -1 }
            ?.toList()
            ?: checkedCategoryIndices
    }

    /**
     * The chip groups' listeners from onViewCreated push each change into the view model and
     * re-run the search. No direct update is needed.
     */
    fun clearFilters() {
        sortChipGroup?.check(R.id.sortNewestChip)
        categoryChipGroup?.clearCheck()
        dateChipGroup?.clearCheck()
    }

    private val dateRangeRequestCode = 1

    /**
     * The current range is passed only when the filter is CUSTOM, otherwise both ends are -1. The
     * chosen range returns through onActivityResult, matched by dateRangeRequestCode.
     */
    fun showDateRangePicker() = DateRangePickerDialogFragment
        .newInstance(
            startMillis = viewModel.dateFilter.startMillis.takeIf { viewModel.dateFilter == CUSTOM } ?: -1,
            endMillis = viewModel.dateFilter.endMillis.takeIf { viewModel.dateFilter == CUSTOM } ?: -1
        )
        .apply { setTargetFragment(this@SearchFragment, dateRangeRequestCode) }
        .show(parentFragmentManager, null)

    /**
     * Without removing the observer, the previous results would keep calling submitList alongside
     * the new ones.
     */
    fun updateResults() {
        viewModel.results?.removeObserver(resultsObserver)
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.search(searchEditText?.text?.toString())
                .observe(viewLifecycleOwner, resultsObserver)
        }
    }

    /**
     * Opening also hides the keyboard so it does not cover the drawer.
     */
    fun updateDrawer(isOpening: Boolean) {
        backPressedCallback.isEnabled = isOpening
        if (isOpening) {
            drawerLayout?.openDrawer(GravityCompat.END)
            searchEditText?.hideKeyboard()
        } else {
            drawerLayout?.closeDrawer(GravityCompat.END)
        }
    }

    fun setDrawerVisible(visible: Boolean) {
        updateDrawer(visible)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view lifecycle, so the callback is removed when the view is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, backPressedCallback)

        // On a wide layout the filter menu item and close button are hidden, and no top inset
        // padding is applied to the filters.
        if (isWideLayout()) {
            toolbar?.menu?.findItem(R.id.filter)?.isVisible = false
        }

        // Returns true for every item, so all menu clicks count as handled here.
        toolbar?.setOnMenuItemClickListener {
            if (it.itemId == R.id.filter) setDrawerVisible(true)
            true
        }

        // Results
        recyclerView?.itemAnimator = null
        // The item animator is cleared just above, so submitted lists replace rows without
        // animation.
        recyclerView?.layoutManager = LinearLayoutManager(requireContext())
        recyclerView?.addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                DividerItemDecoration.VERTICAL
            )
        )
        recyclerView?.adapter = NotificationListAdapter()

        // Text edit
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every single edit starts a new search.
            override fun afterTextChanged(editable: Editable?) {
                updateResults()
            }
        })

        // Filters
        filtersLayout?.takeUnless { isWideLayout() }?.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(
                v.paddingLeft,
                insets.systemWindowInsetTop,
                v.paddingRight,
                v.paddingBottom
            )
            insets
        }

        if (isWideLayout()) {
            closeButton?.isVisible = false
        }

        clearButton?.setOnClickListener {
            clearFilters()
        }
        closeButton?.setOnClickListener {
            setDrawerVisible(false)
        }

        val catColorIds = listOf(
            R.color.notification_category_alarm,
            R.color.notification_category_call,
            R.color.notification_category_email,
            R.color.notification_category_error,
            R.color.notification_category_event,
            R.color.notification_category_message,
            R.color.notification_category_navigation,
            R.color.notification_category_progress,
            R.color.notification_category_promo,
            R.color.notification_category_recommendation,
            R.color.notification_category_reminder,
            R.color.notification_category_service,
            R.color.notification_category_social,
            R.color.notification_category_status,
            R.color.notification_category_system
        )
        // Matched to chips by position, so this list must follow the chip order and cover every
        // chip. A checked chip gets its category colour and an unchecked one is transparent.
        val colorStateLists = catColorIds.map { colorId ->
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()
                ),
                intArrayOf(view.context.getColor(colorId), Color.TRANSPARENT)
            )
        }

        // The index counts every child, so a child that is not a Chip still uses up a colour slot.
        categoryChipGroup?.children?.forEachIndexed { index, child ->
            if (child is Chip) {
                child.chipBackgroundColor = colorStateLists[index]
                child.setOnCheckedChangeListener(
                    object : CompoundButton.OnCheckedChangeListener {
                        override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                            // The position is looked up from the button at click time and passed
                            // to the view model as the category key.
                            categoryChipGroup?.indexOfChild(button)?.let { index ->
                                viewModel.setCategoryChecked(index, isChecked)
                                updateResults()
                            }
                        }
                    }
                )
            }
        }

        // Unchecking the only sort chip gives NO_ID. Re-checking newest fires this listener again,
        // which sets NEWEST and searches. The outer call then hits else, keeps NEWEST and searches
        // again.
        sortChipGroup?.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == View.NO_ID) {
                group.check(R.id.sortNewestChip)
            }
            viewModel.sortOrder = when (checkedId) {
                R.id.sortAbcChip -> APP_NAME_ABC
                R.id.sortNewestChip -> NEWEST
                R.id.sortOldestChip -> OLDEST
                R.id.sortXyzChip -> APP_NAME_XYZ
                else -> viewModel.sortOrder
            }
            updateResults()
        }
        // Any other id, including NO_ID when a date chip is unchecked, removes the date filter.
        dateChipGroup?.setOnCheckedChangeListener { _, checkedId ->
            viewModel.dateFilter = when (checkedId) {
                R.id.customDateChip -> CUSTOM
                R.id.pastWeekChip -> PAST_WEEK
                R.id.todayChip -> TODAY
                else -> SearchOptions.DateFilter.NONE
            }
            updateResults()
        }
        // The chip is unchecked right after opening the picker, which fires the date listener with
        // NO_ID and clears the filter. The chip ends up checked only when onActivityResult
        // receives a range, so a cancelled picker leaves no date filter.
        customDateChip?.setOnClickListener {
            if ((it as? Chip)?.isChecked == true) {
                showDateRangePicker()
                (it as? Chip)?.isChecked = false
            }
        }
        drawerLayout?.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {}
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerOpened(drawerView: View) {}
            // Closing by swipe also routes through setDrawerVisible, so the back callback is
            // disabled again.
            override fun onDrawerClosed(drawerView: View) = setDrawerVisible(false)
        })

        // Initial state
        if (savedInstanceState == null) {
            // The keyboard is shown only on first creation. It is posted so the edit text is
            // attached before it takes focus.
            searchEditText?.post { searchEditText?.showKeyboard() }
        }
        // These checks fire the listeners above, which restore the view model's sort, date and
        // category state before the final search.
        sortChipGroup?.check(sortChipId)
        dateChipGroup?.check(dateChipId)
        // get throws if a stored index is no longer a child position.
        checkedCategoryIndices.forEach { index ->
            (categoryChipGroup?.get(index) as? Chip)?.isChecked = true
        }
        updateResults()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The millis are written on the CUSTOM value itself, after it is made current. Missing
        // extras default to 0 and the current time. Checking the chip fires the date listener,
        // which sets CUSTOM again and searches. Only the chip's click listener opens the picker,
        // so this does not reopen it.
        if (requestCode == dateRangeRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            viewModel.dateFilter = CUSTOM
            viewModel.dateFilter.startMillis = data.getLongExtra(DateRangePickerDialogFragment.startMillisKey, 0)
            viewModel.dateFilter.endMillis = data.getLongExtra(DateRangePickerDialogFragment.endMillisKey, Date().time)
            customDateChip?.isChecked = true
        }
    }

    override fun onDestroyView() {
        // The view also goes on the back stack, where onSaveInstanceState is not called, so the
        // chips are recorded here too.
        onSaveInstanceState(Bundle())
        super.onDestroyView()
    }
}
