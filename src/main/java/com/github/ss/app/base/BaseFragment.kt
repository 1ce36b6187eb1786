/*
 * Subclasses supply a layout and an initView step. The view is inflated without attaching it to
 * the container, and initView runs only once it exists, so requireView works there.
 */
package com.github.ss.app.base

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable

/**
 * Base for tab and page fragments: inflates getLayoutId() and calls initView() once the view exists.
 */
abstract class BaseFragment : Fragment() {

    abstract fun getLayoutId(): Int

    abstract fun initView()

    /** Requests whose answers use this fragment; cleared with its view, so none reaches it detached. */
    protected val requests = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onDestroyView() {
        // clear, not dispose, keeps the container usable when the view is created again; a
        // disposed container would drop later additions at once.
        requests.clear()
        super.onDestroyView()
    }

    /**
     * Short toast of msg, as BaseActivity's.
     */
    fun toast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Long toast centred on screen, as BaseActivity's.
     */
    fun Context.toast(message: CharSequence) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).apply {
            setGravity(Gravity.CENTER, 0, 0)
        }.show()
    }
}
