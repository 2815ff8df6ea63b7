/*
 * Holds one qualification record as ten mutable strings and passes it between Android components
 * as a Parcelable. The parcel constructor and writeToParcel must keep the same field order, and
 * CREATOR is the entry point the framework uses to rebuild a record.
 */
package com.wellano.operations.model.station

import android.os.Parcel
import android.os.Parcelable

/**
 * 资质
 */
class Qualification(var id:String, var oilName:String, var typeName:String,
                    var certificationAuthority:String, var awardDate:String,
                    var dueDate:String, var codes:String, var status:String, var imgurl:String,var description: String):Parcelable {
    /**
     * The ten reads are positional and must match writeToParcel exactly. Adding or reordering a
     * field means changing both places together, or values land in the wrong properties.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    /**
     * The order of these writes defines the parcel layout that the parcel constructor reads back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(oilName)
        parcel.writeString(typeName)
        parcel.writeString(certificationAuthority)
        parcel.writeString(awardDate)
        parcel.writeString(dueDate)
        parcel.writeString(codes)
        parcel.writeString(status)
        parcel.writeString(imgurl)
        parcel.writeString(description)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion must be named CREATOR so that Parcelable lookup finds it.
     */
    companion object CREATOR : Parcelable.Creator<Qualification> {
        override fun createFromParcel(parcel: Parcel): Qualification {
            return Qualification(parcel)
        }

        override fun newArray(size: Int): Array<Qualification?> {
            return arrayOfNulls(size)
        }
    }


}
