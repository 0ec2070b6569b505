/*
 * Receives the WeChat Pay callback. onCreate hands the launching intent to the shared WeChat API
 * object, which reports back through onReq or onResp. A success code starts the same order check
 * that the Alipay page uses. Any other code, or a null response, closes the page and broadcasts
 * "failure" straight away. When the order check ends, the loading observer closes the page and
 * broadcasts the view model's result and order item.
 */
package cn.jalvirel.zjz.wxapi

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.lifecycle.Observer
import cn.jalvirel.zjz.MyApplication
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.ui.transition.TransitionActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : TransitionActivity<PayTransitionViewModel>(), IWXAPIEventHandler {
    private val TAG: String = WXPayEntryActivity::class.java.toString()

    /**
     * 交给微信处理回调，加载结束后关闭页面并广播支付结果
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "===== wxpayentryactivity created")
        val api = MyApplication._api
        // When MyApplication._api is null, the intent is not handled, so neither callback runs and
        // the page stays open.
        api?.handleIntent(intent, this)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_outline_arrow_back_ios_24)

        viewModel.loading.observe(this, Observer<Boolean> { loading ->
            if (!loading) {
                finish()
                val resultIntent = Intent("pay_result")
                resultIntent.setPackage(packageName)
                resultIntent.putExtra("result", viewModel.payResult.value)
                resultIntent.putExtra("orderItem", viewModel.currentOrderItem.value)
                // The broadcast goes out 50 ms later through a Handler on the current looper,
                // after finish() has been requested.
                Handler().postDelayed({ sendBroadcast(resultIntent) }, 50)
            }
        })
    }

    override fun onReq(req: BaseReq?) {
        Log.i(TAG, "======= wechat pay req:" + req?.openId)
    }

    override fun onResp(resp: BaseResp?) {
        Log.i(TAG, "======= wechat pay resp:" + resp?.errCode)
        // errCode 0 is the SDK's success code. A cancelled or failed payment gives a non-zero code
        // and takes the failure branch without asking the server.
        if (resp != null && resp.errCode == 0) {
            viewModel.checkState()
        } else {
            finish()
            val resultIntent = Intent("pay_result")
            resultIntent.setPackage(packageName)
            // Unlike the observer path, this broadcast carries no orderItem extra.
            resultIntent.putExtra("result", "failure")
            Handler().postDelayed({ sendBroadcast(resultIntent) }, 50)
        }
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
