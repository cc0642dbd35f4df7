/*
 * Binds a list of articles to card views in a RecyclerView. Each card shows the formatted date,
 * the title, the description rendered from HTML and a preview image. Tapping a card opens the
 * detail screen and passes it both the id and the whole article. replaceItems swaps the list and
 * redraws every row.
 */
package com.alsavo.tvoepravo.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Article
import com.alsavo.tvoepravo.data.models._toCreatedAt
import com.alsavo.tvoepravo.views.home._load
import com.alsavo.tvoepravo.views.hotline._getHtml
import com.alsavo.tvoepravo.views.profile._setInvisible

class ArticleAdapter(
    var items: List<Article>
) : RecyclerView.Adapter<ArticleAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCreatedAt: TextView = view.findViewById(R.id.tvCreatedAt)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvDescription: TextView = view.findViewById(R.id.tvDescription)
        val ivGap: ImageView = view.findViewById(R.id.ivGap)
        val ivPreview: ImageView = view.findViewById(R.id.ivPreview)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.card_view_article, parent, false)
    )

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) = with(viewHolder.itemView) {
        with(items[position]) {
            viewHolder.tvCreatedAt.text = createdAt._toCreatedAt()
            viewHolder.tvTitle.text = title
            viewHolder.tvDescription.text = context._getHtml(description)
            // Binding never makes the gap visible again, so the last row's holder is kept out of
            // recycling to stop it carrying a hidden gap onto another row.
            if (items._isLast(position)) {
                viewHolder.ivGap._setInvisible()
                viewHolder.setIsRecyclable(false)
            }
            viewHolder.ivPreview._load(image60)
            viewHolder.itemView.setOnClickListener {
                // Here this is the Article from the inner with, so the detail screen receives the
                // whole object along with its id.
                context.startActivity(ArticleDetailActivity.getIntent(context, id, this))
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The old and new lists are not compared, so every row is rebound.
     */
    fun replaceItems(list: List<Article>) {
        this.items = list
        notifyDataSetChanged()
    }


}
