/*
 * Lists addresses in a RecyclerView, showing each entry's name and address text. One shared click
 * listener serves every row: binding stores the row's AddressInfo in the item view's tag, and the
 * listener reads it back on tap and forwards it to the registered AddressClickListener.
 */
package com.wellano.operations.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.wellano.address.AddressInfo as RequestAddress
import com.wellano.operations.R
import java.util.ArrayList

class RequestAddressAdapter(private val list: ArrayList<RequestAddress>) :
    RecyclerView.Adapter<RequestAddressAdapter.AddressViewHolder>() {

    /**
     * The cast relies on the tag being an AddressInfo, which binding sets on every row. The
     * listener is looked up at tap time, so both its later declaration and a late registration
     * work.
     */
    private val itemClickListener = View.OnClickListener { view ->
        listener?.onAddressClick(view.tag as RequestAddress)
    }

    class AddressViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val name: TextView = itemView.findViewById(R.id.item_request_name)
        val address: TextView = itemView.findViewById(R.id.item_request_address)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressViewHolder {
        return createAddressViewHolder(parent, viewType)
    }

    private fun createAddressViewHolder(parent: ViewGroup, viewType: Int): AddressViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_requestaddress, parent, false)
        return AddressViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: AddressViewHolder, position: Int) {
        bindAddressViewHolder(holder, position)
    }

    private fun bindAddressViewHolder(holder: AddressViewHolder, position: Int) {
        val addressInfo = list[position]
        holder.name.text = addressInfo.name
        holder.address.text = addressInfo.address

        // 传递数据并设置点击监听器
        holder.itemView.tag = addressInfo
        holder.itemView.setOnClickListener(itemClickListener)
    }

    interface AddressClickListener {
        fun onAddressClick(addressInfo: RequestAddress)
    }

    private var listener: AddressClickListener? = null

    fun setOnAddressClickListener(listener: AddressClickListener) {
        this.listener = listener
    }
}
