/*
 * A StackActivity typed with WorkshopViewModel that adds nothing beyond calling the base onCreate.
 */
package cn.jalvirel.zjz.ui.stack.work

import android.os.Bundle

import cn.jalvirel.zjz.ui.stack.StackActivity

class WorkStackActivity : StackActivity<WorkshopViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
