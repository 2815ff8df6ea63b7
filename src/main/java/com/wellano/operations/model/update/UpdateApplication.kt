/*
 * Models the app-update information kept in the app config cache as four parts. Each part is a
 * Serializer that turns itself into a JSON string, and each has an onDeserialization method that
 * overwrites its own fields from such a string. The companion getter builds all four parts from
 * their cache keys and memoises the assembled object. Each part parses only its own node, so the
 * cache entries stay independent.
 */
package com.wellano.operations.model.update

import com.wellano.operations.OperationsApplication
import com.pelmelin.support.data.cache.Serializer

import org.json.JSONArray
import org.json.JSONObject

/**
 * 应用更新主体model, 包含以下实体
 * UpdateApplication
 * - Error
 * - Update
 * - Service
 * - Extern
 * 各个实体对应Json中相应节点
 */
class UpdateApplication
constructor(val error: Error, val update: Update, val service: Service, val extern: Extern) {

    // The fields are var so that onDeserialization can replace the placeholder values the getter
    // passes in.
    class Error(var terminationApp: Boolean, var message: String, var jump: String) : Serializer {

        override fun onSerialization(): String {
            val jObj = JSONObject()
            jObj.put("terminationApp", terminationApp)
            jObj.put("message", message)
            jObj.put("jump", jump)
            return jObj.toString()
        }

        /**
         * getBoolean and getString throw JSONException on a missing or mistyped key, and that
         * exception aborts the whole instance read.
         */
        fun onDeserialization(json: String?) {
            val jObj = JSONObject(json)
            terminationApp = jObj.getBoolean("terminationApp")
            message = jObj.getString("message")
            jump = jObj.getString("jump")
        }

        companion object {
            const val CACHEKEY_ERROR = "cache_key_error"
        }
    }

    class Update(var versionCode: Int, var versionName: String, var updateMsg: String,var updateDate:String, var downloadAddress: String, var launchWebView: Boolean, var webUpdateAddress: String) : Serializer {

        override fun onSerialization(): String {
            val jObj = JSONObject()
            jObj.put("versionCode", versionCode)
            jObj.put("versionName", versionName)
            jObj.put("updateMsg", updateMsg)
            jObj.put("downloadAddress", downloadAddress)
            jObj.put("launchWebView", launchWebView)
            jObj.put("webUpdateAddress", webUpdateAddress)
            jObj.put("updateDate",updateDate)
            return jObj.toString()
        }

        /**
         * Keys are looked up by name, so the order of these reads need not match onSerialization
         * or the constructor.
         */
        fun onDeserialization(json: String?) {
            val jObj = JSONObject(json)
            versionCode = jObj.getInt("versionCode")
            versionName = jObj.getString("versionName")
            updateMsg = jObj.getString("updateMsg")
            downloadAddress = jObj.getString("downloadAddress")
            launchWebView = jObj.getBoolean("launchWebView")
            webUpdateAddress = jObj.getString("webUpdateAddress")
            updateDate = jObj.getString("updateDate")
        }

        companion object {
            const val CACHEKEY_UPDATE = "cache_key_update"
        }
    }

    class Service(var redirect: Boolean, var requestAddress: String) : Serializer {

        override fun onSerialization(): String {
            val jObj = JSONObject()
            jObj.put("redirect", redirect)
            jObj.put("requestAddress", requestAddress)
            return jObj.toString()
        }

        fun onDeserialization(json: String?) {
            val jObj = JSONObject(json)
            redirect = jObj.getBoolean("redirect")
            requestAddress = jObj.getString("requestAddress")
        }

        companion object {
            const val CACHEKEY_SERVICE = "cache_key_service"
        }
    }

    // Holds free-form string pairs, serialised as a JSON array of "key=value" strings rather than
    // as a JSON object.
    class Extern(val externData: HashMap<String, String>) : Serializer {

        override fun onSerialization(): String {
            val jArr = JSONArray()
            for ((key, value) in externData) {
                jArr.put("$key=$value")
            }
            return jArr.toString()
        }

        /**
         * Adds to the existing map without clearing it, so old entries survive unless the same key
         * appears again. A later duplicate key overwrites an earlier one.
         */
        fun onDeserialization(json: String?) {
            val jArr = JSONArray(json!!)
            val maxLength = jArr.length()
            for (i in 0 until maxLength) {
                val dataStr = jArr.optString(i)
                // only the first '=' separates key and value
                val data = dataStr.split("=", limit = 2)
                // For "a=b=c" the split gives ["a", "b=c"], so key a maps to b=c. An entry without
                // '=' gives a one-element list, and data[1] then throws IndexOutOfBoundsException.
                externData[data[0]] = data[1]
            }
        }

        companion object {
            const val CACHEKEY_EXTERN = "cache_key_extern"
        }
    }

    companion object {

        /**
         * Backing memo for instance. Because it is a public var, setting it to null makes the next
         * read rebuild the object from the cache.
         */
        var INSTANCE: UpdateApplication? = null

        /**
         * Returns null unless all four cache keys hold a value. The first complete read is cached
         * in INSTANCE, and later calls return that object until RefreshDataService caches new info.
         */
        val instance: UpdateApplication?
            get() {
                val application = OperationsApplication.getApplication()
                val cache = application.appConfig
                // All four presence checks run before any parsing, so a missing key yields null
                // rather than a partial object.
                if (cache.get(Error.CACHEKEY_ERROR) != null && cache.get(Update.CACHEKEY_UPDATE) != null && cache.get(Service.CACHEKEY_SERVICE) != null && cache.get(Extern.CACHEKEY_EXTERN) != null) {
                    // Deserialisation happens only on the first complete read. After that,
                    // INSTANCE is returned even if the cached strings change.
                    if (INSTANCE == null) {
                        // These placeholder values only satisfy the constructors and are
                        // overwritten by the onDeserialization call that follows.
                        val error = Error(false, "", "")
                        error.onDeserialization(cache.get(Error.CACHEKEY_ERROR))
                        val update = Update(0, "", "", "", "", false, "")
                        update.onDeserialization(cache.get(Update.CACHEKEY_UPDATE))
                        val service = Service(false, "")
                        service.onDeserialization(cache.get(Service.CACHEKEY_SERVICE))
                        val extern = Extern(HashMap())
                        extern.onDeserialization(cache.get(Extern.CACHEKEY_EXTERN))
                        // INSTANCE is assigned only after all four parts parse, so a JSONException
                        // above leaves it null and the next read tries again.
                        INSTANCE = UpdateApplication(error, update, service, extern)
                    }
                    return INSTANCE
                }
                return null
            }
    }
}
