/*
 * Defines a contact entry that Room stores in the "contacts" table and Gson reads from JSON. The
 * JSON "description" field fills title, and segment_id is stored in a column named segmentId.
 */
package com.alsavo.tvoepravo.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime
import java.io.Serializable

@Entity(tableName = "contacts")
data class Contact(
    @PrimaryKey
    @SerializedName("id")
    val id: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("description")
    val title: String,
    @SerializedName("data")
    val data: String,
    @SerializedName("order")
    val order: Int,
    @ColumnInfo(name = "segmentId")
    @SerializedName("segment_id")
    val segment_id: String,
    @SerializedName("deleted_at")
    val deletedAt: DateTime?,
    @SerializedName("created_at")
    val createdAt: DateTime,
    @SerializedName("updated_at")
    val updatedAt: DateTime
) : Serializable, Comparable<Contact> {
    override fun compareTo(other: Contact): Int {
        // Ascending by order, so order 2 sorts before order 5, and ties compare as 0.
        return order.compareTo(other.order)
    }
}
