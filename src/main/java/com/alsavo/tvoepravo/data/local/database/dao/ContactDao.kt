/*
 * Reads and clears the contacts table, with optional filters by segment and type, ordered by the
 * order column.
 */
package com.alsavo.tvoepravo.data.local.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.alsavo.tvoepravo.data.models.Contact

@Dao
interface ContactDao : BaseDao<Contact> {

    @Query("DELETE FROM contacts where deletedAt is not null")
    fun removeAllWhereDeletedAt()

    @Query("DELETE FROM contacts")
    fun removeAll()

    @Query("SELECT * FROM contacts ORDER BY `order` ASC")
    fun getAll(): List<Contact>

    /**
     * A null segmentId matches no row, because = NULL is never true in SQL.
     */
    @Query("SELECT * FROM contacts WHERE segmentId = :segmentId ORDER BY `order` ASC")
    fun getAllWith(segmentId: String?): List<Contact>

    /**
     * Same filter as above, narrowed further to one contact type.
     */
    @Query("SELECT * FROM contacts WHERE segmentId = :segmentId AND type = :type ORDER BY `order` ASC")
    fun getAllWith(segmentId: String?, type: String): List<Contact>

    @Query("SELECT * FROM contacts WHERE id = :id")
    fun getContact(id: String): Contact?

}
