/*
 * Caches an item's child views by id and offers setters for image size, image resource, visibility
 * and text on top of that cache. Each setter quietly does nothing when the id is null or no
 * matching view exists.
 */
package com.ixriza.sdk.user.ui

import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
    @JvmField
    val cachedViews: SparseArray<View?> = SparseArray()

    /**
     * Checks cachedViews first and calls findViewById only on a miss, then stores any view it
     * finds so later calls skip the tree search. A miss is not cached, so it is searched again
     * next time. A null id or any exception raised during the lookup returns null.
     */
    fun <T : View?> getView(id: Int?): T? {
        if (id == null) {
            return null
        }
        return try {
            var view = cachedViews[id]
            if (view == null) {
                view = itemView.findViewById(id)
                if (view != null) {
                    cachedViews.put(id, view)
                }
            }
            view as T?
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Sets width and height to the same size. Assigning the params back to the view is what
     * applies the change.
     */
    fun setImageSize(size: Int, id: Int?) {
        val iv = getView<ImageView?>(id)
        val layoutParams = iv?.layoutParams
        layoutParams?.width = size
        layoutParams?.height = size
        iv?.layoutParams = layoutParams
    }

    fun setImageSrc(imageRes: Int, id: Int?) {
        val iv = getView<ImageView?>(id)
        iv?.setImageResource(imageRes)
    }

    fun setRedHotVisible(visible: Int, id: Int?) {
        val iv = getView<ImageView?>(id)
        iv?.visibility = visible
    }

    fun setText(text: String?, id: Int?) {
        val tv = getView<TextView?>(id)
        // A null text clears the view by showing an empty string.
        tv?.text = text ?: ""
    }

    fun setText(textRes: Int, id: Int?) {
        val tv = getView<TextView?>(id)
        tv?.setText(textRes)
    }
}
