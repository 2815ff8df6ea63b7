/*
 * Shows each `Accessories` entry as a row with its name, code and warranty period, and reports row
 * taps with the tapped object. Each holder finds its three TextViews once, and `onBindViewHolder`
 * fills them by position.
 */
package com.wellano.operations.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.model.equipment.Accessories
import org.jetbrains.anko.sdk25.coroutines.onClick

class AccessoriesAdapter(private val accessoriesList: ArrayList<Accessories>) : RecyclerView.Adapter<AccessoriesAdapter.AccessoriesViewHolder>() {

    /**
     * While this is null, taps are ignored.
     */
    var listener: OnAccessoriesClickListener? = null

    interface OnAccessoriesClickListener {
        fun onAccessoriesClick(accessories: Accessories)
    }

    override fun onBindViewHolder(holder: AccessoriesViewHolder, position: Int) {
        val accessoriesObject = accessoriesList[position]
        holder.nameTextView.text = accessoriesObject.name
        holder.idnumberTextView.text = accessoriesObject.code
        holder.dateTextView.text = accessoriesObject.warrantyPeriod

        // The handler captures the object bound at this time. When the holder is rebound, the
        // handler is replaced with one for the new row.
        holder.rootView.onClick {
            listener?.let {
                it.onAccessoriesClick(accessoriesObject)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccessoriesViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_accessories, parent, false)
        return AccessoriesViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The list is the caller's own reference, not a copy. Changes to it take effect only after
        // the caller notifies the adapter.
        return this.accessoriesList.size
    }

    /**
     * Looking up views here means each row's views are found once, not on every bind.
     */
    class AccessoriesViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

        val nameTextView  = rootView.findViewById(R.id.item_accessories_name) as TextView
        val idnumberTextView  = rootView.findViewById(R.id.item_accessories_idnumber) as TextView
        val dateTextView  = rootView.findViewById(R.id.item_accessories_baoxiuqi) as TextView

    }
}
