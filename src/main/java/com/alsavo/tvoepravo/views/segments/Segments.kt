/*
 * Lists the segments supplied by dataManager and lets the user pick one or open search. A tap
 * records the chosen segment in dataManager and then moves to the level1 screen, which can read
 * the choice from there. The search icon navigates straight to the search destination.
 */
package com.alsavo.tvoepravo.views.segments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Segment
import com.alsavo.tvoepravo.views.BaseFragment

class Segments : BaseFragment() {

    /**
     * This is assigned in onViewCreated, so a new adapter is built each time the view is created.
     */
    private lateinit var adapter: SegmentsAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_segments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.ivFind).setOnClickListener {
            findNavController().navigate(R.id.search)
        }

        // Row clicks are routed back to this fragment through the function reference.
        adapter = SegmentsAdapter(requireContext(), ::onSegmentClick)
        requireView().findViewById<RecyclerView>(R.id.rvSegments).adapter = adapter
        // The adapter is already attached, so filling it here draws the rows.
        adapter.updateData(dataManager.getSegments())
    }

    private fun onSegmentClick(segment: Segment) {
        setActiveSegment(segment)
    }

    private fun setActiveSegment(segment: Segment) {
        // The segment must be stored before navigating so that the next screen finds it already
        // set.
        dataManager.setActiveSegment(segment)
        findNavController().navigate(R.id.action_segments_to_level1)
    }
}
