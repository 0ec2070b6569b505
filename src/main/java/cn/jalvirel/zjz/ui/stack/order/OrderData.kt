/*
 * Declares an empty singleton object with no members.
 */
package cn.jalvirel.zjz.ui.stack.order

object OrderData
