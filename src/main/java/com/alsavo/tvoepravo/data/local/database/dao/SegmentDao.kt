/*
 * Reads segments in display order and lists their non-null image values.
 */
package com.alsavo.tvoepravo.data.local.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.alsavo.tvoepravo.data.models.Segment

@Dao
interface SegmentDao : BaseDao<Segment> {

    @Query("SELECT * FROM segments ORDER BY `order` ASC")
    fun getAll(): List<Segment>

    @Query("SELECT image FROM segments where image is not null ORDER BY `order` ASC")
    fun getAllPictures(): List<String>

}
