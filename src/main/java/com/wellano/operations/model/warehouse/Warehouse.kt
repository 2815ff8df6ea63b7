/*
 * Holds one warehouse record as twelve string fields and carries it between components as a
 * Parcelable, or builds it from a JSON object. The Parcel constructor reads the strings back in
 * exactly the order writeToParcel writes them, so the two lists must always change together.
 * Android rebuilds instances through the CREATOR companion.
 */
package com.wellano.operations.model.warehouse

import android.os.Parcel
import android.os.Parcelable
import com.pelmelin.support.data.json.JsonFiller
import org.json.JSONException
import org.json.JSONObject

/**
 * 仓库的实体类
 */
class Warehouse(
        var id: String = "0",
        var orgName: String = "",
        var name: String = "",
        var province: String = "",
        var city: String = "",
        var area: String = "",
        var address: String = "",
        var telephone: String = "",
        var manager: String = "",
        var phone: String = "",
        var unmanned: String = "",
        var longandlat: String = ""
) : Parcelable {

    /**
     * Reads the fields by position only; if an entry is added, removed or reordered here without
     * the same change in writeToParcel, every later field gets the wrong value.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
    )

    @Throws(JSONException::class)
    constructor(json: JSONObject) : this() {
        // Starts from the primary constructor's defaults ("0" for id, empty strings elsewhere) and
        // then lets JsonFiller copy values from json onto this instance.
        JsonFiller.fillFromJson(this, json)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(orgName)
        parcel.writeString(name)
        parcel.writeString(province)
        parcel.writeString(city)
        parcel.writeString(area)
        parcel.writeString(address)
        parcel.writeString(telephone)
        parcel.writeString(manager)
        parcel.writeString(phone)
        parcel.writeString(unmanned)
        parcel.writeString(longandlat)
    }

    /**
     * 0 means the parcel carries no file descriptors, which holds because only strings are
     * written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Warehouse> {
        override fun createFromParcel(parcel: Parcel): Warehouse {
            return Warehouse(parcel)
        }

        override fun newArray(size: Int): Array<Warehouse?> {
            return arrayOfNulls(size)
        }
    }

}
