/*
 * Holds one accessory record as eleven string fields, all defaulting to empty, then filled from
 * either a Parcel or a JSONObject. Parcelable support pairs writeToParcel with the Parcel
 * constructor, so both must handle the fields in the same order.
 */
package com.wellano.operations.model.equipment

import android.os.Parcel
import android.os.Parcelable
import com.pelmelin.support.data.json.JsonFiller
import org.json.JSONException
import org.json.JSONObject

class Accessories(
        var id: String = "",
        var oilName: String = "",
        var equipmentName: String = "",
        var typeName: String = "",
        var typeClassifyName: String = "",
        var brandName: String = "",
        var name: String = "",
        var code: String = "",
        var warrantyPeriod: String = "",
        var sfbn: String = "",
        var sfsfwb: String = ""
) : Parcelable {

    /**
     * Reads the eleven strings by position, id first and sfsfwb last, mirroring writeToParcel.
     * Reordering or adding a field on only one side would shift every later value into the wrong
     * property.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        oilName = parcel.readString()
        equipmentName = parcel.readString()
        typeName = parcel.readString()
        typeClassifyName = parcel.readString()
        brandName = parcel.readString()
        name = parcel.readString()
        code = parcel.readString()
        warrantyPeriod = parcel.readString()
        sfbn = parcel.readString()
        sfsfwb = parcel.readString()
    }


    @Throws(JSONException::class)
    constructor(json: JSONObject) : this() {
        // Runs after this() has set every field to an empty string, so JsonFiller works on a fully
        // initialised instance. The JSONException declared here is passed on to callers.
        JsonFiller.fillFromJson(this, json)
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(oilName)
        parcel.writeString(equipmentName)
        parcel.writeString(typeName)
        parcel.writeString(typeClassifyName)
        parcel.writeString(brandName)
        parcel.writeString(name)
        parcel.writeString(code)
        parcel.writeString(warrantyPeriod)
        parcel.writeString(sfbn)
        parcel.writeString(sfsfwb)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the Parcelable creator under the name CREATOR. newArray returns slots of
     * null for callers to fill.
     */
    companion object CREATOR : Parcelable.Creator<Accessories> {
        override fun createFromParcel(parcel: Parcel): Accessories {
            return Accessories(parcel)
        }

        override fun newArray(size: Int): Array<Accessories?> {
            return arrayOfNulls(size)
        }
    }


}
