package com.alsavo.tvoepravo.views.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch

import androidx.recyclerview.widget.RecyclerView

import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.OptionSegment
import com.alsavo.tvoepravo.data.models.Segment

/**
 * One switch per segment. Toggling a switch passes that segment and its new checked state to
 * onItemClick.
 */
class OptionNotifyAdapter(val onItemClick: (Segment, Boolean) -> Unit) :
    RecyclerView.Adapter<OptionNotifyAdapter.ViewHolder>() {
    private val data = mutableListOf<OptionSegment>()
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        private val switchBtn: Switch = view.findViewById(R.id.notifySection)
        fun bind(optionSegment: OptionSegment, onItemClick: (Segment, Boolean) -> Unit) {
            // The previous segment's listener goes first, so setting the state does not report it.
            switchBtn.setOnCheckedChangeListener(null)
            switchBtn.isChecked = optionSegment.isEnable
            switchBtn.text = optionSegment.segment.title
            // The listener is replaced on every bind, so a toggle always reports the segment this
            // holder currently shows, and the row keeps the new state for the next bind.
            switchBtn.setOnCheckedChangeListener { _, isChecked ->
                optionSegment.isEnable = isChecked
                onItemClick(optionSegment.segment, isChecked)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_option_segment, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data[position], onItemClick)
    }

    override fun getItemCount(): Int = data.size

    /**
     * Copies the given list into the adapter's own list. Later changes to the caller's list do not
     * appear until the next call. Every row is redrawn.
     */
    fun updateData(data: List<OptionSegment>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }
}
