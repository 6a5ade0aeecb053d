/*
 * Shows an AlertDialog that wraps a DateRangeCalendarView, preselects the range passed in through
 * newInstance arguments, and on OK hands the chosen range back to the target fragment through
 * onActivityResult. The same two keys name the arguments going in and the Intent extras coming
 * out. The returned start is moved to 00:00:00 of its day and the end to 23:59:59 of its day. A
 * result arrives only if the caller has set a target fragment and request code, and Cancel sends
 * nothing.
 */
package com.teltalix.unnotification.ui.search

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView
import com.teltalix.unnotification.R
import java.util.Calendar
import java.util.Date

/**
 * DialogFragment for showing a date range picker dialog
 */
class DateRangePickerDialogFragment : AppCompatDialogFragment() {
    companion object {
        /**
         * Shared by the arguments Bundle and the result Intent, so the caller reads the result
         * with the same names it used to open the dialog.
         */
        val startMillisKey get() = "startMillis"
        val endMillisKey get() = "endMillis"

        fun newInstance(startMillis: Long, endMillis: Long): DateRangePickerDialogFragment {
            return DateRangePickerDialogFragment().apply {
                arguments = Bundle().apply {
                    putLong(startMillisKey, startMillis)
                    putLong(endMillisKey, endMillis)
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_date_picker, null) as DateRangeCalendarView
        val defaultSelectedDates = ArrayList<Calendar>().apply {
            // Bundle.getLong returns 0 for a missing key, so the -1 fallback applies only when
            // there are no arguments at all.
            val startMillis = arguments?.getLong(startMillisKey) ?: -1
            val endMillis = arguments?.getLong(endMillisKey) ?: -1
            // A negative value such as -1 marks a date as unset; newInstance(-1, -1) opens the
            // calendar with nothing selected.
            if (startMillis > -1) {
                add(Calendar.getInstance().apply {
                    timeInMillis = startMillis
                })
            }
            if (endMillis > -1) {
                add(Calendar.getInstance().apply {
                    timeInMillis = endMillis
                })
            }
        }
        // Preselect a range only when both the start and end dates are known
        if (defaultSelectedDates.size == 2) {
            view.setSelectedDateRange(defaultSelectedDates[0], defaultSelectedDates[1])
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.set_date_range)
            .setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (view.startDate != null || view.endDate != null) {
                    val intent = Intent()
                    // Only hour, minute and second are reset, and milliseconds keep whatever the
                    // calendar held.
                    val startCal = view.startDate?.apply {
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                    }
                    // When only one day is tapped, the end falls back to the start date's day, set
                    // to 23:59:59.
                    val endCal = (view.endDate ?: view.startDate)?.apply {
                        set(Calendar.HOUR_OF_DAY, 23)
                        set(Calendar.MINUTE, 59)
                        set(Calendar.SECOND, 59)
                    }
                    // A missing start is sent as 0, the epoch.
                    intent.putExtra(startMillisKey, startCal?.timeInMillis ?: 0)
                    intent.putExtra(endMillisKey, endCal?.timeInMillis ?: Date().time)
                    // A null targetFragment silently drops the result.
                    targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
