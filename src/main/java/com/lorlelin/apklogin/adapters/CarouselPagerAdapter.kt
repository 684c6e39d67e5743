/*
 * Holds the pattern list the pager shows and turns each pattern into one TextView page; setItems
 * replaces the whole list at once and asks for a full rebind, so no per-item change is tracked.
 */
package com.lorlelin.apklogin.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorlelin.apklogin.R

// One page a pattern, showing all its lines
class CarouselPagerAdapter : RecyclerView.Adapter<CarouselPagerAdapter.ViewHolder>() {
    private var items: List<List<String>> = emptyList()

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    fun setItems(patterns: List<List<String>>?) {
        // A null list shows as zero pages rather than failing.
        items = patterns ?: emptyList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_pattern, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.textView.text = items[position].joinToString("\n")
    }

    override fun getItemCount() = items.size
}
