/*
 * Lists help-desk tickets in a RecyclerView, with the whole list swapped and redrawn on each
 * updateData call. Each row shows the HTML title with tappable links, the formatted creation date
 * and an unread dot. A tap on the row, or on the title away from a link, passes the ticket to
 * onTicketClick.
 */
package com.alsavo.tvoepravo.views.help

import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.alsavo.tvoepravo.Config
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.format
import com.alsavo.tvoepravo.data.models.TicketExtended
import com.alsavo.tvoepravo.data.models.helpdesk.Ticket

class TicketAdapter(
        val onTicketClick: (Ticket) -> Unit
) : RecyclerView.Adapter<TicketAdapter.TicketHolder>() {

    /**
     * Holds the adapter's own copy, filled only by updateData, so later changes to the caller's
     * list are not shown until the next call.
     */
    private val tickets: MutableList<TicketExtended> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.card_view_ticket, parent, false)
        return TicketHolder(view)
    }

    override fun onBindViewHolder(holder: TicketHolder, position: Int) {
        holder.bind(tickets[position], onTicketClick)
    }

    override fun getItemCount(): Int = tickets.size

    fun updateData(tickets: List<TicketExtended>) {
        this.tickets.clear()
        this.tickets.addAll(tickets)
        // Redraws every row, since no item-level change is reported.
        notifyDataSetChanged()
    }

    class TicketHolder(val view: View) : RecyclerView.ViewHolder(view) {
        private val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        private val tvDate = view.findViewById<TextView>(R.id.tvDate)
        private val newMsgCircle = view.findViewById<View>(R.id.newMsgCircle)

        fun bind(ticketExtended: TicketExtended, onTicketClick: (Ticket) -> Unit) {
            tvTitle.text = HtmlCompat.fromHtml(ticketExtended.ticket.title, HtmlCompat.FROM_HTML_MODE_COMPACT)
            // Lets links inside the title respond to taps.
            tvTitle.movementMethod = LinkMovementMethod.getInstance()
            tvDate.text = ticketExtended.ticket.date_created.format(Config.DATE_TIME_FORMAT2)
            // The dot shows only when isRead is exactly 0. Any other value hides it.
            newMsgCircle.visibility = if (ticketExtended.ticketReadStatus.isRead == 0) View.VISIBLE else View.GONE
            // The listener is set again on each bind, so a recycled holder reports the ticket it
            // currently shows.
            view.setOnClickListener { onTicketClick.invoke(ticketExtended.ticket) }
            // The movement method makes the title take its taps: one off a link (which leaves no
            // selection) opens the ticket like the row.
            tvTitle.setOnClickListener { if (tvTitle.selectionStart < 0) view.performClick() }
        }

    }
}
