/*
 * Holds the page counters of a paged response, mapped by Gson from snake_case JSON keys: current
 * and last page, page size, total count and the nullable from and to bounds.
 */
package com.alsavo.tvoepravo.data.models.pagination

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Meta(
        @SerializedName("current_page") val current_page: Int,
        @SerializedName("from") val from: Int?,
        @SerializedName("last_page") val last_page: Int,
        @SerializedName("path") val path: String,
        @SerializedName("per_page") val per_page: Int,
        @SerializedName("to") val to: String?,
        @SerializedName("total") val total: Int
) : Serializable
