/*
 * Shows a list of language titles and marks one row as selected. Tapping a row stores its
 * position, applies the matching locale through LocaleHelper, redraws all rows so only that row
 * carries the mark, shows two toasts and clears the sync manager's cached update timestamps. The
 * selected index is the only state that binding and click handling share.
 */
package com.alsavo.tvoepravo.views.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.local.LocaleHelper
import com.alsavo.tvoepravo.data.models.UpdatedAt
import com.alsavo.tvoepravo.views.toast
import com.alsavo.tvoepravo.views._isLast

class LanguageAdapter(val items: List<String>) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val ivSelected: ImageView = view.findViewById(R.id.ivSelected)
        val ivGap: ImageView = view.findViewById(R.id.ivGap)
    }

    /**
     * Position of the marked row. Each bind compares its position with this value, and each click
     * overwrites it. It starts at 0, so the first row is marked until the user taps another.
     */
    var selected = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_view_language, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val ctx = viewHolder.itemView.context

        val item = items[position]

        viewHolder.tvTitle.setText(item)
        viewHolder.ivSelected._setVisible(position == selected)

        if (items._isLast(position)) {
            viewHolder.ivGap._setInvisible()
            // The last row's holder is kept out of recycling, so its hidden gap stays with that
            // row and is not carried over to another position.
            viewHolder.setIsRecyclable(false)
        }
        
        viewHolder.itemView.setOnClickListener {
            selected = position
            LocaleHelper.setLocale(ctx, selected._getLanguage()) 
            // Every row is rebound because the previously marked row must lose its mark, and that
            // old position is not kept anywhere else.
            this.notifyDataSetChanged()

            ctx.toast(R.string.toast_language)
            ctx.toast(R.string.toast_warning_content)

            // Reset cached update timestamps so content is reloaded in the new language
            App.syncManager.cachedUpdatedAt = UpdatedAt()
        }
    }

    override fun getItemCount(): Int = items.size
}
