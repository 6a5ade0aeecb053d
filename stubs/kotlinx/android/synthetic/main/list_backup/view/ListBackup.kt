/*
 * Stand-in for the Kotlin Android Extensions synthetic view accessors of layout list_backup
 * (import kotlinx.android.synthetic.main.list_backup.view.*). That compiler plugin does not run in
 * this Maven build, so these extension properties look each view up inside the given view by the
 * layout's id, as the plugin's generated code does. Only the names BackupsAdapter uses, typed as
 * the layout declares them.
 */
package kotlinx.android.synthetic.main.list_backup.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.teltalix.unnotification.R

val View.backupTime: TextView? get() = findViewById(R.id.backupTime)
val View.backupSize: TextView? get() = findViewById(R.id.backupSize)
val View.checkmark: ImageView? get() = findViewById(R.id.checkmark)
