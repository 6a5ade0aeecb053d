/*
 * Shows an indeterminate progress dialog while the view model prepares the given backup files for
 * export, then reports back to the target fragment through onActivityResult. The files travel in
 * the fragment arguments as a parcelable list. On success, the returned URIs go into the result
 * Intent under the shareable-URIs key. On failure, RESULT_CANCELED is sent with no data. The
 * dialog dismisses itself once a non-null result arrives.
 */
package com.teltalix.unnotification.ui.backups

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.viewModels
import com.teltalix.unnotification.R
import com.teltalix.unnotification.backup.BackupFile
import com.teltalix.unnotification.util.dpToPixel

class ExportBackupDialogFragment : AppCompatDialogFragment() {
    companion object {
        private val BACKUP_FILES_KEY = "backupFiles"
        private val SHAREABLE_URIS_KEY = "shareableUris"
        fun getShareableUrisKey() = SHAREABLE_URIS_KEY

        fun newInstance(backupFiles: List<BackupFile>): ExportBackupDialogFragment {
            val frag = ExportBackupDialogFragment()
            val args = Bundle()
            args.putParcelableArrayList(BACKUP_FILES_KEY, ArrayList(backupFiles))
            frag.arguments = args
            return frag
        }
    }

    private val viewModel: BackupsViewModel by viewModels()

    init {
        // The instance is retained across configuration changes, so onCreate does not run again
        // after a rotation, and neither does the export request it starts.
        retainInstance = true
    }

    /**
     * Throws if the fragment was not created through newInstance, because then the arguments or
     * the list are missing.
     */
    fun getBackupFiles() = requireArguments().getParcelableArrayList<BackupFile>(BACKUP_FILES_KEY)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.exportResult.observe(this) {
            it?.let {
                if (it.isSuccess) {
                    val data = Intent()
                    // A success that carries a null value still returns RESULT_OK, only without
                    // the URI extra.
                    it.getOrNull()?.let { uris ->
                        data.putParcelableArrayListExtra(getShareableUrisKey(), ArrayList(uris))
                    }
                    targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
                } else {
                    targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, null)
                }
                dismiss()
            }
        }

        viewModel.prepareBackupsForExporting(getBackupFiles())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.preparing_to_share)
        val progressBar = ProgressBar(
            context,
            null,
            R.attr.progressBarStyle,
            R.style.Widget_AppCompat_ProgressBar_Horizontal
        )
        val padding = dpToPixel(16)
        progressBar.setPadding(padding, padding, padding, padding)
        progressBar.isIndeterminate = true
        builder.setView(progressBar)
        return builder.create()
    }
}
