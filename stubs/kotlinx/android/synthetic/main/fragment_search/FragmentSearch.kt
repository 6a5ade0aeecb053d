/*
 * Stand-in for the Kotlin Android Extensions synthetic view accessors of layout fragment_search
 * (import kotlinx.android.synthetic.main.fragment_search.*). That compiler plugin does not run in
 * this Maven build, so these extension properties look each view up on the fragment's view by the
 * layout's id, as the plugin's generated code does; null while there is no view. Only the names
 * SearchFragment uses, typed as the layout declares them.
 */
package kotlinx.android.synthetic.main.fragment_search

import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.teltalix.unnotification.R

val Fragment.drawerLayout: DrawerLayout? get() = view?.findViewById(R.id.drawerLayout)
val Fragment.toolbar: Toolbar? get() = view?.findViewById(R.id.toolbar)
val Fragment.searchEditText: EditText? get() = view?.findViewById(R.id.searchEditText)
val Fragment.recyclerView: RecyclerView? get() = view?.findViewById(R.id.recyclerView)
val Fragment.filtersLayout: ScrollView? get() = view?.findViewById(R.id.filtersLayout)
val Fragment.clearButton: Button? get() = view?.findViewById(R.id.clearButton)
val Fragment.closeButton: Button? get() = view?.findViewById(R.id.closeButton)
val Fragment.sortChipGroup: ChipGroup? get() = view?.findViewById(R.id.sortChipGroup)
val Fragment.dateChipGroup: ChipGroup? get() = view?.findViewById(R.id.dateChipGroup)
val Fragment.customDateChip: Chip? get() = view?.findViewById(R.id.customDateChip)
val Fragment.categoryChipGroup: ChipGroup? get() = view?.findViewById(R.id.categoryChipGroup)
