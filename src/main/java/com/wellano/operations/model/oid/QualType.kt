/*
 * Models a qualification type and moves it to and from JSON text: each instance serializes its
 * four fields, a list can be written as one JSON array string, and readQualTypeArray rebuilds the
 * list from the app config entry stored under TAG_CACHE. When nothing is cached, it starts a load
 * through QualificationApi and returns null at once rather than waiting for the result.
 */
package com.wellano.operations.model.oid

import com.wellano.operations.OperationsApplication
import com.wellano.operations.api.QualificationCallbacks
import com.wellano.operations.api2.QualificationApi
import com.pelmelin.support.data.cache.Serializer
import org.json.JSONArray
import org.json.JSONObject

class QualType(var id: String, var name: String, var type: Int, var description: String) : Serializer {

    override fun onSerialization(): String {
        val jso = JSONObject()
        jso.put("id", id)
        jso.put("name", name)
        jso.put("type", type)
        jso.put("description", description)
        return jso.toString()
    }

    /**
     * Overwrites this object's fields in place; getString and getInt throw JSONException if a key
     * is missing or holds the wrong type.
     */
    fun onDeserialization(string: String) {
        val jso = JSONObject(string)
        this.id = jso.getString("id")
        this.name = jso.getString("name")
        this.type = jso.getInt("type")
        this.description = jso.getString("description")
    }

    companion object {

        const val TAG_CACHE = "QualType"

        fun makeQualTypeArrayRawData(objArray: ArrayList<QualType>): String {
            val arr = JSONArray()
            val it = objArray.iterator()
            while (it.hasNext()) {
                val obj = it.next()
                // Reparses each object's serialized text so the array holds JSON objects rather
                // than quoted strings.
                arr.put(JSONObject(obj.onSerialization()))
            }
            return arr.toString()
        }

        fun readQualTypeArray(): ArrayList<QualType>? {
            val app = OperationsApplication.getApplication()
            val rawData = app.appConfig.read(TAG_CACHE)
            if (rawData == null) {
                // Nothing cached yet: request the types and report none for now
                QualificationApi.getInstance().loadQualTypes(object : QualificationCallbacks.QualTypeCallback {
                    override fun onQualTypeResult(list: ArrayList<QualType>) {
                    }
                })

            } else {
                val arr = JSONArray(rawData)
                val list = ArrayList<QualType>()
                for (i in 0 until arr.length()) {
                    // Each element must be an object holding all four keys, or the reads below
                    // throw.
                    val jso = arr.optJSONObject(i)
                    val id = jso.getString("id")
                    val name = jso.getString("name")
                    val type = jso.getInt("type")
                    val description = jso.getString("description")
                    val qt = QualType(id, name, type, description)
                    list.add(qt)
                }
                return list
            }
            return null
        }
    }
}
