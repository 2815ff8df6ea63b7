/*
 * Announcement display model built either from a JSON object or from an Announcement. The JSON
 * constructor uses getString and getInt, so any missing key throws JSONException. The Announcement
 * constructor copies imgurl into all three image slots and description into both describe and
 * clickURL. It leaves type and afficeType at 0, which equals TYPE_LEFTIMAGE.
 */
package com.wellano.operations.model.announcement

import org.json.JSONObject

class Affiche {
    companion object {
        /**
         * Values compared against type to choose how many images to show and where.
         */
        const val TYPE_LEFTIMAGE = 0
        const val TYPE_BITIMAGE = 1
        const val TYPE_THREEIMAGE = 2
    }

    var id = ""
    var title = ""
    var describe = ""
    var image0 = ""
    var image1 = ""
    var image2 = ""
    var clickURL = ""
    var type: Int = 0   //图片的类型
    var date = ""
    var afficeType: Int = 0 //公告的类型

    constructor(json: JSONObject){
        id = json.getString("id")
        title = json.getString("title")
        describe = json.getString("describe")
        image0 = json.getString("image0")
        image1 = json.getString("image1")
        image2 = json.getString("image2")
        type = json.getInt("type")
        clickURL = json.getString("clickURL")
        date = json.getString("date")
        afficeType = json.getInt("afficeType")
    }
    constructor(announcement: Announcement){
        id = announcement.id
        title = announcement.title
        describe = announcement.description
        image0 = announcement.imgurl
        image1 = announcement.imgurl
        image2 = announcement.imgurl
        clickURL = announcement.description
        date = announcement.updatetime
    }
}
