/*
 * Draws one coloured dot for each of count pages and marks the one at position; setData sets both
 * when the pages change, setPosition moves only the mark, and each call rebinds every dot so the
 * old mark is cleared.
 */
package com.lorlelin.apklogin.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorlelin.apklogin.R

// The dots under the patterns carousel: one a page, the current page's marked
class DotsAdapter : RecyclerView.Adapter<DotsAdapter.ViewHolder>() {
    private var count = 0
    private var position = 0

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun setData(count: Int, position: Int) {
        this.count = count
        this.position = position
        notifyDataSetChanged()
    }

    fun setPosition(position: Int) {
        this.position = position
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_dot, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position is the dot being bound, this.position the current page: with count 3 and page
        // 2, only the third dot gets dot_active.
        val color = if (position == this.position) R.color.dot_active else R.color.dot_inactive
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, color))
    }

    override fun getItemCount() = count
}
