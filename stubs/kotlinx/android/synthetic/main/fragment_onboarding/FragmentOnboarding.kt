// Stand-in for the Kotlin Android Extensions synthetic accessors of layout fragment_onboarding
// (kotlinx.android.synthetic.main.fragment_onboarding.*): that compiler plugin does not run in a
// Maven build. Each property looks its view up in the fragment's view by the layout's id, and is
// null while the fragment has no view; like the plugin's, its type is a platform type.
package kotlinx.android.synthetic.main.fragment_onboarding

import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.teltalix.unnotification.R

val Fragment.viewPager get() = Views.find<ViewPager2>(this, R.id.viewPager)

val Fragment.dots get() = Views.find<TabLayout>(this, R.id.dots)

val Fragment.nextButton get() = Views.find<MaterialButton>(this, R.id.nextButton)
