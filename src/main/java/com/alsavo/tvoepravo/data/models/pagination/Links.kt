/*
 * Holds the page URLs of a paged response, mapped from JSON by Gson; only prev and next are
 * declared nullable.
 */
package com.alsavo.tvoepravo.data.models.pagination

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Links(
        @SerializedName("first") val first: String,
        @SerializedName("last") val last: String,
        @SerializedName("prev") val prev: String?,
        @SerializedName("next") val next: String?
) : Serializable
