/*
 * Hosts one navigation graph whose start screen is chosen by the caller. nav() starts the activity
 * with a bundle plus the nav_id extra. onCreate reads that id, sets it as the start destination of
 * alone_navigation and passes the same extras to the graph as start arguments. The action bar is
 * wired with an empty top-level set, so the up arrow shows on every destination, and pressing up
 * at the start destination finishes the activity.
 */
package cn.jalvirel.zjz.ui.alone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import cn.jalvirel.zjz.R

class AloneActivity : AppCompatActivity() {

    private val TAG = AloneActivity::class.java.toString()

    /**
     * 组件创建初始化方法
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        var navigationId: Int? = null

        // The id is read before super.onCreate because the graph setup below needs it, and the
        // intent must carry the extra, as nav() ensures.
        intent.extras?.let { /**
             * 获取路由导航参数
             */
            navigationId = it.getInt(ARG_NAVIGATION_ID)

        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_alone)

        (findNavController(R.id.alone_nav_host_fragment)).apply {

            /**
             * 创建路由导航
             */
            setGraph(navInflater.inflate(R.navigation.alone_navigation).apply {

                /**
                 * 设置起始屏幕
                 */
                setStartDestination(navigationId!!)

            }, intent.extras)

        }.let {

            navController -> setupActionBarWithNavController(navController, AppBarConfiguration(setOf()))

        }

        supportActionBar?.apply {

            setHomeAsUpIndicator(R.drawable.ic_outline_arrow_back_ios_24)

        }

    }

    override fun onResume() {
        super.onResume()
    }



    /**
     * 返回上一页
     */
    override fun onSupportNavigateUp(): Boolean {

        return (findNavController(R.id.alone_nav_host_fragment)).apply {

            /**
             * 关闭界面处理
             */
            if ( currentDestination?.id == graph.startDestinationId ) {

                finish()

                // Returning here after finish skips the navigateUp call below.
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
        val ARG_NAVIGATION_ID = "nav_id"

        fun nav(navigationId: Int, bundle: Bundle, context: Context) {

            var intent = Intent(context, AloneActivity::class.java).apply {

                putExtras(bundle)
                // The id is added after the bundle, so it overrides any nav_id key the bundle
                // already holds.
                putExtra(ARG_NAVIGATION_ID,navigationId)

            }

            context.startActivity(intent)

        }

    }

}
