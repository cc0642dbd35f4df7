/*
 * Keeps a nullable Joda timestamp for each of five content kinds and tells whether any of them is
 * still unset.
 */
package com.alsavo.tvoepravo.data.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import org.joda.time.DateTime

data class UpdatedAt(
    @SerializedName("categories")
    var categories: DateTime? = null,
    @SerializedName("pages")
    var pages: DateTime? = null,
    @SerializedName("articles")
    var articles: DateTime? = null,
    @SerializedName("files")
    var files: DateTime? = null,
    @SerializedName("contacts")
    var contacts: DateTime? = null
) : Serializable {
    /**
     * True if even one timestamp is null; for example, four set with contacts null still gives
     * true.
     */
    val isFirst
        get() = categories == null || pages == null || articles == null || files == null || contacts == null

    val isNotFirst
        get() = !isFirst
}
