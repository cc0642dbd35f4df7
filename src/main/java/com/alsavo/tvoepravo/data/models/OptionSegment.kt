package com.alsavo.tvoepravo.data.models

/**
 * Pairs a segment with whether it is enabled; isEnable is fixed once built.
 */
data class OptionSegment(val segment:Segment, val isEnable:Boolean)
