/*
 * Toggles between a RecyclerView and a separate empty view by item count. setAdapter moves one
 * EmptyDataObserver, built with this view, from the old adapter to the new one, and both
 * setAdapter and setEmptyView rerun updateEmptyState.
 */
package com.melriren.shop.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import observer.EmptyDataObserver

class EmptyRecyclerView : RecyclerView {
    companion object {
        private const val DEFAULT_FLAG = 0
    }

    private var emptyView: View? = null
    private val adapterDataObserver = EmptyDataObserver(this)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    fun updateEmptyState() {
        val emptyView = emptyView
        val adapter = this.adapter
        // Does nothing until both an empty view and an adapter exist; zero items shows the empty
        // view and hides the list, otherwise the reverse.
        if (emptyView != null && adapter != null) {
            val empty = adapter.itemCount == 0
            emptyView.visibility = if (empty) View.VISIBLE else View.GONE
            visibility = if (empty) View.GONE else View.VISIBLE
        }
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        val oldAdapter = this.adapter
        // Unregistering first keeps the single observer off the replaced adapter.
        oldAdapter?.unregisterAdapterDataObserver(adapterDataObserver)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(adapterDataObserver)
        updateEmptyState()
    }

    fun setEmptyView(emptyView: View) {
        this.emptyView = emptyView
        updateEmptyState()
    }

    fun setErrorView(errorView: View) {}
}
