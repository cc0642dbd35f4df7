/*
 * Formatting helpers for Joda DateTime: format prints with any pattern, and the server helpers use
 * Config.ISO_DATE_TIME, passing null through as null.
 */
package com.alsavo.tvoepravo.data

import com.alsavo.tvoepravo.Config
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

fun DateTime.format(pattern: String): String = DateTimeFormat.forPattern(pattern).print(this)

/**
 * Written with Config.ISO_DATE_TIME, the pattern DateTimeDeserializer reads.
 */
fun _toString(dateTime: DateTime): String = dateTime.format(Config.ISO_DATE_TIME)

fun _toServerDateTime(dateTime: DateTime?): String? = dateTime?.let(::_toString)
