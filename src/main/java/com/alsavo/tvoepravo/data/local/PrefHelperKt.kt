package com.alsavo.tvoepravo.data.local

import com.alsavo.tvoepravo.Config
import com.alsavo.tvoepravo.data.models.UpdatedAt
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import timber.log.Timber

/**
 * Null or blank input, or a parse failure, yields null; the failure is only logged.
 */
private fun <T> String?._toModel() : T? {
    return if (this == null || this.isBlank()) {
        null
    } else {
        val type = object : TypeToken<UpdatedAt>() {}.type

        try {
            Gson().fromJson<T>(this, type)
        } catch (e: Throwable) {
            Timber.e(e)
            null
        }
    }
}

/**
 * Tries Config.DATE_TIME_FORMAT2 when pattern fails; if that also fails, its error is rethrown
 * wrapped and the first error is lost.
 */
fun String._parseDateTime(pattern: String): DateTime {
    try {
        return DateTime.parse(this, DateTimeFormat.forPattern(pattern))
    } catch (e: Exception) {
        try {
            return DateTime.parse(this, DateTimeFormat.forPattern(Config.DATE_TIME_FORMAT2))
        } catch (e: Exception) {
            throw Exception(e)
        }
    }
}
