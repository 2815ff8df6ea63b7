/*
 * Holds one past order; rearrangement sorts a list by date and sets showGroup true only on the
 * order that starts each run of equal groupName values.
 */
package com.wellano.operations.model.historyorder

class HistoryOrder(var orderID: String, var groupName: String, var oilName: String, var equipmentName: String,
                   var date: String, var state: String, var money: String, var showGroup: Boolean) : Comparable<HistoryOrder> {

    override fun compareTo(other: HistoryOrder): Int {
        return this.date.compareTo(other.date)
    }

    companion object {
        fun rearrangement(list: ArrayList<HistoryOrder>) {
            list.sort()
            // The list must be non-empty, since list[0] is read.
            var group = list[0].equipmentName
            for (order in list) {
                if (order.groupName == group) {
                    order.showGroup = false
                } else {
                    group = order.groupName
                    order.showGroup = true
                }
            }
        }
    }
}
