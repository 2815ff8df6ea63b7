/*
 * Shows each `Announcement` as a row with an image, title, outline and update time, and reports
 * taps by row position. `onCreateViewHolder` always builds an `AnnouncementViewHolder`, which
 * `onBindViewHolder` casts back to and fills from `afficeList`.
 */
package com.wellano.operations.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.model.announcement.Announcement
import com.pelmelin.support.image.loader.ImageLoaderProvider
import org.jetbrains.anko.sdk25.coroutines.onClick

class AnnouncementAdapter(private val afficeList: ArrayList<Announcement>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var listener: OnAnnouncementClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // No parent is passed, so the layout_ attributes on the item's root are not resolved
        // against the RecyclerView.
        val inflate = LayoutInflater.from(parent.context).inflate(R.layout.item_affice_left, null, false)

        return AnnouncementViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return afficeList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val afficeObject = afficeList[position]

        // This cast holds because `onCreateViewHolder` only creates `AnnouncementViewHolder`.
        val afficeViewHolder = holder as AnnouncementViewHolder

        // The image at `imgurl` is loaded asynchronously by the shared loader into the row's
        // ImageView.
        ImageLoaderProvider.getInstance().load(afficeViewHolder.rootView.context, afficeObject.imgurl, afficeViewHolder.imageView)
        afficeViewHolder.titleView.text = afficeObject.title
        afficeViewHolder.msgView.text = afficeObject.outline
        afficeViewHolder.dateView.text = afficeObject.updatetime

        // The listener receives the position from bind time, not the object, so it must look the
        // item up in the same list.
        afficeViewHolder.rootView.onClick {
            listener?.let {
                it.onAnnouncementClick(position)
            }
        }
    }

    class AnnouncementViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

        val imageView = rootView.findViewById(R.id.item_affice_left_image) as ImageView
        val titleView = rootView.findViewById(R.id.item_affice_left_title) as TextView
        val msgView = rootView.findViewById(R.id.item_affice_left_msg) as TextView
        val dateView = rootView.findViewById(R.id.item_affice_left_date) as TextView
    }

    /**
     * Implementations turn the reported index back into an announcement.
     */
    interface OnAnnouncementClickListener {
        fun onAnnouncementClick(position: Int)
    }
}
