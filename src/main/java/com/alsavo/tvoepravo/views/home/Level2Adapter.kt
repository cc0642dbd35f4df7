/*
 * Shows a list of categories as cards and reports a tapped card to the supplied listener together
 * with Level.Third. On the last position only, the gap image is hidden and the holder is taken out
 * of recycling.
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

class Level2Adapter(
    val items: List<Category>,
    val onGotoListener: onGotoListener<Category>
) :
    RecyclerView.Adapter<Level2Adapter.ViewHolder>() {

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvTitle: TextView = v.findViewById(R.id.tvTitle)
        val ivGap: ImageView = v.findViewById(R.id.ivGap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_view_level2, parent, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val category = items[position]

        with(viewHolder) {
            this.tvTitle.setText(category.title)
            // The last card hides its gap and is kept out of recycling
            if (items._isLast(position)) {
                this.ivGap._setInvisible()
                // No branch makes the gap visible again, so a recycled last-card holder would show
                // a hidden gap at another position.
                this.setIsRecyclable(false)
            }


            this.itemView.setOnClickListener {
                // The lambda captures the category bound here, so a click reports the item shown
                // when the card was bound.
                onGotoListener.onGoto(category, Level.Third)
            }


        }
    }

    override fun getItemCount() = items.size
}
