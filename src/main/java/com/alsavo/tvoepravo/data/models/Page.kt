/*
 * Page stored by Room in the pages table under its id and mapped from JSON by Gson; deletedAt is
 * nullable while both other timestamps are required.
 */
package com.alsavo.tvoepravo.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

import java.io.Serializable

import org.joda.time.DateTime

@Entity(tableName = "pages")
data class Page(
        @PrimaryKey
        @SerializedName("id")
        val id:String,
        @SerializedName("title")
        val title:String,
        @SerializedName("description")
        val description:String,
        @SerializedName("order")
        val order:Int,
        @SerializedName("category_id")
        val categoryId:String,
        @SerializedName("segment_id")
        val segmentId:String,

        @SerializedName("deleted_at")
        val deletedAt: DateTime?,
        @SerializedName("created_at")
        val createdAt: DateTime,
        @SerializedName("updated_at")
        val updatedAt:DateTime
):Serializable, Comparable<Page>{
    /**
     * Orders by the order field alone, so pages with equal order compare as 0; e.g. 2 versus 5
     * gives a negative result.
     */
    override fun compareTo(other: Page): Int {
        return this.order.compareTo(other.order)
    }
}
