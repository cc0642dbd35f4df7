/*
 * Lists the segments so the user can choose one before sending feedback. The chosen segment is
 * stored as active in dataManager, and then the screen navigates to the feedback form. That form
 * reads segmentId from dataManager, so this screen must run first.
 */
package com.alsavo.tvoepravo.views.profile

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

class FeedbackSegmentPicker : BaseFragment() {

    // lateinit because the adapter is built in onViewCreated, where requireContext() is available.
    private lateinit var adapter: SegmentsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pick_segment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvTitle2.setText(R.string.to_access_feedback)

        ivFind.setOnClickListener { findNavController().navigate(R.id.search) }

        ivBack.visibility = View.VISIBLE

        // The constructor gets the click callback as a function reference, so each row tap ends in
        // onSegmentClick.
        adapter = SegmentsAdapter(requireContext(), ::onSegmentClick, true)
        rvSegments.adapter = adapter
        // The segment list is loaded once per view creation and is not refreshed while the screen
        // is shown.
        adapter.updateData(dataManager.getSegments())
    }

    private fun onSegmentClick(segment: Segment) {
        // This must happen before navigating, because Feedback reads dataManager.segmentId when it
        // sends.
        dataManager.setActiveSegment(segment)
        findNavController().navigate(R.id.action_feedbackSegmentPicker_to_feedback)
    }

}
