/*
 * Carries the message string that the feedback endpoints in ServerApi return.
 */
package com.alsavo.tvoepravo.data.models.pagination

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Message(@SerializedName("message") val message: String) : Serializable
