package com.alsavo.tvoepravo.data.models

/**
 * Pairs a segment with whether it is enabled; isEnable follows the row's switch.
 */
data class OptionSegment(val segment:Segment, var isEnable:Boolean)
