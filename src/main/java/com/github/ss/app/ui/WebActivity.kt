/*
 * Hosts a WebFragment that loads the "url" extra into R.id.fl_container. initData reuses a
 * fragment already registered under the title tag and otherwise creates one and adds it under that
 * tag.
 */
package com.github.ss.app.ui

import com.github.ss.app.R
import com.github.ss.app.base.BaseActivity

class WebActivity  : BaseActivity() {
    private var mWebFragment: WebFragment? = null

    override fun layoutId(): Int {
        return R.layout.activity_web
    }

    override fun initData() {
        val title = intent.getStringExtra("title") ?: "标题"
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // The title doubles as the fragment tag and falls back to a fixed string when absent.
        mWebFragment = mWebFragment ?: fragmentManager.findFragmentByTag(title) as WebFragment?

        if (mWebFragment == null || transaction.show(mWebFragment!!) == null) {
            val url = intent.getStringExtra("url")
            mWebFragment = WebFragment.getInstance(url?:"")
            mWebFragment?.arguments?.putString("title", title)
            transaction.add(R.id.fl_container, mWebFragment!!,title)
        }
        transaction.commitAllowingStateLoss()
    }

    override fun initView() {
        initData()
    }
}
