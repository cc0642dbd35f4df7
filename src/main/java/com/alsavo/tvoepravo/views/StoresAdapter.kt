/*
 * Binds a list of Store entries into cards and opens or fetches a file when a card is tapped.
 * onBindViewHolder fills the title, icon, extension and size and sets a click handler.
 * gotoOpenFile either opens the local file in an app the user picks or, when the file is missing,
 * shows a toast and passes the store to the OnLoadListener. replaceItems swaps the whole list and
 * redraws every row.
 */
package com.alsavo.tvoepravo.views

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Store
import com.alsavo.tvoepravo.views.home._load
import java.net.URLConnection

class StoresAdapter(
        var items: List<Store>,
        val onLoadListener: OnLoadListener
) : RecyclerView.Adapter<StoresAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.card_view_store, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        val store = items[position]
        viewHolder.apply {
            tvTitle.text = store.title
            ivDownload._load(store._getDownloadIcon())
            tvFileExtension.text = store.getFile().extension
            tvSize.text = store._getSizeLabel()
            // The handler uses the context of the item view captured at bind time.
            itemView.setOnClickListener { gotoOpenFile(context, store) }
        }
    }

    fun gotoOpenFile(context: Context, store: Store) {
        val file = store.getFile()
        // A missing file ends here after handing the store to the listener, which may start a
        // download.
        if (!file.exists()) {
            context.toast(context.getString(R.string.toast_fail_loading_file))
            onLoadListener.onLoad(store)
            return
        }
        Intent(Intent.ACTION_VIEW)
                .apply {
                    // NEW_TASK lets startActivity succeed even when the context is not an
                    // Activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    data = Uri.fromFile(file)
                    // The MIME type is guessed from the file name, so "report.pdf" gives
                    // application/pdf; an unknown extension gives null.
                    setDataAndType(Uri.fromFile(file), URLConnection.guessContentTypeFromName(file.absolutePath))
                }.also {
                    context.startActivity(Intent.createChooser(it, context.getString(R.string.message_choose_program)))
                }
    }

    override fun getItemCount() = items.size

    /**
     * The given list is stored as is, and every row is redrawn.
     */
    fun replaceItems(list: List<Store>) {
        items = list
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvSize: TextView = view.findViewById(R.id.tvSize)
        val tvFileExtension: TextView = view.findViewById(R.id.tvFileExtension)
        val ivDownload: ImageView = view.findViewById(R.id.ivDownload)
    }
}
