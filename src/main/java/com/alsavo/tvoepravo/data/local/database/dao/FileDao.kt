package com.alsavo.tvoepravo.data.local.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.alsavo.tvoepravo.data.models.Store

@Dao
interface FileDao : BaseDao<Store> {

    @Query("DELETE FROM storage where deletedAt is not null")
    fun removeAllWhereDeletedAt()

    @Query("DELETE FROM storage")
    fun removeAll()

    @Query("DELETE FROM storage WHERE id = :fileId")
    fun deleteById(fileId: Int)

    @Query("SELECT * FROM storage ORDER BY `order` ASC")
    fun getAll(): List<Store>?

    @Query("SELECT * FROM storage where model = 'page' AND modelId = :pageId ORDER BY `order` ASC")
    fun getAllByPageId(pageId: String): List<Store>

    /**
     * A row whose link is still NULL is a file that has not been loaded yet.
     */
    @Query("SELECT * FROM storage where link is null ORDER BY `order` ASC")
    fun getAllForLoad(): List<Store>

    /**
     * Returns the link of the segment's first file by `order`, and only that one row; null when the
     * segment has no file or its first file has no link yet.
     */
    @Query("SELECT link FROM storage where model = 'segment' AND modelId = :segmentId ORDER BY `order` ASC LIMIT 1")
    fun getFileURLbySegmentID(segmentId: String) : String?
}
