/*
 * newInstance must be used to create the sheet, because getBackupFile reads the backup from the
 * arguments and throws when it is absent. The result travels through the target fragment and
 * request code the caller set, by calling onActivityResult on that fragment directly.
 */
package com.teltalix.unnotification.ui.backups

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.teltalix.unnotification.R
import com.teltalix.unnotification.ResourceIds
import com.teltalix.unnotification.backup.BackupFile
import com.teltalix.unnotification.ui.notificationlog.AppListFragment
import com.teltalix.unnotification.util.startFragment

/**
 * Actions for one backup. Import, export and delete go back to the target fragment as an
 * RESULT_OK intent whose action names the choice and whose backupFileKey extra holds the backup;
 * view opens the backup's app list read-only. The sheet closes after any choice.
 */
class BackupActionBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * These strings become the Intent action, so the target fragment tells the choices apart by
     * comparing the action against them.
     */
    companion object {
        const val deleteAction = "delete"
        const val importAction = "import"
        const val exportAction = "export"
        const val backupFileKey = "backupFile"

        fun newInstance(file: BackupFile): BackupActionBottomSheetFragment {
            val frag = BackupActionBottomSheetFragment()
            val args = Bundle()
            args.putParcelable(backupFileKey, file)
            frag.arguments = args
            return frag
        }
    }

    /**
     * Throws if the arguments or the backupFile entry is missing.
     */
    fun getBackupFile() = requireArguments().getParcelable<BackupFile>(backupFileKey)!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_backup_action, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Opening the app list needs no result, so it starts the fragment directly and bypasses
        // the target.
        view.findViewById<View>(ResourceIds.openInAppButton).setOnClickListener {
            startFragment(AppListFragment.newInstance(getBackupFile()))
            dismiss()
        }
        view.findViewById<View>(ResourceIds.applyToLogButton).setOnClickListener { sendResult(importAction) }
        view.findViewById<View>(ResourceIds.shareButton).setOnClickListener { sendResult(exportAction) }
        view.findViewById<View>(ResourceIds.deleteButton).setOnClickListener { sendResult(deleteAction) }
    }

    private fun sendResult(action: String) {
        val data = Intent(action)
        data.putExtra(backupFileKey, getBackupFile())
        // With no target fragment set, nothing is delivered, yet the sheet still closes; the
        // request code is the one given when the target was set.
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
        dismiss()
    }
}
