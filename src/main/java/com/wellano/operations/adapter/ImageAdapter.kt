/*
 * Shows a list of images in a photo view, where each entry is either a String path or a Uri. The
 * PhotoAdapter base calls createItem to inflate a holder and bindItem to fill it. Binding loads
 * the image through ImageLoaderFactory's loader and wires click and long-click callbacks to the
 * optional listener.
 */
package com.wellano.operations.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.wellano.operations.R
import com.pelmelin.support.image.loader.ImageLoaderFactory
import com.pelmelin.support.nickView.PhotoAdapter
import com.pelmelin.support.nickView.PhotoItem

class ImageAdapter(private val imagePathList: ArrayList<Any>) : PhotoAdapter<ImageAdapter.ImageViewHolder>(){

    /**
     * Callbacks for a tapped or held image; onImageClick receives the image as a String, so Uri
     * entries arrive in their toString() form.
     */
    interface ImageClickListener {
        fun onImageClick(path: String, position: Int, imageView: ImageView)
        fun onImageLongClick(position: Int)
    }

    var listener: ImageClickListener? = null

    override fun createItem(group: ViewGroup?): ImageViewHolder {
        return createImageViewHolder(group!!)
    }

    override fun bindItem(item: ImageViewHolder?, position: Int) {
        bindImageViewHolder(item, position)
    }

    class ImageViewHolder(rootView: View) : PhotoItem(rootView) {
        var rootView: View? = rootView
            private set
        var imageView: ImageView? = rootView.findViewById(R.id.view_image)
            private set
    }

    private fun bindImageViewHolder(holder: ImageViewHolder?, position: Int) {
        // Entries that are neither String nor Uri fall through both branches, so no image is
        // loaded and no listener is attached for them.
        val item = imagePathList[position]
        if(item is String){
            ImageLoaderFactory.getImageLoader().loadImage(holder!!.rootView!!.context, item, holder.imageView!!)
            holder.imageView!!.setOnClickListener {
                // The position is captured at bind time, while the listener is read at click time,
                // so a listener set after binding still receives taps.
                listener?.onImageClick(item, position, holder.imageView!!)
            }
            holder.imageView!!.setOnLongClickListener {
                listener?.onImageLongClick(position)
                true
            }
        }else if(item is Uri){
            ImageLoaderFactory.getImageLoader().loadImageUri(holder!!.rootView!!.context, item, holder.imageView!!)
            holder.imageView!!.setOnClickListener {
                listener?.onImageClick(item.toString(), position, holder.imageView!!)
            }
            holder.imageView!!.setOnLongClickListener {
                listener?.onImageLongClick(position)
                true
            }
        }
    }

    private fun createImageViewHolder(parent: ViewGroup): ImageViewHolder {
        val rootview =
            LayoutInflater.from(parent.context).inflate(R.layout.view_image, parent, false)
        return ImageViewHolder(rootview)
    }

    override fun getItemCount(): Int {
        return imagePathList.size
    }
}
