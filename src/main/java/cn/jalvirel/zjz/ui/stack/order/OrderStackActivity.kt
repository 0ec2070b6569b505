/*
 * Hosts the order flow's fragments and turns OrderViewModel page signals into moves. An actiPage
 * of PayTrans starts AlipayTransitionActivity, and a fragPage of PAY or TAKE navigates to the
 * payment or electronic take destination. A non-exported receiver for "pay_result" broadcasts is
 * registered in onCreate and unregistered in onDestroy. It writes the returned order into the view
 * model and routes from there.
 */
package cn.jalvirel.zjz.ui.stack.order

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.core.content.ContextCompat

import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.ui.stack.StackActivity
import cn.jalvirel.zjz.wxapi.AlipayTransitionActivity

class OrderStackActivity : StackActivity<OrderViewModel>() {

    /**
     * The "pay_result" receiver registered in onCreate; onDestroy unregisters it.
     */
    private var payReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered before the observers and kept until onDestroy, so results that arrive while
        // another activity is in front are still handled.
        receiver()

        viewModel.actiPage.observe(this, {
            if (OrderViewModel.ActiPage.PayTrans == it) {
                startActivity(Intent(this, AlipayTransitionActivity::class.java))
            }
        })

        viewModel.fragPage.observe(this, {
            when (it) {
                OrderViewModel.FragPage.PAY -> navController.navigate(R.id.navigation_payment)
                OrderViewModel.FragPage.TAKE -> navController.navigate(R.id.navigation_take_elec)
                else -> {}
            }
        })
    }

    fun receiver() {
        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // Success and pending both leave the current destination and adopt the broadcast's
                // orderItem; the cast throws if that extra is missing or of another type.
                if ("success" == intent?.getStringExtra("result")
                    || "pending" == intent?.getStringExtra("result")
                ) {
                    navController.popBackStack()

                    viewModel.orderItem.value = intent?.getSerializableExtra("orderItem") as OrderItem

                    // Only a confirmed success on an ELEC order moves on to the take screen;
                    // pending stays where the pop left it.
                    if ("success" == intent?.getStringExtra("result")) {
                        if (OrderItem.Type.ELEC.name == viewModel.orderItem.value?.order_type) {
                            navController.navigate(R.id.navigation_take_elec)
                        }
                    }
                } else if ("failure" == intent?.getStringExtra("result")) {
                    // Failure only shows a toast; any other result value is ignored.
                    viewModel.toast.value = "支付失败！"
                }
            }
        }
        payReceiver = broadcastReceiver
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        ContextCompat.registerReceiver(
            this,
            broadcastReceiver,
            IntentFilter("pay_result"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onDestroy() {
        payReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }
}
