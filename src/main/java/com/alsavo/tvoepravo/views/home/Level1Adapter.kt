/*
 * Binds the top-level categories to card rows with a title and a header image, and reports a
 * tapped row's Category to an optional listener.
 */
package com.alsavo.tvoepravo.views.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Category
import com.alsavo.tvoepravo.views._isLast
import com.alsavo.tvoepravo.views.profile._setInvisible

class Level1Adapter(
    val items: List<Category>,
    val onItemClickListener: OnItemClickListener<Category>? = null)
    : RecyclerView.Adapter<Level1Adapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle                  = view.findViewById<TextView>(R.id.tvTitle)
        val ivGap                    = view.findViewById<ImageView>(R.id.ivGap)
        val ivHeader                 = view.findViewById<ImageView>(R.id.ivHeader)
    }

    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.card_view_level1, parent, false))

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val category = items[position]

        with (viewHolder) {
            tvTitle.text = category.title
            // Bind never makes ivGap visible again, so the last row's holder is marked
            // non-recyclable to keep its hidden gap from being reused for another row.
            if (items._isLast(position)){
                ivGap._setInvisible()
                viewHolder.setIsRecyclable(false)
            }
            ivHeader._load(category.image)
            // With no listener, the tap does nothing.
            itemView.setOnClickListener { onItemClickListener?.onItemClick(category) }
        }
    }

    override fun getItemCount() = items.size
}
