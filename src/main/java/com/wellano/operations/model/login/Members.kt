/*
 * Carries a member's profile fields, each defaulting to an empty string or zero, and can be built
 * from a JSONObject whose entries JsonFiller writes into those fields once the defaults are set.
 */
package com.wellano.operations.model.login

import com.pelmelin.support.data.json.JsonFiller
import org.json.JSONObject

class Members(
    var id: String             = "",
    var phone: String          = "",
    var name: String           = "",
    var sex: String            = "",
    var faceImg: String        = "",
    var idnumber: String       = "",
    var idimgpathZ: String     = "",
    var idimgpathF: String     = "",
    var province: String       = "",
    var city: String           = "",
    var area: String           = "",
    var address: String        = "",
    var level: Int             = 0,
    var orgName: String        = "",
    var description: String    = "",
    var reviewedStatus: String = "",
    var reviewedDesc: String   = ""
) {

    /**
     * Delegating to the primary constructor first means any field the JSON lacks keeps its
     * default.
     */
    constructor(json: JSONObject) : this() {
        JsonFiller.fillFromJson(this, json)
    }

    /**
     * Computed on each read, so it follows later changes to level.
     */
    val isAdministrator: Boolean
        // 只有等级为零就是管理员
        get() = level == 0
}
