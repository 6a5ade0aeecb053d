/*
 * Shows an FAQ screen where tapping a question expands or collapses its answer. The id map pairs
 * each question view with its answer view. onViewCreated attaches one listener per question key.
 * On each tap the listener finds the answer through the fragment's map, animates the list, flips
 * the answer's visibility and swaps the question's arrow icon.
 */
package com.teltalix.unnotification.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.transition.TransitionManager
import com.teltalix.unnotification.R
import com.teltalix.unnotification.ResourceIds
import com.teltalix.unnotification.ui.BaseFragment

class FaqFragment : BaseFragment(R.layout.fragment_faq) {

    /**
     * Keys are clickable question views and values are the answers they toggle; every id must
     * exist in the fragment_faq layout.
     */
    val questionAnswerMap = mapOf(
        R.id.notifLogQuestion1 to R.id.notifLogAnswer1,
        R.id.notifLogQuestion2 to R.id.notifLogAnswer2,
        R.id.undoneQuestion1 to R.id.undoneAnswer1,
        R.id.undoneQuestion2 to R.id.undoneAnswer2,
        R.id.undoneQuestion3 to R.id.undoneAnswer3,
        R.id.undoneQuestion4 to R.id.undoneAnswer4,
        R.id.undoneQuestion5 to R.id.undoneAnswer5,
        R.id.undoneQuestion6 to R.id.undoneAnswer6,
        R.id.snoozeQuestion1 to R.id.snoozeAnswer1,
        R.id.snoozeQuestion2 to R.id.snoozeAnswer2,
        R.id.backupQuestion1 to R.id.backupAnswer1,
        R.id.backupQuestion2 to R.id.backupAnswer2,
        R.id.backupQuestion3 to R.id.backupAnswer3,
        R.id.backupQuestion4 to R.id.backupAnswer4
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The scroll view is handed to the BaseFragment inset helper.
        applyContentInsets(view.findViewById<NestedScrollView>(ResourceIds.scrollView))

        questionAnswerMap.keys.forEach {
            // Each listener keeps the question id and root view, so the answer is looked up on
            // every click rather than cached.
            view.findViewById<View>(it).setOnClickListener(ToggleAnswerListener(it, this, view))
        }
    }

    // Expands or collapses the answer under a question and flips the question's arrow icon
    private class ToggleAnswerListener(
        private val questionId: Int,
        private val fragment: FaqFragment,
        private val rootView: View
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            val scene = rootView.findViewById<LinearLayout>(ResourceIds.listParent)

            // Must run before the visibility change so the transition records the starting layout;
            // calling it afterwards would skip the animation.
            TransitionManager.beginDelayedTransition(scene)

            // getValue cannot miss here, because questionId always comes from the map's own keys.
            val answer = rootView.findViewById<View>(fragment.questionAnswerMap.getValue(questionId))
            // GONE rather than INVISIBLE, so a collapsed answer takes no space in the list.
            answer.visibility = if (answer.visibility == View.VISIBLE) View.GONE else View.VISIBLE

            // The icon follows the new state: an expanded answer shows the up arrow. The view must
            // be a TextView, and the arrow goes in the end slot.
            val iconId =
                if (answer.visibility == View.VISIBLE) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down
            (v as TextView).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, iconId, 0)
        }
    }
}
