/*
 * Lists equipment in a RecyclerView, filling each swipitem_rquipment row with the name, code and
 * warranty text of the entry at that position. The view holder finds its views once; binding
 * copies three string fields and installs a row click handler. A single optional listener, set
 * through setOnEquipmentClickListener, is told about the tap.
 */
package com.wellano.operations.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.model.equipment.Equipment
import org.jetbrains.anko.sdk25.coroutines.onClick
import java.util.ArrayList

/**
 * @Desc: 设备 Adapter
 */
class EquipmentAdapter(private val equipments: ArrayList<Equipment>) : RecyclerView.Adapter<EquipmentAdapter.EquipmentViewHolder>() {

    private var listener : OnEquipmentClickListener? = null

    /**
     * Replaces any earlier listener; rows already bound use the new one on their next tap, because
     * the click handler reads this field when clicked.
     */
    fun setOnEquipmentClickListener(listener : OnEquipmentClickListener) {
        this.listener = listener
    }

    interface OnEquipmentClickListener {
        fun onEquipmentClick(viewId : Int, position : Int, equipment : Equipment)
    }

    companion object

    class EquipmentViewHolder(val rootView : View) : RecyclerView.ViewHolder(rootView) {
        val nameView : TextView = rootView.findViewById(R.id.item_equipment_name) as TextView // 设备名称
        val idnumberView : TextView = rootView.findViewById(R.id.item_equipment_idnumber) as TextView // 设备编码
        val dateView : TextView = rootView.findViewById(R.id.item_equipment_baoxiuqi) as TextView // 保修期
        private val rootLayout : RelativeLayout = rootView.findViewById(R.id.swipitem_equipment_rootview) as RelativeLayout // RootView
        private val contextView : View = rootView.findViewById(R.id.swipitem_equipment_context) // ContextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : EquipmentViewHolder
            = createEquipmentViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: EquipmentViewHolder, position: Int)
            = bindEquipmentViewHolder(holder, position)

    override fun getItemCount(): Int = equipments.size

    private fun createEquipmentViewHolder(parent: ViewGroup, viewType: Int) : EquipmentViewHolder
            = EquipmentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.swipitem_rquipment, parent, false))

    private fun bindEquipmentViewHolder(holder: EquipmentViewHolder, position: Int) {
        val equipment = equipments[position]
        holder.nameView.text = equipment.name
        holder.idnumberView.text = equipment.idnumber
        holder.dateView.text = equipment.date

        // The handler captures the bind position and passes it as both viewId and position; with
        // no listener set the tap does nothing.
        holder.rootView.onClick {
            listener?.onEquipmentClick(position, position, equipment)
        }
    }
}
