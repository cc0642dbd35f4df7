/*
 * Binds segments to rows that show a title and an icon, and reports row taps through the
 * onSegmentClick callback. isAlternativeView fixes one layout for every row the adapter creates.
 * Five bundled drawables are loaded once when the adapter is constructed and reused for every row.
 * A segment with a known id gets one of these drawables; any other segment loads its own image
 * through Glide, falling back to the first drawable. updateData is the only way rows change.
 */
package com.alsavo.tvoepravo.views.segments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Segment

class SegmentsAdapter(
    val context: Context,
    val onSegmentClick: (Segment) -> Unit,
    val isAlternativeView: Boolean = false
) : RecyclerView.Adapter<SegmentsAdapter.SegmentHolder>() {
    /**
     * These are read once per adapter, and the same drawable objects are then set on every row
     * that uses them.
     */
    private val segment1Image = context.getDrawable(R.drawable.ic_ua)
    private val segment2Image = context.getDrawable(R.drawable.ic_gender)
    private val segment3Image = context.getDrawable(R.drawable.ic_people_trade)
    private val segment4Image = context.getDrawable(R.drawable.ic_veteran)
    private val segment5Image = context.getDrawable(R.drawable.ic_invalid)

    /**
     * This is the adapter's own copy; later changes to the list passed into updateData do not
     * reach it.
     */
    private val segments = arrayListOf<Segment>()

    /**
     * Both layouts need views with the ids segment_text and ivSegment, because the holder looks
     * them up once and binding writes to them directly.
     */
    class SegmentHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvText = view.findViewById<TextView>(R.id.segment_text)
        val ivSegment = view.findViewById<ImageView>(R.id.ivSegment)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SegmentHolder {
        // viewType is ignored, so every row in one adapter uses the same layout.
        val view =
            if (isAlternativeView) {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_view_level1, parent, false)
            } else {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_segment, parent, false)
            }

        return SegmentHolder(view)
    }

    override fun onBindViewHolder(holder: SegmentHolder, position: Int) {
        val segment = segments[position]
        holder.tvText.text = segment.title

        // Known segment ids get bundled icons, the rest load their image; a load still pending for
        // the row's previous segment is cancelled first.
        Glide.with(holder.itemView.context).clear(holder.ivSegment)
        // Ten ids map to the five drawables, two ids for each. The ids are compared as exact
        // strings, so any other spelling falls through to else.
        when (segment.id) {
            "0d73c88c-b3df-4c23-b920-81174dacb169" -> holder.ivSegment.setImageDrawable(segment4Image)
            "b2edfc59-cd31-4dd8-b4dc-69acdde90204" -> holder.ivSegment.setImageDrawable(segment3Image)
            "2462da06-7b47-4335-88dc-bb724401f9f7" -> holder.ivSegment.setImageDrawable(segment1Image)
            "fb8c6fcb-9606-432a-8b44-e229787b5c0a" -> holder.ivSegment.setImageDrawable(segment2Image)
            "d9782b27-d182-44a1-9021-56cc38d2cb39" -> holder.ivSegment.setImageDrawable(segment5Image)
            "2426fb47-2170-4806-9df6-c5d66a626309" -> holder.ivSegment.setImageDrawable(segment1Image)
            "575f18a3-66d3-4ef1-8406-753a6d7fd67b" -> holder.ivSegment.setImageDrawable(segment2Image)
            "f49e63d3-29ae-4bec-b1ac-b09ea11c434d" -> holder.ivSegment.setImageDrawable(segment3Image)
            "641efaeb-b5f1-494b-88a0-5ad7420cf5cd" -> holder.ivSegment.setImageDrawable(segment4Image)
            "8e6ce61a-5473-4232-b0c3-f8420f878448" -> holder.ivSegment.setImageDrawable(segment5Image)
            else -> {
                // A null image gets the first bundled drawable right away; a non-null one shows
                // that drawable as the placeholder while it loads.
                if (segment.image != null) {
                    Glide.with(holder.itemView.context)
                        .load(segment.image)
                        .placeholder(segment1Image)
                        .into(holder.ivSegment)
                } else {
                    holder.ivSegment.setImageDrawable(segment1Image)
                }
            }
        }

        // The listener is set again on every bind, so a recycled row reports the segment it shows
        // now, not the one it showed before.
        holder.itemView.setOnClickListener {
            onSegmentClick(segment)
        }
    }

    override fun getItemCount(): Int = segments.size

    /**
     * The list is cleared before it is refilled, so the previous segments are replaced rather than
     * appended to; an empty list leaves no rows.
     */
    fun updateData(segments: List<Segment>) {
        this.segments.clear()
        this.segments.addAll(segments)
        // This redraws every row, because no per-item change is reported.
        notifyDataSetChanged()
    }
}
