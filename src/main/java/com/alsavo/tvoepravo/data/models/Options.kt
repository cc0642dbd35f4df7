/*
 * Gson-mapped option record; status defaults to true when constructed in Kotlin without one.
 */
package com.alsavo.tvoepravo.data.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Options(
    @SerializedName("id")
    var id:String, @SerializedName("title")
    var title:String, @SerializedName("status")var status:Boolean = true)
    :Serializable
