/*
 * Reads and clears the articles table, ordering rows by creation time, newest first.
 */
package com.alsavo.tvoepravo.data.local.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.alsavo.tvoepravo.data.models.Article

@Dao
interface ArticleDao : BaseDao<Article> {

    /**
     * Removes only soft-deleted rows, those with a non-null deletedAt.
     */
    @Query("DELETE FROM articles where deletedAt is not null")
    fun removeAllWhereDeletedAt()

    @Query("DELETE FROM articles")
    fun removeAll()

    /**
     * datetime() parses the text column before sorting; a value it cannot parse becomes NULL and
     * sorts last in descending order.
     */
    @Query("SELECT * FROM articles ORDER BY datetime(createdAt) DESC")
    fun getAll(): List<Article>

    @Query("SELECT picture FROM articles where picture is not null ORDER BY datetime(createdAt) DESC")
    fun getAllPictures(): List<String>

    @Query("SELECT picture60x60 FROM articles where picture60x60 is not null ORDER BY datetime(createdAt) DESC")
    fun getAllPictures60(): List<String>

}
