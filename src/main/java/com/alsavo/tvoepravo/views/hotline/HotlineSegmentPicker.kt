/*
 * Lets the user pick a segment before reaching the hotline. It lists the segments from dataManager
 * through a SegmentsAdapter, stores the tapped one as active and then navigates to the hotline
 * screen. A search button leads to the search screen.
 */
package com.alsavo.tvoepravo.views.hotline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Segment
import com.alsavo.tvoepravo.views.BaseFragment
import com.alsavo.tvoepravo.views.segments.SegmentsAdapter
import kotlinx.android.synthetic.main.fragment_pick_segment.*

class HotlineSegmentPicker : BaseFragment() {

    // Set in onViewCreated, so reading it before then throws.
    private lateinit var adapter: SegmentsAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pick_segment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvTitle2.setText(R.string.to_access_hot_line)
        ivFind.setOnClickListener {
            findNavController().navigate(R.id.search)
        }

        adapter = SegmentsAdapter(requireContext(), { segment -> onSegmentClick(segment) }, true)
        rvSegments.adapter = adapter
        val segments = dataManager.getSegments()
        adapter.updateData(segments)
    }

    private fun onSegmentClick(segment: Segment) {
        // The segment is stored before navigating so that it is already set when the hotline
        // screen builds its list.
        dataManager.setActiveSegment(segment)
        findNavController().navigate(R.id.action_hotlineSegmentPicker_to_hotline)
    }

}
