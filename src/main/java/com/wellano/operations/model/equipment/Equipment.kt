/*
 * Represents one piece of equipment that is both an EquipmentItem and Parcelable. Three of its
 * eleven string fields also feed the base class. The Parcel constructor and writeToParcel must
 * keep the same field order.
 */
package com.wellano.operations.model.equipment

import android.os.Parcel
import android.os.Parcelable

/**
 * name, deviceCoding and warrantyDate go to EquipmentItem as name, idnumber and date, so a
 * deviceCoding of "A1" also appears as idnumber "A1". Only name is overridden, so later changes to
 * deviceCoding or warrantyDate do not update idnumber or date.
 */
class Equipment(
        var id: String,
        var oilID: String,
        var oilName: String,
        override var name: String,
        var brandName: String,
        var specification: String,
        var serialNumber: String,
        var deviceCoding: String,
        var buyDate: String,
        var warrantyDate: String,
        var description: String
) : EquipmentItem(name, deviceCoding, warrantyDate),Parcelable {

    /**
     * Reads the arguments in primary-constructor order, which exactly matches the order used by
     * writeToParcel.
     */
    constructor(parcel: Parcel):this(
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


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(oilID)
        parcel.writeString(oilName)
        parcel.writeString(name)
        parcel.writeString(brandName)
        parcel.writeString(specification)
        parcel.writeString(serialNumber)
        parcel.writeString(deviceCoding)
        parcel.writeString(buyDate)
        parcel.writeString(warrantyDate)
        parcel.writeString(description)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Equipment> {
        override fun createFromParcel(parcel: Parcel): Equipment {
            return Equipment(parcel)
        }

        override fun newArray(size: Int): Array<Equipment?> {
            return arrayOfNulls(size)
        }
    }
}
