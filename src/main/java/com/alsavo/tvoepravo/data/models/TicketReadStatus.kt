/*
 * A Room entity that stores each ticket id's read flag and last read time.
 */
package com.alsavo.tvoepravo.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class TicketReadStatus(
    @PrimaryKey
    val id: Int,
    var isRead: Int,
    var lastReadDate: Long
)
