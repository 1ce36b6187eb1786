/*
 * Connects a RecyclerView adapter's change notifications to EmptyRecyclerView. It is registered as
 * the adapter's data observer, and every callback, whatever the range or kind of change, calls
 * updateEmptyState on its view, so even a move rechecks the empty state.
 */
package observer

import androidx.recyclerview.widget.RecyclerView
import com.melriren.shop.view.EmptyRecyclerView

/**
 * Refreshes the empty state of [view] after every change of its adapter's data.
 */
class EmptyDataObserver(private val view: EmptyRecyclerView) : RecyclerView.AdapterDataObserver() {
    override fun onChanged() = view.updateEmptyState()

    override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = view.updateEmptyState()

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = view.updateEmptyState()

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = view.updateEmptyState()

    override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = view.updateEmptyState()
}
