/*
 * Stores per-ticket read flags keyed by ticket id, and can load all of them or clear the table.
 */
package com.alsavo.tvoepravo.data.local.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.alsavo.tvoepravo.data.models.TicketReadStatus

@Dao
interface TicketReadStatusDao : BaseDao<TicketReadStatus> {

    @Query("DELETE FROM TicketReadStatus")
    fun clear()

    @Query("SELECT * FROM TicketReadStatus")
    fun loadTicketStatusList(): List<TicketReadStatus>

    /**
     * INSERT OR REPLACE overwrites any row with the same id, so one call both creates and updates
     * a ticket's status.
     */
    @Query("INSERT OR REPLACE INTO TicketReadStatus (id, isRead, lastReadDate) VALUES(:id, :isRead, :currentTime)")
    fun updateTicketReadStatus(id:Int, isRead:Int, currentTime: Long)

}
