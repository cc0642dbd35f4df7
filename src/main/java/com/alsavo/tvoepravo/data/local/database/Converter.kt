/*
 * Converts between model objects and the text stored in Room columns. Gson and org.json do the
 * conversions. Only getDateTime and dateTimeToJson carry @TypeConverter, so those are the only
 * methods Room calls. The Store and Options list methods are plain helpers that callers invoke
 * themselves. Each conversion builds its own Gson instance, so no parser state is shared between
 * calls.
 */
package com.alsavo.tvoepravo.data.local.database

import androidx.room.TypeConverter
import com.alsavo.tvoepravo.data.local.DateTimeDeserializer
import com.alsavo.tvoepravo.data.models.Options
import com.alsavo.tvoepravo.data.models.Store
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONException
import timber.log.Timber

/**
 * Holds no fields, so Room can instantiate it with the no-arg constructor.
 */
class Converter {

    @Throws(JSONException::class)
    fun fileEntityFromJsonArray(jsonArray: String?): List<Store>? {
        if (jsonArray == null) {
            return null
        }

        val entityList = arrayListOf<Store>()
        val arr = JSONArray(jsonArray)

        for (i in 0 until arr.length()) {
            entityList.add(gson.fromJson(arr.get(i).toString(), Store::class.java))
        }
        return entityList
    }

    /**
     * Преобразует список файлов в JSON-массив строк
     *
     * @param entityList - список файлов
     * @return jsonArray - массив файлов
     */
    fun fileEntityToJsonArray(entityList: List<Store>?): String? {
        if (entityList == null) {
            return null
        }

        val jsonArray = JSONArray()
        for (entity in entityList) {
            jsonArray.put(entity.toString())
        }
        return jsonArray.toString()
    }

    /**
     * The generic TypeToken keeps List<Options> as the target type; any parse failure is logged
     * and yields an empty list, never an exception.
     */
    fun getOptionsListFromJsonArray(jsonArray: String): List<Options> {
        return try {
            gson.fromJson(jsonArray, genericType<List<Options>>())
        } catch (e: Exception) {
            Timber.e(e)
            emptyList()
        }
    }

    /**
     * Преобразует список опций в JSON-массив
     *
     * @param entityList - список опций
     * @return jsonArray - массив опций
     */
    fun optionsListToJsonArray(entityList: List<Options>): String {
        return gson.toJson(entityList)
    }

    @TypeConverter
    fun getDateTime(json: String?): DateTime? {
        return try {
            if (json == null || json.isEmpty()) {
                return null
            }
            val gson = GsonBuilder()
                .registerTypeAdapter(DateTime::class.java, DateTimeDeserializer())
                .create()

            gson.fromJson(json, object : TypeToken<DateTime?>() {}.type)
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }

    @TypeConverter
    fun dateTimeToJson(dateTime: DateTime?): String? {
        if (dateTime != null) {
            val gson = GsonBuilder()
                .registerTypeAdapter(DateTime::class.java, DateTimeDeserializer())
                .create()
            return gson.toJson(dateTime)
        }
        return null
    }

    companion object {

        /**
         * Each access builds a fresh default Gson with no DateTime adapter registered.
         */
        val gson: Gson
            get() {
                return Gson()
            }

        /**
         * The anonymous TypeToken subclass captures the reified T, so generic arguments such as
         * List<Options> survive erasure.
         */
        private inline fun <reified T> genericType() = object : TypeToken<T>() {}.type
    }
}
