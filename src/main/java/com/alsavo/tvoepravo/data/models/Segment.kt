/*
 * A Room entity for the segments table that Gson also fills from JSON with snake_case keys.
 * Instances are Serializable, so they can be passed whole, and they sort by their order field.
 */
package com.alsavo.tvoepravo.data.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.joda.time.DateTime

@Entity(tableName = "segments")
data class Segment(
    @PrimaryKey
    @SerializedName("id")
    var id: String,
    @SerializedName("title")
    var title: String,
    @SerializedName("description")
    var description: String,
    @SerializedName("image")
    var image: String?,
    @SerializedName("order")
    var order: Int,
    @SerializedName("created_at")
    var createdAt: DateTime,
    @SerializedName("updated_at")
    var updatedAt: DateTime,
    @SerializedName("deleted_at")
    var deletedAt: DateTime?
) : Serializable, Comparable<Segment> {
    /**
     * Only order is compared, so two segments with equal order compare as 0 even when their ids
     * differ, unlike data-class equality.
     */
    override fun compareTo(other: Segment): Int {
        return order.compareTo(other.order)
    }
}
