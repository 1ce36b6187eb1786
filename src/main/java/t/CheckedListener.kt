package t

import android.view.View

/**
 * Told when a check box's checked state changes.
 */
interface CheckedListener {
    fun checkedChanged(view: View, checked: Boolean)
}
