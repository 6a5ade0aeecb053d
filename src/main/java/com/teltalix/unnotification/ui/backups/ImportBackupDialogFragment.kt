/*
 * Imports one backup file into the database behind a progress dialog that cannot be cancelled, and
 * updates the dialog's message with the count the view model reports as the import goes on. When a
 * non-null result arrives, the target fragment gets RESULT_OK with the imported count under the
 * count key, or RESULT_CANCELED with no data on failure. The dialog then dismisses itself. The
 * backup file comes from the arguments set by newInstance.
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

class ImportBackupDialogFragment : AppCompatDialogFragment() {
    companion object {
        private val IMPORT_KEY = "import"
        private val COUNT_KEY = "count"
        fun getCountKey() = COUNT_KEY

        fun newInstance(backupFile: BackupFile): ImportBackupDialogFragment {
            val frag = ImportBackupDialogFragment()
            val args = Bundle()
            args.putParcelable(IMPORT_KEY, backupFile)
            frag.arguments = args
            return frag
        }
    }

    private val viewModel: BackupsViewModel by viewModels()

    init {
        // Retaining the instance keeps onCreate from running again after a configuration change,
        // so each fragment starts the import only once.
        retainInstance = true
    }

    /**
     * Throws when the arguments or the parcelled file are missing.
     */
    fun getBackupFile() = requireArguments().getParcelable<BackupFile>(IMPORT_KEY)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.importResult.observe(this) {
            it?.let {
                if (it.isSuccess) {
                    val data = Intent()
                    // A success that carries null is reported as a count of 0.
                    data.putExtra(getCountKey(), it.getOrNull() ?: 0)
                    targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
                } else {
                    targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, null)
                }
                dismiss()
            }
        }

        viewModel.progress.observe(this) {
            // Each non-null progress value replaces the message; for example, 250 gives the
            // importing string formatted with 250.
            if (it != null && dialog is AlertDialog) {
                (dialog as AlertDialog).setMessage(getString(R.string.importing_number_notifications, it))
            }
        }

        viewModel.importBackupToDatabase(getBackupFile())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.importing_backup)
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
        // A message from the start, so the dialog keeps the view that progress updates write to.
        builder.setMessage(getString(R.string.importing_number_notifications, 0))
        // Back presses and outside taps are both disabled here, so the dialog stays up until a
        // result arrives. The fragment's own flag is set too, as it overrides the dialog's.
        builder.setCancelable(false)
        isCancelable = false
        return builder.create().also {
            it.setCanceledOnTouchOutside(false)
        }
    }
}
