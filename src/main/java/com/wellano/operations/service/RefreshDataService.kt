/*
 * Runs background refresh work through JobIntentService, choosing the job by the intent's action.
 * It can log in again with the cached phone and password, download and parse the app-update XML
 * into cached configuration, or request garbage collection. Callers queue work through
 * enqueueRefresh, which always uses job id 1. After the login callback, or after a successful
 * parse and cache write, a broadcast carrying the matching _done action is sent. A failed parse
 * sends nothing.
 */
package com.wellano.operations.service

import android.content.Context
import android.content.Intent
import android.support.v4.app.JobIntentService
import android.support.v4.content.LocalBroadcastManager
import com.wellano.operations.OperationsApplication
import com.wellano.operations.api.UserInfoCallbacks
import com.wellano.operations.api2.LoginManager
import com.wellano.operations.model.login.UserInfo
import com.wellano.operations.model.update.UpdateApplication
import com.wellano.operations.request.RequestAddressManager
import com.pelmelin.support.http.HttpCallbackAdapter
import com.pelmelin.support.http.HttpManager
import okhttp3.Request
import org.dom4j.io.SAXReader
import java.io.StringReader
import java.util.HashMap

class RefreshDataService : JobIntentService() {

    private lateinit var broadcastManager: LocalBroadcastManager

    override fun onCreate() {
        super.onCreate()
        broadcastManager = LocalBroadcastManager.getInstance(this)
    }

    /**
     * Any action other than the three constants is ignored without a broadcast.
     */
    override fun onHandleWork(intent: Intent) {
        when (intent.action) {
            REFRESH_USER_INFO -> updateUserInfo()
            REFRESH_APPLICATION_UPDATE -> updateApplication()
            // Runtime.gc only suggests a collection; nothing is broadcast afterwards.
            REFRESH_GC -> Runtime.getRuntime().gc()
        }
    }

    private fun updateUserInfo() {
        // The done broadcast below is sent whatever code and info come back, so a receiver cannot
        // tell a failed login from a successful one from the broadcast alone.
        LoginManager.getInstance().login(UserInfo.UserLoginInfo.getCacheData().phone,
                UserInfo.UserLoginInfo.getCacheData().password, object: UserInfoCallbacks.UserInfoCallback {

            override fun onUserInfoResult(code: Int, msg: String, info: UserInfo?) {
                sendStatusBroadcast(REFRESH_USER_INFO_DONE)
            }
        })
    }

    private fun updateApplication() {
        // The address is whatever RequestAddressManager.loadAddress() returns, followed by the
        // fixed "/appupdate/updateMsg.xml" path.
        val request = Request.Builder()
                .url(RequestAddressManager.loadAddress() + "/appupdate/updateMsg.xml")
                .build()
        val httpClient = HttpManager.getHttpClient()
        httpClient.execute(request, object : HttpCallbackAdapter() {
            override fun onSuccess(code: Int, result: String) {
                // An empty body ends the work with nothing cached and no done broadcast.
                if (result.isEmpty()) return

                try {
                    // External entities are not resolved in the downloaded XML
                    val reader = SAXReader()
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                    val doc = reader.read(StringReader(result))
                    val root = doc.rootElement
                    // dom4j's element returns null when a child is absent, so a missing error,
                    // update or service element makes the reads below throw, and the catch leaves
                    // the cache untouched.
                    val error = root.element("error")
                    val update = root.element("update")
                    val service = root.element("service")
                    // Flags are true only for the exact text "true"; for example, "TRUE" or "
                    // true" gives false.
                    val errorInfo = UpdateApplication.Error(
                            error.element("terminationApp").stringValue == "true",
                            error.element("message").stringValue,
                            error.element("jump").stringValue)
                    val updateInfo = UpdateApplication.Update(
                            update.element("versionCode").stringValue.toInt(),
                            update.element("versionName").stringValue,
                            update.element("updateMsg").stringValue.replace("{yqh::enter}", "<br>"),
                            update.element("updateDate").stringValue,
                            update.element("downloadAddress").stringValue,
                            update.element("launchWebView").stringValue == "true",
                            update.element("webUpdateAddress").stringValue)
                    val serviceInfo = UpdateApplication.Service(
                            service.element("redirect").stringValue == "true",
                            service.element("requestAddress").stringValue)

                    // Maps each extern child's name attribute to its text. Children without a name
                    // are skipped, and when two children share a name, the later one overwrites
                    // the earlier.
                    val list = HashMap<String, String>()
                    if (root.element("extern") != null) {
                        val iterator = root.element("extern").elementIterator()
                        while (iterator.hasNext()) {
                            val element = iterator.next()
                            if (element.attributeValue("name") != null) {
                                list[element.attributeValue("name")] = element.stringValue
                            }
                        }
                    }
                    val extern = UpdateApplication.Extern(list)
                    // All four parts are built before the first put, so a parse error never leaves
                    // the cache with only some of the new parts.
                    val cache = OperationsApplication.getApplication().appConfig
                    cache.put("cache_key_error", errorInfo.onSerialization())
                    cache.put("cache_key_update", updateInfo.onSerialization())
                    cache.put("cache_key_service", serviceInfo.onSerialization())
                    cache.put("cache_key_extern", extern.onSerialization())
                    // The kept instance holds the earlier info: the next read builds it anew.
                    UpdateApplication.INSTANCE = null
                    // Sent only after the cache writes and the reset, so receivers that read
                    // UpdateApplication then see the new data.
                    sendStatusBroadcast(REFRESH_APPLICATION_UPDATE_DONE)
                } catch (e: Exception) {
                    // Any failure is only printed; no done broadcast follows, so receivers waiting
                    // for it hear nothing.
                    e.printStackTrace()
                }
            }
        })
    }

    private fun sendStatusBroadcast(status: String) {
        // The Intent holds only the status action with no extras, so receivers can match on the
        // action string alone.
        sendBroadcast(Intent(status))
    }

    companion object {
        private const val REFRESH_USER_INFO = "RefreshDateService::UpdateUserInfo"
        private const val REFRESH_USER_INFO_DONE = "RefreshDateService::UpdateUserInfo_done"
        private const val REFRESH_APPLICATION_UPDATE = "RefreshDateService::UpdateApplication"
        private const val REFRESH_APPLICATION_UPDATE_DONE = "RefreshDateService::UpdateApplication_done"
        private const val REFRESH_GC = "RefreshDateService::Gc"

        fun enqueueRefresh(context: Context, action: String) {
            // The explicit component and the package restriction keep this intent aimed at this
            // service inside the same app.
            val intent = Intent(context, RefreshDataService::class.java)
            intent.action = action
            intent.setPackage(context.packageName)
            // Every call uses job id 1; JobIntentService expects one consistent id per service
            // class, so any new enqueue site must use the same id.
            JobIntentService.enqueueWork(context, RefreshDataService::class.java, 1, intent)
        }
    }

}
