/*
 * Open view model base that adds no members to BaseViewModel.
 */
package cn.jalvirel.zjz.ui.transition

import cn.jalvirel.zjz.ui.BaseViewModel

open class TransitionViewModel : BaseViewModel() {
}
