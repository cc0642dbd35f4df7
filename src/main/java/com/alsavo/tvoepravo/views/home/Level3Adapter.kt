/*
 * Binds pages to cards and navigates to a page's detail screen when a card is tapped. The list can
 * be swapped with replaceItems, which redraws every row. As in the category adapter, the last card
 * hides its gap and is not recycled.
 */
package com.alsavo.tvoepravo.views.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Page
import com.alsavo.tvoepravo.views._isLast
import com.alsavo.tvoepravo.views.profile._setInvisible

class Level3Adapter(var items: List<Page>) :
    RecyclerView.Adapter<Level3Adapter.ViewHolder>() {

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvTitle: TextView = v.findViewById(R.id.tvTitle)
        val ivGap: ImageView = v.findViewById(R.id.ivGap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_view_page, parent, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val page = items[position]

        with(viewHolder) {
            this.tvTitle.setText(page.title)
            // The last card hides its gap and is kept out of recycling
            if (items._isLast(position)) {
                this.ivGap._setInvisible()
                this.setIsRecyclable(false)
            }



            this.itemView.setOnClickListener {
                // The page captured at bind time is passed on, so the detail screen opens for the
                // card that was shown.
                gotoPageDetail(this.itemView, page)
            }
        }
    }

    override fun getItemCount() = items.size

    fun replaceItems(list: List<Page>) {
        this.items = list
        // Without change ranges the whole list is rebound, including the last-card handling.
        notifyDataSetChanged()
    }

    /**
     * The Navigation component throws if the current destination has no action_level3_to_page, so
     * this only works while Level3 is showing.
     */
    fun gotoPageDetail(view: View, page: Page) {

        view.findNavController().navigate(
            R.id.action_level3_to_page, PageDetail.getBundle(page))
    }
}
