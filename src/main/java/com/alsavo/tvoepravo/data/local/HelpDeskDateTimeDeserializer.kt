/*
 * Converts Joda DateTime values to and from JSON for the help desk Gson. JSON null and a null
 * DateTime map to each other. Otherwise Config.DATE_TIME_FORMAT is used both to parse with
 * _parseDateTime and to write with format, so values are written back in the same pattern they are
 * read in.
 */
package com.alsavo.tvoepravo.data.local

import com.alsavo.tvoepravo.Config
import com.alsavo.tvoepravo.data.format
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import org.joda.time.DateTime

class HelpDeskDateTimeDeserializer : JsonDeserializer<DateTime>, JsonSerializer<DateTime> {

    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): DateTime? {
        if (json == JsonNull.INSTANCE)
            return null

        return json.asString?.let { it._parseDateTime(Config.DATE_TIME_FORMAT) }
    }

    override fun serialize(src: DateTime?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        return if (src != null) JsonPrimitive(src.format(Config.DATE_TIME_FORMAT)) else JsonNull.INSTANCE
    }
}
