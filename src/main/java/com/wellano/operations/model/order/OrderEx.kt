/*
 * Holds one repair order and its fees, with every field defaulted so the no-argument constructor
 * always works. An order can be built three ways: from defaults, from a JSON object, or from a
 * Parcel. The JSON path lets JsonFiller set the plain fields and then parses the two record lists
 * by hand. The Parcel path reads fields in exactly the order writeToParcel writes them. The status
 * code drives both the display label and whether money is shown, and orders sort by createTime,
 * latest first.
 */
package com.wellano.operations.model.order

import android.os.Parcel
import android.os.Parcelable
import com.pelmelin.support.data.json.JsonFiller
import com.pelmelin.support.data.json.JsonIgnore
import org.json.JSONObject

open class OrderEx(
        var id: String = "",
        var ordernum: String = "",
        var engineerID: String = "",
        var oilID: String = "",
        var jwd: String = "",
        var oilName: String = "",
        var equiID: String = "",
        var equiName: String = "",
        var customerName: String = "",
        var address: String = "",
        var phone: String = "",
        var influenceoperation: String = "",
        var description: String = "",
        var imgurl: String = "",
        var practicalTreatment: String = "",
        var endStatus: String = "",
        var azMoney: Double = 0.0,
        var sbMoney: Double = 0.0,
        var repairMoney: Double = 0.0,
        var visitMoney: Double = 0.0,
        var money: Double = 0.0,
        var mark: Int = 0,
        var makeDesc: String = "",
        var status: Int = 0,
        var createTime: String = "",
        var sfysqfp: String = "",//是否已申请发票
        @JsonIgnore
        var repairRecordsList: List<MaintenanceRecord> = ArrayList(),
        @JsonIgnore
        var repairEquipmentDetailedVOList: List<MaintenanceRecordDetails> = ArrayList(),
        var sellingPrice: Double = 0.0,//销售价
        var mainFee: Double = 0.0,//主要费用
        var derateMoney: Double = 0.0,//减免费用
        var discountMoney: Double = 0.0,//折扣费用
        var totalMoney: Double = 0.0,//费用合计
        var actualPayment: Double = 0.0//实际支付
) : Parcelable, Comparable<OrderEx> {
    /**
     * Reads values in the same sequence as writeToParcel, so a field added, removed or reordered
     * in one must change in the other at the same position, or every later value shifts.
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
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.createTypedArrayList(MaintenanceRecord.CREATOR),
            parcel.createTypedArrayList(MaintenanceRecordDetails.CREATOR),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readDouble(),
            parcel.readDouble())


    /**
     * Status codes ascend along the order's progress, and moneyShow depends on that order, so a
     * new state needs a value that keeps it.
     */
    object STATE {
        const val FABUZHONG = 0// = 0  发布中
        const val YIQUXIAO = 1// = 1  已取消
        const val YIJIEDAN = 5// = 5  已接单
        const val LIJIQIANWANG = 10// = 10  立即前往
        const val KAISHIWEIXIU = 15// = 15  开始维修
        const val WEIXIUZHONG = 20// = 20  维修中
        const val WEIXIUWANCHENG = 25// = 25  维修完成
        const val WEIZHIFU = 30// = 30  未支付
        const val YIFUKUAN = 40// = 40  待评价
        const val DINGDANWANCHENG = 50// = 50  订单完成
        const val DINGDANWANBI = 60// = 60  订单完毕
    }

    /**
     * Relies on this() having left both lists as empty ArrayLists, so the casts below can append.
     */
    constructor(json: JSONObject) : this() {

        JsonFiller.fillFromJson(this, json)

        // A missing or non-array "repairRecordsList" throws and is silently ignored, leaving the
        // list empty; a failure partway keeps the records already added.
        try {
            val repairRecordsListj = json.getJSONArray("repairRecordsList")
            val lengthi = repairRecordsListj.length()
            for (i in 0 until lengthi) {
                (repairRecordsList as ArrayList<MaintenanceRecord>).add(MaintenanceRecord(repairRecordsListj.optJSONObject(i)))
            }
        } catch (e: Exception) {
        }

        // The JSON holds an array of arrays that is flattened into one list, e.g. [[a,b],[c]]
        // yields a, b, c.
        try {
            val repairEquipmentDetailedVOListj = json.getJSONArray("repairEquipmentDetailedVOList")
            val length = repairEquipmentDetailedVOListj.length()
            for (i in 0 until length) {
                // If an element is not an array, details is null and the next call throws, which
                // skips all remaining entries after printing the stack trace.
                val details = repairEquipmentDetailedVOListj.optJSONArray(i)
                val length = details.length()
                for (j in 0 until length) {
                    (repairEquipmentDetailedVOList as ArrayList<MaintenanceRecordDetails>).add(MaintenanceRecordDetails(details.optJSONObject(j)))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * Compares other against this, reversing the natural order, so sorting puts the larger
     * createTime string first. The comparison is character by character, so "9" sorts before "10"
     * as the larger string.
     */
    override fun compareTo(other: OrderEx): Int {
        return other.createTime.compareTo(createTime)
    }

    /**
     * An empty imgurl yields a one-element list holding an empty string, not an empty list; "a,b"
     * yields ["a","b"].
     */
    fun makeImageList(): List<String> {
        return imgurl.split(",")
    }

    /**
     * Any code outside STATE falls back to its number as text, e.g. 35 returns "35".
     */
    fun getStateString(): String {
        return when (status) {
            STATE.FABUZHONG -> "发布中"
            STATE.YIQUXIAO -> "已取消"
            STATE.YIJIEDAN -> "已接单"
            STATE.LIJIQIANWANG -> "等待工程师上门"
            STATE.KAISHIWEIXIU -> "开始维修"
            STATE.WEIXIUZHONG -> "维修中"
            STATE.WEIXIUWANCHENG -> "维修完成"
            STATE.WEIZHIFU -> "未支付"
            STATE.YIFUKUAN -> "待评价"
            STATE.DINGDANWANCHENG -> "订单完成"
            STATE.DINGDANWANBI -> "订单关闭"
            else -> status.toString()
        }
    }

    /**
     * True from WEIXIUWANCHENG (25) upward, including unknown higher codes: status 20 gives false,
     * 30 gives true.
     */
    val moneyShow get() = status >= STATE.WEIXIUWANCHENG


    /**
     * Write order is the contract read back by the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(ordernum)
        parcel.writeString(engineerID)
        parcel.writeString(oilID)
        parcel.writeString(jwd)
        parcel.writeString(oilName)
        parcel.writeString(equiID)
        parcel.writeString(equiName)
        parcel.writeString(customerName)
        parcel.writeString(address)
        parcel.writeString(phone)
        parcel.writeString(influenceoperation)
        parcel.writeString(description)
        parcel.writeString(imgurl)
        parcel.writeString(practicalTreatment)
        parcel.writeString(endStatus)
        parcel.writeDouble(azMoney)
        parcel.writeDouble(sbMoney)
        parcel.writeDouble(repairMoney)
        parcel.writeDouble(visitMoney)
        parcel.writeDouble(money)
        parcel.writeInt(mark)
        parcel.writeString(makeDesc)
        parcel.writeInt(status)
        parcel.writeString(createTime)
        parcel.writeString(sfysqfp)
        parcel.writeTypedList(repairRecordsList)
        parcel.writeTypedList(repairEquipmentDetailedVOList)
        parcel.writeDouble(sellingPrice)
        parcel.writeDouble(mainFee)
        parcel.writeDouble(derateMoney)
        parcel.writeDouble(discountMoney)
        parcel.writeDouble(totalMoney)
        parcel.writeDouble(actualPayment)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this creator through the static CREATOR field that the companion object's name
     * produces.
     */
    companion object CREATOR : Parcelable.Creator<OrderEx> {
        override fun createFromParcel(parcel: Parcel): OrderEx {
            return OrderEx(parcel)
        }

        /**
         * Returns an array of nulls that the caller fills in.
         */
        override fun newArray(size: Int): Array<OrderEx?> {
            return arrayOfNulls(size)
        }
    }
}
