package cn.jalvirel.zjz.ui.stack

import cn.jalvirel.zjz.ui.BaseViewModel

/**
 * This is the base view model for the class StackActivity
 */
open class StackViewModel: BaseViewModel()
