package cn.jalvirel.zjz.crash

import android.content.Context
import android.util.Log

import cn.jalvirel.zjz.data.ClientDataProvider
import cn.jalvirel.zjz.model.CrashItem
import cn.jalvirel.zjz.model.DeviceInfo
import cn.jalvirel.zjz.network.ZjzHttpApi
import cn.jalvirel.zjz.network.ZjzNetworkClient

/**
 * Reports an uncaught exception to the server, then hands it on to the handler that was installed
 * before, which normally ends the process.
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {
    private var previous: Thread.UncaughtExceptionHandler? = null
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
        // A second init must not make this handler its own predecessor.
        Thread.getDefaultUncaughtExceptionHandler().takeIf { it !== this }?.let { previous = it }
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // The report goes out on its own thread, since the crashed one may be the main thread;
        // it gets a few seconds before the process is let go.
        val sender = Thread {
            try {
                val client = ClientDataProvider.clientItem
                val req = ZjzHttpApi.CrashReq().apply {
                    stackTrace = throwable.stackTraceToString()
                    level = CrashItem.Level.FATEL.name
                    clientId = client?.clientId
                    deviceId = client?.deviceId
                    device = DeviceInfo()
                }
                ZjzNetworkClient.instance(context).api.crash(req).execute()
            } catch (e: Exception) {
                Log.e(TAG, "crash report not sent", e)
            }
        }
        sender.start()
        sender.join(5000)
        previous?.uncaughtException(thread, throwable)
    }

    companion object {
        private val TAG = CrashHandler::class.java.name
        private val instance = CrashHandler()

        fun getInstance(): CrashHandler = instance
    }
}
