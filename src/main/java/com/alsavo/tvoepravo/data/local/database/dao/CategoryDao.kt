/*
 * Queries the categories table, which forms a tree through parentId. Results are ordered by the
 * order column, and rows can be filtered by segment.
 */
package com.alsavo.tvoepravo.data.local.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.alsavo.tvoepravo.data.models.Category

@Dao
interface CategoryDao : BaseDao<Category> {

    @Query("DELETE FROM categories where deletedAt is not null")
    fun removeAllWhereDeletedAt()

    @Query("DELETE FROM categories")
    fun removeAll()

    @Query("SELECT * FROM categories ORDER BY `order` ASC")
    fun getAll(): List<Category>

    /**
     * In SQL, parentId = NULL is never true, so a null argument returns an empty list; use
     * getAllParents for top-level rows.
     */
    @Query("SELECT * FROM categories where parentId = :parentId ORDER BY `order` ASC")
    fun getAllByParent(parentId: String?): List<Category>

    /**
     * Treats both a NULL and an empty parentId as top level.
     */
    @Query("SELECT * FROM categories WHERE parentId IS NULL OR parentId = '' ORDER BY `order` ASC")
    fun getAllParents(): List<Category>

    /**
     * Counts the rows whose parent is the given id, so a result above zero means the category has
     * children; the ORDER BY has no effect on a count.
     */
    @Query("SELECT COUNT(parentId) FROM categories WHERE parentId = :parentId ORDER BY `order` ASC")
    fun isParentCategory(parentId: String): Int

    @Query("SELECT picture FROM categories WHERE picture is not null ORDER BY `order` ASC")
    fun getAllPictures(): List<String>

    @Query("SELECT * FROM categories WHERE id = :id")
    fun getCategory(id: String?): Category

    /**
     * Both id and segmentId must match; returns null when no row does.
     */
    @Query("SELECT * FROM categories WHERE id = :id and segmentId = :segmentId")
    fun getCategoryWithSegmentId(id: String, segmentId: String): Category?

    @Query("SELECT * FROM categories where (parentId is null or trim(coalesce(parentId, '')) ='') AND segmentId = :segmentId ORDER BY `order` ASC")
    fun getAllParentsBySegmentId(segmentId: String?): List<Category>
}
