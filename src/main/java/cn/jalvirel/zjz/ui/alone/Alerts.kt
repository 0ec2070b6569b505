/*
 * Restores a broken session. reCheckin shows a non-cancelable dialog on the current activity, and
 * its confirm button calls checkin. checkin posts a checkin request with the stored client and a
 * new AppItem. The outcome is reported as a toast, and a network failure is only logged.
 */
package cn.jalvirel.zjz.ui.alone

import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import cn.jalvirel.zjz.MyApplication
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.data.ClientDataProvider
import cn.jalvirel.zjz.model.AppItem
import cn.jalvirel.zjz.network.RpcResp
import cn.jalvirel.zjz.network.ZjzHttpApi
import cn.jalvirel.zjz.network.ZjzNetworkClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object Alerts {

    val TAG : String = Alerts::class.java.name

    /**
     * 重连异常提示对话框
     */
    fun reCheckin() {

        // A current activity is required; if the value is null, this throws before any dialog
        // appears.
        val activity = MyApplication.currentActivity!!

        val builder = AlertDialog.Builder(activity)
            .setIcon(R.drawable.ic_outline_notifications_none_24)
            .setTitle("系统提示")
            .setMessage("会话已中断，请点击确认重新连接后进行后续操作！")
            .setCancelable(false)

        builder.setPositiveButton("确认") { _, _ ->

            /**
             * 重新建立会话
             */
            checkin()

        }

        builder.create()

        builder.show()

    }

    /**
     * 重新建立会话
     */
    private fun checkin() {

        // 获取本地客户端
        val client = ClientDataProvider.clientItem

        // 创建会话请求
        val checkinReq = ZjzHttpApi.CheckinReq()

        // 设置客户端信息
        client?.let { checkinReq.client = it }

        // 设置应用信息
        Log.i(TAG, AppItem().appName)
        checkinReq.app = AppItem()

        val api = ZjzNetworkClient.instance(MyApplication.context).create(ZjzHttpApi::class.java)
        val callback: Callback<RpcResp<ZjzHttpApi.CheckinResp>> = object : Callback<RpcResp<ZjzHttpApi.CheckinResp>> {

            /**
             * 会话重建结果提示
             */
            override fun onResponse(call: Call<RpcResp<ZjzHttpApi.CheckinResp>>, response: Response<RpcResp<ZjzHttpApi.CheckinResp>>) {

                // The toast reflects only the HTTP status, not the content of the RpcResp body.
                val msg = if(response.isSuccessful) "会话已重新建立！" else "会话重建失败！"

                Toast.makeText(MyApplication.context,msg, Toast.LENGTH_LONG).show()

            }


            /**
             * 会话请求失败记录日志
             */
            override fun onFailure(call: Call<RpcResp<ZjzHttpApi.CheckinResp>>, t: Throwable) {

                // A null exception message is logged as unknown.
                Log.e(TAG, t.message?: "unknown")
                t.printStackTrace()

            }

        }

        // The call is queued asynchronously, so checkin returns at once and the result arrives in
        // the callback.
        api.checkin(checkinReq).enqueue(callback)

    }



}
