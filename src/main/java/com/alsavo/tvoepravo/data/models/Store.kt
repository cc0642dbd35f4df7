/*
 * A Room row in the storage table that describes a downloadable file and is parsed from JSON by
 * Gson. It resolves its local copy from name under Config.PATH_DIRECTORY. getFile rejects any path
 * outside that directory, and isExist builds on it.
 */
package com.alsavo.tvoepravo.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.alsavo.tvoepravo.Config
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.Serializable
import org.joda.time.DateTime

@Entity(tableName = "storage")
data class Store(
    @PrimaryKey
    @SerializedName("id")
    val id: String,
    @ColumnInfo(name = "model")
    @SerializedName("model_type")
    val modelType: String,
    @SerializedName("model_id")
    val modelId: String,
    @SerializedName("need_to_download")
    val needToDownload: Boolean,
    @SerializedName("segment_id")
    val segmentId: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("file_size")
    val fileSize: Long = 0,
    @ColumnInfo(name = "link")
    @SerializedName("url")
    val url: String?,
    @SerializedName("order")
    val order: Int = 0,
    @SerializedName("deleted_at")
    val deletedAt: DateTime?,
    @SerializedName("created_at")
    val createdAt: DateTime,
    @SerializedName("updated_at")
    val updatedAt: DateTime
) : Serializable {

    /**
     * Takes the text after the last dot, so "report.pdf" gives "pdf". A name with no dot returns
     * the whole name, since split always yields at least one item.
     */
    fun getType(): String? {
        return name.split(".").lastOrNull()
    }

    fun isExist(): Boolean {
        return getFile().exists()
    }

    /**
     * require throws IllegalArgumentException when name escapes the directory, so isExist throws
     * too rather than returning false.
     */
    fun getFile(): File {
        val file = File(Config.PATH_DIRECTORY, name)
        require(isInsideDirectory(file)) { "File name points outside of the download directory: $name" }
        return file
    }

    private fun isInsideDirectory(file: File): Boolean {
        val basePath = File(Config.PATH_DIRECTORY, "").canonicalPath
        // Canonical paths resolve "..", and the trailing separator stops a sibling such as
        // "downloads2" from matching the base "downloads" by plain prefix.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }
}
