// Part of the stand-in for the synthetic accessors of fragment_onboarding (see FragmentOnboarding.kt):
// a Java lookup, so the Kotlin properties get platform types as the plugin's do.
package kotlinx.android.synthetic.main.fragment_onboarding;

import android.view.View;
import androidx.fragment.app.Fragment;

final class Views {

    static <T extends View> T find(Fragment fragment, int id) {
        View view = fragment.getView();
        return view == null ? null : view.<T>findViewById(id);
    }
}
