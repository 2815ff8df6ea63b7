package com.wellano.operations.model.engineer

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * The engineer of an order: the customer object of /customer/selectInfo.json "data", keys as in
 * Members ("name", "faceImg", "phone"); a missing key reads as "".
 */
class Engineer(
        var name: String = "",
        var faceImg: String = "",
        var phone: String = ""
) : Parcelable {

    constructor(json: JSONObject) : this() {
        name = json.optString("name", "")
        faceImg = json.optString("faceImg", "")
        phone = json.optString("phone", "")
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(faceImg)
        parcel.writeString(phone)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Engineer> {
        override fun createFromParcel(parcel: Parcel): Engineer {
            return Engineer(parcel)
        }

        override fun newArray(size: Int): Array<Engineer?> {
            return arrayOfNulls(size)
        }
    }
}
