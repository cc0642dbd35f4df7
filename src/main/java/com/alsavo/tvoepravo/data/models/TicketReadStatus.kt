package com.alsavo.tvoepravo.data.models

/**
 * Both vars feed equals and hashCode, so changing them breaks hashed lookups.
 */
data class TicketReadStatus(
    val id: Int,
    var isRead: Int,
    var lastReadDate: Long
)
