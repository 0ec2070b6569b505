package cn.jalvirel.zjz.ui.stack

import android.os.Bundle
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.ui.BaseActivity

/**
 * Activity hosting a secondary nav graph.
 *
 * The intent extras carry
 * "nav_graph" to indicate the id of the secondary nav graph
 * "nav_id" to indicate the id of the first navigation destination in the
 * secondary nav graph.
 */
open class StackActivity<T: StackViewModel>: BaseActivity<T>() {
    private val TAG = StackActivity::class.java.toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Get the action payload
        val args = this.intent.extras
        // getInt returns 0 for a missing key, so only a missing extras bundle gives null and makes
        // the lines below throw.
        val navId = args?.getInt(ARG_NAVIGATION_ID)
        val navGraphId = args?.getInt(ARG_NAVIGATION_GRAPH)

        // Must come before findNavController, which searches this layout for the host.
        setContentView(R.layout.activity_stack)

        // Create the secondary NavController
        navController = this.findNavController(R.id.stack_nav_host_fragment)
        val navController = this.navController
        val inflater = navController.navInflater
        val graph = inflater.inflate(navGraphId!!)
        graph.setStartDestination(navId!!)
        // The start destination receives the whole extras bundle, including nav_id and nav_graph.
        navController.setGraph(graph, args)

        // Setup ActionBar to show/hide back option
        val topLevelDestinationIds = emptySet<Int>()
        val configuration = AppBarConfiguration.Builder(topLevelDestinationIds)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        setupActionBarWithNavController(navController, configuration)
    }
}
