package com.wellano.operations.model.announcement

import org.json.JSONException
import org.json.JSONObject

/**
 * A notice from /notice/selectList.json (data.list) or /notice/selectInfo.json (data). The JSON
 * keys are the property names; only "id" is required, a missing key reads as "".
 * description is the notice page, shown as HTML; typeName names its group ("" = default group).
 */
class Announcement(
        var id: String = "",
        var title: String = "",
        var outline: String = "",
        var imgurl: String = "",
        var updatetime: String = "",
        var description: String = "",
        var typeName: String = ""
) : Comparable<Announcement> {

    @Throws(JSONException::class)
    constructor(json: JSONObject) : this() {
        id = json.getString("id")
        title = json.optString("title", "")
        outline = json.optString("outline", "")
        imgurl = json.optString("imgurl", "")
        updatetime = json.optString("updatetime", "")
        description = json.optString("description", "")
        typeName = json.optString("typeName", "")
    }

    /**
     * Newest first: updatetime is a sortable date text, compared in reverse.
     */
    override fun compareTo(other: Announcement): Int = other.updatetime.compareTo(updatetime)
}
