/*
 * Holds a parsed reply: a message plus, for each key, a list of error strings.
 */
package com.alsavo.tvoepravo.data.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.HashMap

data class Describer(
    @SerializedName("message")
    val message: String,
    @SerializedName("errors")
    val errors: HashMap<String, List<String>>
) : Serializable
