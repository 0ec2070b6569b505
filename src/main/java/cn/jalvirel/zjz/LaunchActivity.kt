/*
 * Runs the launch screen, which gates entry on a stored privacy-acceptance flag and then checks in
 * with the server before moving on. onCreate calls policy, which either shows the AcceptDialog
 * (built with checkin as its callback) or calls checkin directly. The check-in reply updates
 * BizDataProvider and ClientDataProvider, then leads to exactly one of notice, update or gotoMain.
 * If the HTTP response is not successful and is not 401, a second request to a meta URL decides
 * between notice and unavailable. All dialogs are non-cancelable, so the user must press a button
 * to leave them.
 */
package cn.jalvirel.zjz

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import cn.jalvirel.zjz.data.BizDataProvider
import cn.jalvirel.zjz.data.ClientDataProvider
import cn.jalvirel.zjz.model.AppItem
import cn.jalvirel.zjz.model.DeviceInfo
import cn.jalvirel.zjz.model.NoticeItem
import cn.jalvirel.zjz.model.UpdateItem
import cn.jalvirel.zjz.model.UpdateLevel
import cn.jalvirel.zjz.network.RpcResp
import cn.jalvirel.zjz.network.ZjzHttpApi
import cn.jalvirel.zjz.network.ZjzNetworkClient
import cn.jalvirel.zjz.ui.main.MainActivity
import cn.jalvirel.zjz.util.AcceptDialog

import kotlin.system.exitProcess

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LaunchActivity : AppCompatActivity() {
    val TAG = "javaClass"

    private lateinit var acceptDialog: AcceptDialog


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_NoActionBar)
        setContentView(R.layout.activity_launch)

        // The dialog must exist before policy() runs, because policy may show it.
        acceptDialog = AcceptDialog { checkin() }
        //首先判断用户是否同意app的隐私条例，然后再进入app进行更新
        policy()

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }


    /**
     * Device and app details are attached only when no id has been stored yet. For example, a
     * deviceId of null or 0L sends a new DeviceInfo, while 42L sends only the client. The biz hash
     * is sent only when one is cached.
     */
    private fun checkin() {
        val clientItem = ClientDataProvider.clientItem
        val req = ZjzHttpApi.CheckinReq().apply {
            client = clientItem

            if (clientItem?.deviceId==null || clientItem?.deviceId == 0L) {
                device = DeviceInfo()
            }

            if (clientItem?.appId==null || clientItem?.appId == 0L) {
                app = AppItem()
            }

            if (BizDataProvider.bizHash != null) {
                biz = BizDataProvider.bizHash
            }
        }
        ZjzNetworkClient.instance(this)
            .create(ZjzHttpApi::class.java)
            .checkin(req)
            .enqueue(object : Callback<RpcResp<ZjzHttpApi.CheckinResp>> {
                override fun onResponse(
                    call: Call<RpcResp<ZjzHttpApi.CheckinResp>>,
                    response: Response<RpcResp<ZjzHttpApi.CheckinResp>>
                ) {
                    if (response.isSuccessful) {
                        val resp = response.body()
                        Log.i(TAG, resp.toString())
                        // Only code 200 leads to any action; a reply with any other code is logged
                        // and nothing else happens.
                        when (resp?.code) {
                            200 -> {
                                val data = resp?.data
                                val client = data?.client
                                val notice = data?.notice
                                val update = data?.update
                                val biz = data?.biz
                                val hash = data?.bizHash
                                // Biz data and its hash are saved together, and only when both
                                // arrived.
                                if (biz != null && hash != null)
                                    BizDataProvider.save(biz, hash)

                                //更新client信息，包括<client_id, client_secret, device_id, app_id>
                                if (client != null) {
                                    // Stored ids are replaced only by positive server values. A
                                    // returned clientId of 0 keeps the old id and the old secret,
                                    // because the secret changes together with the id.
                                    if (client.clientId != null && client.clientId!! > 0) {
                                        clientItem?.clientId = client.clientId
                                        clientItem?.clientSecret = client.clientSecret
                                    }
                                    if (client.deviceId != null && client.deviceId!! > 0)
                                        clientItem?.deviceId = client.deviceId
                                    if (client.appId != null && client.appId!! > 0)
                                        clientItem?.appId = client.appId
                                    // This line is reached only when the server sent a client, and
                                    // it needs a non-null stored clientItem.
                                    ClientDataProvider.setClientItem(clientItem!!)
                                }
                                // A notice takes priority over an update, so an update that
                                // arrives with a notice is not shown in this pass.
                                if (notice != null) {
                                    notice(notice)
                                } else if (update != null) {
                                    Log.i(TAG, "应用需要更新！")
                                    update(update)
                                } else {
                                    //没有升级，没有接收到通知，直接进入home
                                    gotoMain()
                                }
                            }
                        }
                    } else {
                        // A 401 skips the fallback. Other HTTP errors query the meta endpoint,
                        // whose URL can be overridden by the zjz.meta_url system property.
                        if (response.code() != 401)
                            ZjzNetworkClient.instance(this@LaunchActivity)
                                .create(ZjzHttpApi::class.java)
                                .meta(System.getProperty("zjz.meta_url", "https://meta.example:8686/http/meta"))
                                .enqueue(object : Callback<ZjzHttpApi.MetaResp> {
                                    override fun onResponse(
                                        call: Call<ZjzHttpApi.MetaResp>,
                                        response: Response<ZjzHttpApi.MetaResp>
                                    ) {
                                        val resp = response.body()
                                        // A meta notice is shown through the same notice dialog. A
                                        // missing body or notice, or a failed meta call, shows
                                        // unavailable.
                                        if (resp != null&& resp?.notice!=null) {
                                            notice(resp.notice!!)
                                        } else {
                                            unavailable()
                                        }
                                    }

                                    override fun onFailure(
                                        call: Call<ZjzHttpApi.MetaResp>,
                                        t: Throwable
                                    ) {
                                        unavailable()
                                    }

                                })
                    }
                }

                // A transport failure is only logged, and the activity stays on the launch screen.
                override fun onFailure(
                    call: Call<RpcResp<ZjzHttpApi.CheckinResp>>,
                    t: Throwable
                ) {
                    Log.e(TAG, t.message ?: "unknown")
                    t.printStackTrace()
                }
            })
    }

    /**
     * If the notice interrupts, the only button closes this activity without reaching
     * MainActivity. Otherwise, confirming continues to main.
     */
    fun notice(noticeItem: NoticeItem) {
        val builder = AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_outline_notifications_none_24)
            .setTitle(noticeItem.title)
            .setMessage(noticeItem.content)
            .setCancelable(false)
        if (noticeItem.interrupt) {
            builder.setPositiveButton("退出应用") { _, _ ->
                finish()
            }
        } else {
            builder.setPositiveButton("确认") { _, _ -> gotoMain() }
        }

        builder.create()
        builder.show()
    }

    /**
     * The only way out of this dialog closes the launch activity.
     */
    fun unavailable() {
        val builder = AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_outline_notifications_none_24)
            .setTitle("系统提示")
            .setMessage("服务暂不可用，请稍后再试！！")
            .setCancelable(false)

        builder.setPositiveButton("确认") { _, _ ->
            finish()
        }

        builder.create()
        builder.show()
    }

    fun update(updateItem: UpdateItem) {
        val builder = AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_outline_notifications_none_24)
            .setTitle("系统提示")
            .setMessage(updateItem.updateNotice)
            .setCancelable(false)
        // The level is a string compared with the enum name, so only an exact "MUST" forces the
        // update. With MUST, declining ends the whole process. Any other value lets the user
        // continue to main.
        if (UpdateLevel.MUST.name == updateItem.updateLevel) {
            builder.setNegativeButton("退出应用") { _, _ ->
                exitProcess(0)
            }
        } else {
            // 不用升级
            builder.setNegativeButton("暂不升级") { _, _ -> gotoMain() }
        }

        // Upgrading opens the update URL in an external viewer and then ends this process,
        // whatever the level.
        builder.setPositiveButton("马上升级") { _, _ ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateItem.updateUrl))
            startActivity(intent)
            exitProcess(0)
        }
            .create()
        builder.show()
    }

    /**
     * The flag is read from the default shared preferences, and it counts as not accepted when
     * absent.
     */
    private fun policy() {
        //用户已接受隐私策略，进入App直接做版本联网检查
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        if (!sharedPreferences.getBoolean("accepted", false)) {
            acceptDialog.show(supportFragmentManager, null)
        } else {
            //  直接进入checkin
            checkin()
        }
    }

    /**
     * Disabling the transition avoids a visible animation, and finish removes the launch screen
     * from the back stack.
     */
    fun gotoMain() {
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(0, 0)
        finish()
    }
}
