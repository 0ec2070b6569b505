/*
 * Shows a transition page after an Alipay payment. On creation it asks PayTransitionViewModel to
 * check the order. When that model's loading value turns false, the page closes and sends a
 * "pay_result" broadcast limited to this app's package. The broadcast carries the result string
 * and the returned order item.
 */
package cn.jalvirel.zjz.wxapi

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.lifecycle.Observer
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.ui.transition.TransitionActivity

class AlipayTransitionActivity : TransitionActivity<PayTransitionViewModel>() {
    private val TAG: String = AlipayTransitionActivity::class.java.toString()

    /**
     * 查询订单状态，加载结束后关闭页面并广播支付结果
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "===== wxpayentryactivity created")
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_outline_arrow_back_ios_24)

        viewModel.loading.observe(this, Observer<Boolean> { loading ->
            if (!loading) {
                finish()
                // The result extra may be null when the reply state was neither PAID nor PAYING,
                // or the request failed on a fresh model.
                val resultIntent = Intent("pay_result")
                resultIntent.setPackage(packageName)
                resultIntent.putExtra("result", viewModel.payResult.value)
                resultIntent.putExtra("orderItem", viewModel.currentOrderItem.value)
                // Sending waits 100 ms on a Handler bound to the current looper, so it runs after
                // finish() has been requested.
                Handler().postDelayed({ sendBroadcast(resultIntent) }, 100)
            }
        })
        viewModel.checkState()
    }


    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Log.i(TAG, "======= wechat pay restore:" + savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.i(TAG, "===== wxpay entry activity,save instance state")
        outState.putString("test__", "c测试")
    }

}
