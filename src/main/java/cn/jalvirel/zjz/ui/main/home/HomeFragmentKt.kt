@file:JvmName("HomeFragmentKt")

package cn.jalvirel.zjz.ui.main.home

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

/**
 * This commits once the block has run. commit() schedules the transaction instead of executing it
 * immediately.
 */
inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
    val transaction = beginTransaction()

    transaction.func()

    transaction.commit()
}
