/*
 * Defines the article record that Room stores in the "articles" table and Gson reads from JSON,
 * with both image fields kept in columns named picture and picture60x60. Articles sort with the
 * most recently updated first. Two helpers turn a creation date into day.month.year text.
 */
package com.alsavo.tvoepravo.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.alsavo.tvoepravo.Config
import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import timber.log.Timber
import java.io.Serializable

@Entity(tableName = "articles")
data class Article(
    @PrimaryKey
    @SerializedName("id")
    val id: String,
    @SerializedName("title")
    val title: String,
    @ColumnInfo(name = "picture")
    @SerializedName("image")
    var image: String?,
    @ColumnInfo(name = "picture60x60")
    @SerializedName("image_60")
    var image60: String?,
    @SerializedName("description")
    val description: String,
    @SerializedName("segment_id")
    val segment_id: String,
    @SerializedName("deleted_at")
    val deletedAt: DateTime?,
    @SerializedName("created_at")
    val createdAt: DateTime,
    @SerializedName("updated_at")
    val updatedAt: DateTime
) : Serializable, Comparable<Article> {
    override fun compareTo(other: Article): Int {
        // Negating the result gives descending order: an article updated later comes before one
        // updated earlier, and equal times still give 0.
        return -updatedAt.compareTo(other.updatedAt)
    }
}

/**
 * Parses the string with the pattern in Config.ISO_DATE_TIME and prints it as dd.MM.yyyy; any
 * failure is logged and returns an empty string instead of throwing.
 */
fun String._toCreatedAt(): String {
    return try {
        val date = DateTime.parse(this, DateTimeFormat.forPattern(Config.ISO_DATE_TIME))
        DateTimeFormat.forPattern("dd.MM.yyyy").print(date)
    } catch (e: Throwable) {
        Timber.e(e)
        ""
    }
}

/**
 * Gives the same dd.MM.yyyy text for a date that is already parsed, e.g. 5 March 2020 becomes
 * "05.03.2020".
 */
fun DateTime._toCreatedAt(): String {
    return try {
        DateTimeFormat.forPattern("dd.MM.yyyy").print(this)
    } catch (e: Throwable) {
        Timber.e(e)
        ""
    }
}
