/*
 * Gson-mapped push payload naming a model type and id; segment_id may be absent, leaving null.
 */
package com.alsavo.tvoepravo.data.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Push (

        @SerializedName("model_type")
        val modelType:String,
        @SerializedName("id")
        val id:String,
        @SerializedName("segment_id")
        val segmentId:String?

):Serializable
