/*
 * Wraps a single-object server response: an optional message plus a typed payload.
 */
package com.alsavo.tvoepravo.data.models.pagination

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Data<T>(@SerializedName("message") val message: String?, @SerializedName("data") val data: T) : Serializable
