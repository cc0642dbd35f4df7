/*
 * Reads and clears the pages table, ordered by the order column, with a lookup by id or by
 * category.
 */
package com.alsavo.tvoepravo.data.local.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.alsavo.tvoepravo.data.models.Page

@Dao
interface PageDao : BaseDao<Page> {

    @Query("DELETE FROM pages where deletedAt is not null")
    fun removeAllWhereDeletedAt()

    @Query("DELETE FROM pages")
    fun removeAll()

    @Query("SELECT * FROM pages ORDER BY `order` ASC")
    fun getAll(): List<Page>

    @Query("SELECT * FROM pages WHERE id = :id")
    fun getPage(id: String): Page

    /**
     * A null categoryId matches no row.
     */
    @Query("SELECT * FROM pages where categoryId = :categoryId ORDER BY `order` ASC")
    fun getAllByCategoryId(categoryId: String?): List<Page>

}
