/*
 * Generic open activity base tied to a TransitionViewModel subtype, adding nothing beyond
 * BaseActivity's onCreate.
 */
package cn.jalvirel.zjz.ui.transition

import android.os.Bundle

import cn.jalvirel.zjz.ui.BaseActivity

open class TransitionActivity<T : TransitionViewModel> : BaseActivity<T>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

}
