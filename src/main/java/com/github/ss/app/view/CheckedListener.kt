/*
 * Gives the listener the view that changed and its new checked value.
 */
package com.github.ss.app.view

import android.view.View

/**
 * Told when a check box's checked state changes.
 */
interface CheckedListener {
    fun checkedChanged(view: View, checked: Boolean)
}
