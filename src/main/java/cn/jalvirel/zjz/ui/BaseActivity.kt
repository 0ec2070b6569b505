/*
 * Serves as the base for activities that each pair with a view model subclass. onCreate builds
 * that view model from the class's type argument, then binds its three LiveData streams to the UI.
 * A true loading value shows a waiting dialog and false dismisses it, each toast string becomes a
 * long toast, and an alert pair opens a dialog whose OK button closes the activity. Up navigation
 * closes the activity at the graph's start destination and otherwise steps back.
 */
package cn.jalvirel.zjz.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.Menu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.findNavController
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.util.WaitingDialog
import java.lang.reflect.ParameterizedType

/**
 * 基础Activity组件
 */
open class BaseActivity<T : BaseViewModel> : AppCompatActivity() {

    private val TAG = BaseActivity::class.java.toString()

    /**
     * 路由控制器
     */
    lateinit var navController: NavController

    /**
     * viewModel
     */
    lateinit var viewModel: T

    /**
     * 等待效果
     */
    private var waitingDialog : WaitingDialog = WaitingDialog()


    /**
     * 组件创建初始化方法
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // The view model class comes from the first type argument of the direct superclass, so a
        // subclass declared as X : BaseActivity<XViewModel>() yields XViewModel. It is obtained
        // after super.onCreate, and the provider returns the same instance when the activity is
        // recreated.
        super.onCreate(savedInstanceState)

        /**
         * 获取ViewModel
         */
        viewModel = ViewModelProvider(this,ViewModelProvider.AndroidViewModelFactory.getInstance(application)).get(
            (((javaClass.genericSuperclass) as ParameterizedType).actualTypeArguments[0]) as Class<T>)

        /**
         * 设置返回按钮图标
         */
        supportActionBar?.apply {

            setHomeAsUpIndicator(R.drawable.ic_outline_arrow_back_ios_24)

        }

        viewModel.loading.observe(this,object : Observer<Boolean> {
            override fun onChanged(t: Boolean ) {

                if ( t ) {

                    // Checking isAdded keeps repeated true values from showing the same dialog
                    // fragment twice.
                    if ( ! waitingDialog.isAdded )
                        waitingDialog.show(supportFragmentManager, "" + System.currentTimeMillis())

                } else {

                    waitingDialog.dismiss()

                }

            }
        })

        viewModel.toast.observe(this, object : Observer<String?> {

            override fun onChanged(t: String?) {

                Toast.makeText(this@BaseActivity,t,Toast.LENGTH_LONG).show()

            }

        })

        viewModel.alert.observe(this, object : Observer<Pair<String, String>?> {

            override fun onChanged(t: Pair<String, String>?) {

                // The title and message come from the first and second strings of the pair.
                val dialog  = AlertDialog.Builder(this@BaseActivity).setTitle(viewModel.alert.value?.first)
                dialog.setMessage(viewModel.alert.value?.second).setPositiveButton("确定") { dialog, which ->

                    this@BaseActivity.finish()

                    overridePendingTransition(0,0)

                }.create().show()

            }
        })

    }



    /**
     * 返回上一页
     */
    override fun onSupportNavigateUp(): Boolean {

        // At the start destination the activity finishes without a transition and returns false.
        // Elsewhere navigateUp pops the back stack, falling back to the default handling if it
        // cannot.
        return (findNavController(R.id.stack_nav_host_fragment)).apply {

            /**
             * 关闭界面处理
             */
            if ( currentDestination?.id == graph.startDestinationId ) {

                finish()

                overridePendingTransition(0,0)

                return false

            }

        }.let {

            navController -> navController.navigateUp() || super.onSupportNavigateUp()

        }

    }



    /**
     * 重载菜单处理方法
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        return super.onCreateOptionsMenu(menu).also {}

    }



    companion object {

        /* 用于屏幕跳转的静态常量字段 */
        const val ARG_NAVIGATION_ID = "nav_id"
        const val ARG_NAVIGATION_GRAPH = "nav_graph"

    }


}
