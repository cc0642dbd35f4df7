/*
 * Binds a list of Contact records to card views in a RecyclerView. Each card shows the contact's
 * title as HTML in a WebView, its data as text, and an icon chosen by type. Taps go to the
 * optional OnContactListener, and replaceItems swaps the whole list and redraws every row.
 */
package com.alsavo.tvoepravo.views.hotline

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Contact

class ContactAdapter(
    var items: List<Contact>,
    val onContactListener: OnContactListener?
) : RecyclerView.Adapter<ContactAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.card_view_contact,
            parent, false
        )
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Cards without contact data show no web content and are kept out of recycling
        if (item.data.isNullOrBlank()) {
            holder.webView.visibility = View.GONE
            holder.setIsRecyclable(false)
        }
        holder.webView.run {
            // The title is rendered as HTML with an empty base URL, and this also runs for cards
            // whose web view was hidden above.
            loadDataWithBaseURL("", item.title, "text/html", "UTF-8", "")
            settings.javaScriptEnabled = false
        }
        holder.tvCall.text = item.data
        // _getIcon maps the contact type to a drawable, and unknown types get the email icon.
        holder.ivCall.setImageResource(item._getIcon())

        holder.itemView.setOnClickListener {
            // With a null listener the tap does nothing.
            onContactListener?.onContact(item)
        }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCall: TextView = view.findViewById(R.id.tvCall)
        val ivCall: ImageView = view.findViewById(R.id.ivCall)
        val llCall: LinearLayout = view.findViewById(R.id.llCall)
        val webView: WebView = view.findViewById(R.id.webView)
    }

    fun replaceItems(list: List<Contact>) {
        items = list
        // No per-item diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }
}
