package cn.jalvirel.zjz.ui.main

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import cn.jalvirel.zjz.R

import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The main screen: bottom navigation over home, orders and mine.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val host = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = host.navController
        // All three tabs are top level, so none shows an up arrow.
        setupActionBarWithNavController(
            navController,
            AppBarConfiguration(setOf(R.id.navigation_home, R.id.navigation_list, R.id.navigation_mine))
        )
        findViewById<BottomNavigationView>(R.id.nav_view).setupWithNavController(navController)
    }
}
