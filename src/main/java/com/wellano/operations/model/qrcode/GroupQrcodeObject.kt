/*
 * Carries five non-null strings describing a group QR code between Android components as a
 * Parcelable. The secondary constructor reads the strings back in the same order that
 * writeToParcel writes them, and the framework rebuilds objects through CREATOR.
 */
package com.wellano.operations.model.qrcode

import android.os.Parcel
import android.os.Parcelable

class GroupQrcodeObject( val direntName: String,val fileName:String,val msg:String,
                        val name:String,val qrcodeData:String): Parcelable {
    /**
     * Each readString is asserted non-null with !!, so a parcel holding a null where a string is
     * expected throws NullPointerException here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(direntName)
        parcel.writeString(fileName)
        parcel.writeString(msg)
        parcel.writeString(name)
        parcel.writeString(qrcodeData)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GroupQrcodeObject> {
        override fun createFromParcel(parcel: Parcel): GroupQrcodeObject {
            return GroupQrcodeObject(parcel)
        }

        override fun newArray(size: Int): Array<GroupQrcodeObject?> {
            return arrayOfNulls(size)
        }
    }


}
