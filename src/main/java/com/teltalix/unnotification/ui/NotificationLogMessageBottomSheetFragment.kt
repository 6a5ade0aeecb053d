/*
 * Shows a fixed message layout as a bottom sheet that fits its content, skips the collapsed state,
 * cannot be dragged away and opens fully expanded. The OK button dismisses it.
 */
package com.teltalix.unnotification.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.teltalix.unnotification.R
import com.teltalix.unnotification.ResourceIds

class NotificationLogMessageBottomSheetFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_notification_log_message,
            container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The behaviour is set up as soon as the dialog is created, before the sheet is shown.
        return super.onCreateDialog(savedInstanceState).also {
            (it as? BottomSheetDialog)?.apply {
                behavior?.let {
                    it.setFitToContents(true)
                    it.setSkipCollapsed(true)
                    it.setHideable(false)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view?.findViewById<Button?>(ResourceIds.okButton)?.apply {
            setOnClickListener { dismiss() }
        }

        // Posted so that the expansion happens after the sheet has been laid out; set earlier, the
        // sheet may not end up fully expanded.
        view.post {
            (dialog as? BottomSheetDialog)?.apply {
                behavior?.apply {
                    state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
