/*
 * Lists group members in a RecyclerView. Each row is inflated from item_grouppope and filled with
 * the member's name and a role label.
 */
package com.wellano.operations.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.model.login.Members

class MembersAdapter(private val memberList: List<Members>) : RecyclerView.Adapter<MembersAdapter.MemberViewHolder>() {

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        // 根据位置绑定相应的数据
        val member = memberList[position]
        holder.nameTextView.text = member.name
        // The role label is one of two fixed strings, chosen only by isAdministrator.
        holder.levelTextView.text = if (member.isAdministrator) "管理员" else "员工"
        holder.dateTextView.text = "{field date is nullstr!}"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        // 创建 ViewHolder
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_grouppope, parent, false)
        return MemberViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // 返回数据项的总数
        return memberList.size
    }

    // ViewHolder 用于保存每个数据项视图的引用
    class MemberViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val nameTextView: TextView = rootView.findViewById(R.id.item_grouppope_name)
        /**
         * The role label goes into the view with id item_grouppope_name_2, so changing that layout
         * id moves the role text, not the name.
         */
        val levelTextView: TextView = rootView.findViewById(R.id.item_grouppope_name_2)
        val dateTextView: TextView = rootView.findViewById(R.id.item_grouppope_date)
    }
}
