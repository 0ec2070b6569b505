/*
 * Hosts the spec navigation graph and picks its start destination from the launching intent's
 * extras. A spec key opens the detail screen with that key as its argument. With no key, a missing
 * search extra opens the search screen and a present one opens the tabbed list. The action bar
 * follows the nav controller, and Up from the start destination ends the activity instead of
 * popping the graph. The ARG_ keys are shared with SpecDetailFragment, which writes the chosen key
 * and image source into this activity's result.
 */
package cn.jalvirel.zjz.ui.spec

import android.os.Bundle
import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.ui.spec.detail.SpecDetailFragment

class SpecActivity : AppCompatActivity() {

    companion object {
        val ARG_SPEC_KEY = "spec_key"
        val ARG_IMAGE_SRC = "image_src"
        val ARG_SPEC_SEARCH = "spec_search"
    }

    private val TAG = SpecActivity::class.java.toString()
    private var specKey: String? = null
    private var search: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras are read before the graph is built, and a spec key wins over search when
        // both are present.
        specKey = intent?.extras?.getString(ARG_SPEC_KEY)
        search = intent?.extras?.getString(ARG_SPEC_SEARCH)
        setContentView(R.layout.activity_spec)

        val navController = findNavController(R.id.spec_nav_host_fragment)
        val navGraph = navController.navInflater.inflate(R.navigation.spec_navigation)
        // Example: specKey "abc" makes the detail screen the start and hands it "abc" under
        // SpecDetailFragment.ARG_SPEC.
        if (specKey != null) {
            val args = Bundle()
            args.putString(SpecDetailFragment.ARG_SPEC, specKey)
            navGraph.setStartDestination(R.id.navigation_spec_detail)
            navController.setGraph(graph = navGraph, startDestinationArgs = args)
        } else if (search == null) {
            // Reached only when both specKey and search are null.
            navGraph.setStartDestination(R.id.navigation_spec_search)
            navController.graph = navGraph
        } else {
            // Any non-null search value, even an empty one, lands here, and the value itself is
            // not passed into the graph.
            navGraph.setStartDestination(R.id.navigation_specs)
            navController.graph = navGraph
        }
        // No top-level destination ids are given, so the Up arrow shows even on the start
        // destination, where onSupportNavigateUp finishes the activity.
        val appBarConfiguration = AppBarConfiguration.Builder()
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { return@setFallbackOnNavigateUpListener false }
            .build()
        setupActionBarWithNavController(navController, appBarConfiguration)

        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_outline_arrow_back_ios_24)

    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.spec_nav_host_fragment)
        // Navigating up from the start destination closes the activity
        if (navController.currentDestination?.id == navController.graph.startDestinationId) {
            finish();
            // False tells the caller that no navigation was performed, because the activity is
            // closing instead.
            return false;
        } else {
            return navController.navigateUp() || super.onSupportNavigateUp();
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)

    }

}
