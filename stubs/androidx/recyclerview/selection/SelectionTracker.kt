/*
 * Stand-in for androidx.recyclerview:recyclerview-selection, which no registry serves here. A small
 * working tracker with only the members this app calls: a long press on an item starts a
 * selection, taps then toggle items while one exists, observers hear each change, and the selection
 * is saved to and restored from the instance-state Bundle. As in the library, keys come from an
 * ItemKeyProvider, the item under a touch from an ItemDetailsLookup, and each changed item is
 * rebound through its adapter.
 */
package androidx.recyclerview.selection

import android.os.Bundle
import android.os.Parcelable
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

abstract class ItemKeyProvider<K>(val scope: Int) {
    abstract fun getKey(position: Int): K?
    abstract fun getPosition(key: K): Int

    companion object {
        const val SCOPE_MAPPED = 0
    }
}

abstract class ItemDetailsLookup<K> {
    abstract fun getItemDetails(e: MotionEvent): ItemDetails<K>?

    abstract class ItemDetails<K> {
        abstract fun getPosition(): Int
        abstract fun getSelectionKey(): K?
    }
}

class Selection<K> internal constructor() : Iterable<K> {
    internal val keys = LinkedHashSet<K>()

    override fun iterator(): Iterator<K> = keys.iterator()

    fun size() = keys.size
}

abstract class StorageStrategy<K> {
    abstract fun asBundle(selection: Selection<K>): Bundle
    abstract fun asSelection(state: Bundle): Selection<K>

    companion object {
        private const val SELECTION_KEY = "androidx.recyclerview.selection.entries"

        fun <K : Parcelable> createParcelableStorage(type: Class<K>) = object : StorageStrategy<K>() {
            override fun asBundle(selection: Selection<K>) =
                Bundle().apply { putParcelableArrayList(SELECTION_KEY, ArrayList(selection.keys)) }

            override fun asSelection(state: Bundle) = Selection<K>().apply {
                state.getParcelableArrayList<Parcelable>(SELECTION_KEY)?.mapTo(keys) { type.cast(it)!! }
            }
        }
    }
}

object SelectionPredicates {
    fun <K> createSelectAnything() = object : SelectionTracker.SelectionPredicate<K>() {
        override fun canSetStateForKey(key: K, nextState: Boolean) = true
    }
}

class SelectionTracker<K> private constructor(
    private val selectionId: String,
    private val recyclerView: RecyclerView,
    private val keyProvider: ItemKeyProvider<K>,
    private val storage: StorageStrategy<K>,
    private val predicate: SelectionPredicate<K>
) {
    val selection = Selection<K>()
    private val observers = mutableListOf<SelectionObserver<K>>()

    fun addObserver(observer: SelectionObserver<K>) {
        observers.add(observer)
    }

    fun hasSelection() = selection.size() > 0

    fun isSelected(key: K?) = key != null && key in selection.keys

    fun setItemsSelected(keys: Iterable<K>, selected: Boolean): Boolean {
        var changed = false
        for (key in keys) {
            if (isSelected(key) != selected && predicate.canSetStateForKey(key, selected)) {
                if (selected) selection.keys.add(key) else selection.keys.remove(key)
                rebind(key)
                changed = true
            }
        }
        // Observers hear onSelectionChanged once per call that changed something, whereas the
        // library's tracker also calls onItemStateChanged for each key that changed.
        if (changed) observers.forEach { it.onSelectionChanged() }
        return changed
    }

    fun clearSelection(): Boolean {
        if (!hasSelection()) return false
        val cleared = selection.keys.toList()
        selection.keys.clear()
        cleared.forEach { rebind(it) }
        observers.forEach { it.onSelectionChanged() }
        return true
    }

    fun onSaveInstanceState(state: Bundle) {
        if (hasSelection()) state.putBundle(stateKey(), storage.asBundle(selection))
    }

    /** Restores quietly: observers are not told, as in the library. */
    fun onRestoreInstanceState(state: Bundle?) {
        val stored = state?.getBundle(stateKey()) ?: return
        storage.asSelection(stored).forEach { key ->
            if (selection.keys.add(key)) rebind(key)
        }
    }

    private fun stateKey() = "androidx.recyclerview.selection:$selectionId"

    // Items whose view is not attached have no position and are bound afresh when shown
    private fun rebind(key: K) {
        val position = keyProvider.getPosition(key)
        if (position != RecyclerView.NO_POSITION) {
            recyclerView.adapter?.notifyItemChanged(position, SELECTION_CHANGED_MARKER)
        }
    }

    abstract class SelectionObserver<K> {
        open fun onSelectionChanged() {}
    }

    /**
     * Unlike the library's predicate, this one has no canSelectMultiple or canSetStateAtPosition,
     * so this tracker never limits itself to one selected item.
     */
    abstract class SelectionPredicate<K> {
        abstract fun canSetStateForKey(key: K, nextState: Boolean): Boolean
    }

    class Builder<K>(
        private val selectionId: String,
        private val recyclerView: RecyclerView,
        private val keyProvider: ItemKeyProvider<K>,
        private val detailsLookup: ItemDetailsLookup<K>,
        private val storage: StorageStrategy<K>
    ) {
        private var predicate: SelectionPredicate<K> = SelectionPredicates.createSelectAnything()

        fun withSelectionPredicate(predicate: SelectionPredicate<K>) = apply { this.predicate = predicate }

        fun build(): SelectionTracker<K> {
            val tracker = SelectionTracker(selectionId, recyclerView, keyProvider, storage, predicate)
            val gestures = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
                // Unlike the library's tracker, this stub has no drag after the long press to
                // extend a range and no band selection with a mouse: a long press selects one item
                // and taps then toggle one item at a time.
                override fun onLongPress(e: MotionEvent) {
                    detailsLookup.getItemDetails(e)?.getSelectionKey()?.let {
                        tracker.setItemsSelected(listOf(it), true)
                    }
                }

                // Without a selection the tap goes on to the item's own click listener
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    if (!tracker.hasSelection()) return false
                    detailsLookup.getItemDetails(e)?.getSelectionKey()?.let {
                        tracker.setItemsSelected(listOf(it), !tracker.isSelected(it))
                    }
                    return true
                }
            })
            recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent) = gestures.onTouchEvent(e)
            })
            return tracker
        }
    }

    companion object {
        private const val SELECTION_CHANGED_MARKER = "Selection-Changed"
    }
}
