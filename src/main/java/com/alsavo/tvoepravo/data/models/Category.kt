/*
 * Defines the category record that Room stores in the "categories" table and Gson reads from JSON,
 * with the image kept in the picture column. parentId may name another category or be null.
 * Categories sort by their order value.
 */
package com.alsavo.tvoepravo.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime
import java.io.Serializable

@Entity(tableName = "categories")
data class Category(
    @PrimaryKey
    @SerializedName("id")
    val id: String,
    @SerializedName("title")
    val title: String,
    @ColumnInfo(name = "picture")
    @SerializedName("image")
    val image: String?,
    @SerializedName("order")
    val order: Int,
    @SerializedName("parent_id")
    val parentId: String?,
    @SerializedName("segment_id")
    val segmentId: String,
    @SerializedName("deleted_at")
    val deletedAt: DateTime?,
    @SerializedName("created_at")
    val createdAt: DateTime,
    @SerializedName("updated_at")
    val updatedAt: DateTime
) : Serializable, Comparable<Category> {
    override fun compareTo(other: Category): Int {
        // Ascending order: a category with order 1 precedes one with order 3, and equal orders
        // compare as 0.
        return order.compareTo(other.order)
    }
}
