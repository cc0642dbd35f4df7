/*
 * Combines one page of items of type T with its navigation Links and its counting Meta, the shape
 * of every paged list response.
 */
package com.alsavo.tvoepravo.data.models.pagination

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Pagination<T>(
        @SerializedName("data") val data: T,
        @SerializedName("links") val links: Links,
        @SerializedName("meta") val meta: Meta
) : Serializable
