/*
 * Holds the loading, toast and alert LiveData that BaseActivity observes, so subclasses can drive
 * its dialogs and toasts.
 */
package cn.jalvirel.zjz.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * 项目通用ViewModel基类
 */
open class BaseViewModel : ViewModel() {

    val loading = MutableLiveData<Boolean>()

    val toast = MutableLiveData<String?>()

    val alert = MutableLiveData<Pair<String,String>?>()

}
