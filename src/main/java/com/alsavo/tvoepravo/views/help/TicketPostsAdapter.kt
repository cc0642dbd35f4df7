/*
 * Shows a help-desk ticket's thread as a mixed list of message posts and attached files, each
 * wrapped as an Item. getItemViewType sorts each Item into one of three types, onCreateViewHolder
 * turns a type into a layout and holder, and each holder's bind casts the Item back to its
 * concrete class. The list is replaced wholesale by updateData or shrunk by removeItem. The click
 * and long-click handlers read the holder's current adapter position, so they still find the right
 * Item after a removal.
 */
package com.alsavo.tvoepravo.views.help

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.alsavo.tvoepravo.Config
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.HTMLImageLoader
import com.alsavo.tvoepravo.data.format
import com.alsavo.tvoepravo.data.models.helpdesk.PostFile
import com.alsavo.tvoepravo.data.models.helpdesk.TicketPost

class TicketPostsAdapter(val context: Context, private val userId: Int, val onItemClick: (item: TicketPostsAdapter.Item) -> Unit) :
    RecyclerView.Adapter<TicketPostsAdapter.TicketPostHolder>() {
    /**
     * Loaded once per adapter, so every holder of the same kind shares one Drawable instance as
     * its avatar.
     */
    private val mngIcon = context.getDrawable(R.drawable.ic_user)!!
    private val questionIcon = context.getDrawable(R.drawable.ic_question)!!
    private val ticketPosts = mutableListOf<Item>()
    /**
     * Fires only for rows of type 1, the current user's own posts, and receives the position
     * rather than the Item.
     */
    var onOwnPostLongClick: (position: Int) -> Unit = {}


    abstract class TicketPostHolder(val view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(data: Item)
    }

    open class TicketPostMsgHolder(view: View, val icon: Drawable) : TicketPostHolder(view) {
        private val tvMsgText = view.findViewById<TextView>(R.id.tvMsgText)
        private val tvMsgDate = view.findViewById<TextView>(R.id.tvMsgDate)
        private val ivAvatar = view.findViewById<ImageView>(R.id.ivAvatar)
        /**
         * Passed to fromHtml as the image getter, so img tags in the post text are resolved
         * through it for this TextView.
         */
        private val htmlImageLoader = HTMLImageLoader(view.context, tvMsgText)
        init {
            ivAvatar.setImageDrawable(icon)
        }

        /**
         * Expects a TicketPost; the HTML is rendered in compact mode, and the movement method
         * makes any links in it tappable.
         */
        open override  fun bind(data: Item) {
            val post = data as TicketPost
            tvMsgText.text = HtmlCompat.fromHtml(
                post.text,
                HtmlCompat.FROM_HTML_MODE_COMPACT,
                htmlImageLoader,
                null
            )
            tvMsgText.movementMethod = LinkMovementMethod.getInstance()
            tvMsgDate.text = post.date_created.format(Config.DATE_TIME_FORMAT2)
        }

    }

    class TicketPostFileHolder(view: View) : TicketPostHolder(view) {
        private val tvFileName = view.findViewById<TextView>(R.id.tvFileName)
        private val tvFileExtension = view.findViewById<TextView>(R.id.tvFileExtension)

        override fun bind(data: Item) {
            val file = data as PostFile
            tvFileName.text = file.name
            tvFileExtension.text = file.data_type

        }
    }

    interface Item {

    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketPostHolder {
        val layoutId = when(viewType){
            0 -> R.layout.card_post_mng
            1 -> R.layout.card_post_user
            else -> R.layout.item_file
        }
        val v = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return when(viewType){
            0 -> TicketPostMsgHolder(v, mngIcon)
            // Only own-post rows get the long-click; returning true consumes the event so no click
            // follows it, and the position check skips rows that are already removed.
            1 -> TicketPostMsgHolder(v, questionIcon).apply { view.setOnLongClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onOwnPostLongClick(adapterPosition); true } }
            else -> TicketPostFileHolder(v)
        }

    }

    /**
     * With userId 7, a TicketPost whose user_id is 7 gives 1 (user card, question icon), one with
     * user_id 3 gives 0 (manager card, user icon), and a PostFile gives 2 (file row).
     */
    override fun getItemViewType(position: Int): Int {
        val item = ticketPosts[position]
        return if (item is TicketPost) {
            if (item.user_id != userId){
                0
            }else{
                1
            }
        } else if (item is PostFile){
            2
        }else{
            0
        }
    }

    override fun onBindViewHolder(holder: TicketPostHolder, position: Int) {
        holder.bind(ticketPosts[position])
        holder.view.setOnClickListener {
            // Use the holder's current position, which follows removals made after binding
            val currentPosition = holder.adapterPosition
            if (currentPosition != RecyclerView.NO_POSITION) {
                onItemClick.invoke(ticketPosts[currentPosition])
            }
        }
    }

    override fun getItemCount(): Int {
        return ticketPosts.size
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter; every
     * row is then rebound.
     */
    fun updateData(ticketPosts: List<Item>) {
        this.ticketPosts.clear()
        this.ticketPosts.addAll(ticketPosts)
        notifyDataSetChanged()
    }

    /**
     * notifyItemRemoved shifts the later rows, which is why the listeners use adapterPosition
     * rather than the position they were bound with.
     */
    fun removeItem(position: Int) {
        ticketPosts.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * The caller must pass the position of a TicketPost, because a PostFile at that position fails
     * the cast.
     */
    fun getItemByPosition(position: Int): TicketPost {
            return ticketPosts[position] as TicketPost

    }
}
