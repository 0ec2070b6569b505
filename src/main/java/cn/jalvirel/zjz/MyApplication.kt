/*
 * Sets up process-wide state when the application starts. It stores the Application in the
 * companion so context can be read anywhere, installs the crash handler and registers callbacks
 * that track the resumed activity. It then starts the update check, pre-initialises Umeng and
 * creates and registers the WeChat API. The companion fields are shared, mutable globals.
 */
package cn.jalvirel.zjz

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import cn.jalvirel.zjz.crash.CrashHandler
import cn.jalvirel.zjz.data.AppMetaData
import cn.jalvirel.zjz.update.Update

import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.commonsdk.UMConfigure

class MyApplication : Application() {

    /**
     * Only resume and pause do anything. currentActivity is null between one activity pausing and
     * the next one resuming.
     */
    private class MyActivityLifecycleCallbacks : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        }

        override fun onActivityStarted(activity: Activity) {

        }

        override fun onActivityResumed(activity: Activity) {
            MyApplication.currentActivity = activity
        }

        override fun onActivityPaused(activity: Activity) {
            MyApplication.currentActivity = null
        }

        override fun onActivityStopped(activity: Activity) {

        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) {

        }

    }

    override fun onCreate() {
        super.onCreate()

        // This is assigned first, so the context getter works for code that runs after this point.
        MyApplication._context = this

        val crashHandler: CrashHandler = CrashHandler.getInstance()
        crashHandler.init(this)

        //注册监听回调
        registerActivityLifecycleCallbacks(MyActivityLifecycleCallbacks())

        // 更新检查
        Update.update()

        // umeng 统计模块先预加载
        UMConfigure.preInit(this, AppMetaData.umengAppkey, AppMetaData.umengChannel)

        // The same id is used both to create the WeChat API and to register the app.
        _api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false)
        _api?.registerApp("WX_APP_ID_PLACEHOLDER")

    }



    companion object {
        var _currentActivity: Activity? = null
        var _context: Application? = null

        var _api: IWXAPI? = null

        var currentActivity: Activity?
            set(value) {
                _currentActivity = value
            }
            get() {
                return _currentActivity
            }
        /**
         * Reading this before onCreate has set _context throws a NullPointerException.
         */
        val context: Context
            get() = _context!!
    }
}
