package com.wellano.operations.model.coupons

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

/**
 * A coupon from /payOrder/selectEvent.json or /payOrder/selectAllEvent.json. The JSON keys are
 * the property names; "id" and "discountMoney" are required. loseTime is the expiry in ms
 * (0 = never expires); a discountMoney under 1 is a discount rate, otherwise an amount.
 */
class Coupons(
        var id: String = "",
        var name: String = "",
        var useWays: String = "",
        var loseTime: Long = 0L,
        var discountMoney: Double = 0.0
) : Parcelable {

    @Throws(JSONException::class)
    constructor(json: JSONObject) : this() {
        id = json.getString("id")
        name = json.optString("name", "")
        useWays = json.optString("useWays", "")
        loseTime = json.optLong("loseTime", 0L)
        discountMoney = json.getDouble("discountMoney")
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readLong(),
            parcel.readDouble()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(useWays)
        parcel.writeLong(loseTime)
        parcel.writeDouble(discountMoney)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Coupons> {
        override fun createFromParcel(parcel: Parcel): Coupons {
            return Coupons(parcel)
        }

        override fun newArray(size: Int): Array<Coupons?> {
            return arrayOfNulls(size)
        }
    }
}
