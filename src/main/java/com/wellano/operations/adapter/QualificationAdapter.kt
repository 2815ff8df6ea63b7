/*
 * Lists qualification entries in a RecyclerView, each showing its type name and status text. The
 * status text also picks the text color: one color for each of two exact status strings, and a
 * third for every other value. Row taps pass the bound Qualification to a listener registered
 * through setOnQualificationClickListener.
 */
package com.wellano.operations.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.model.station.Qualification
import org.jetbrains.anko.textColor
import java.util.ArrayList

class QualificationAdapter(private val qualificationList: ArrayList<Qualification>) :
    RecyclerView.Adapter<QualificationAdapter.QualificationViewHolder>() {

    override fun onBindViewHolder(holder: QualificationViewHolder, position: Int) {
        bindQualificationViewHolder(holder, position)
    }

    class QualificationViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val textView = itemView.findViewById<TextView>(R.id.item_qualification_text)
        val statusTextView = itemView.findViewById<TextView>(R.id.item_qualification_status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QualificationViewHolder {
        return createQualificationViewHolder(parent, viewType)
    }

    private fun createQualificationViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): QualificationViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_qualification, parent, false)
        return QualificationViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return qualificationList.size
    }

    private fun bindQualificationViewHolder(holder: QualificationViewHolder, position: Int) {
        val qualification = qualificationList[position]
        holder.textView.text = qualification.typeName
        holder.statusTextView.text = qualification.status
        // This is exact string equality, so any other spelling or extra whitespace lands in the
        // final branch.
        if (qualification.status == "提交审核中") {
            // The hex literal exceeds Int range, so Kotlin types it as a Long; toInt() keeps its
            // low 32 bits as the signed ARGB int that textColor expects.
            holder.statusTextView.textColor = 0xFFFF9900.toInt()
        } else if (qualification.status == "审核通过") {
            holder.statusTextView.textColor = 0xFF00CC33.toInt()
        } else {
            holder.statusTextView.textColor = 0xFFCC0000.toInt()
        }

        // 设置点击事件处理
        holder.itemView.setOnClickListener {
            // The listener is read when tapped, so one registered after binding still receives
            // taps; with none set, taps do nothing.
            listener?.onQualificationClick(qualification)
        }
    }

    private var listener: QualificationClickListener? = null

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    fun setOnQualificationClickListener(listener: QualificationClickListener) {
        this.listener = listener
    }

    interface QualificationClickListener {
        fun onQualificationClick(qualification: Qualification)
    }
}
