/*
 * Persists app state in one SharedPreferences file: favorite article and page id sets, a
 * last-updated record, per-segment notification switches, a user profile and a push token. The
 * favorites and updated-at values are read from storage once, when the helper is built, and kept
 * in backing fields. Their setters update the field first and then queue an asynchronous write
 * with apply, so later reads come from memory. Profile fields live under separate keys and are
 * rebuilt into a Profile only when every required one is non-empty.
 */
package com.alsavo.tvoepravo.data.local

import android.content.Context
import android.content.SharedPreferences
import com.alsavo.tvoepravo.Config
import com.alsavo.tvoepravo.data.models.Profile
import com.alsavo.tvoepravo.data.models.Segment
import com.alsavo.tvoepravo.data.models.UpdatedAt
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import timber.log.Timber
import java.lang.reflect.Type

class PrefHelper(val context: Context) {
    companion object {
        private const val PREF_FAVORITE_ARTICLES = "PREF_FAVORITE_ARTICLES"
        private const val PREF_FAVORITE_PAGES = "PREF_FAVORITE_PAGES"
        private const val PREF_UPDATED_AT = "PREF_UPDATED_AT5"


        /**
         * Captures the full generic type through an anonymous TypeToken subclass, so Gson sees
         * HashSet<String> rather than a raw set; reified T is why this must be inline.
         */
        private inline fun <reified T> genericType(): Type = object : TypeToken<T>() {}.type

        /**
         * Builds a new Gson on each call with a DateTime adapter, so DateTime fields are read
         * through DateTimeDeserializer.
         */
        fun getGson(): Gson = GsonBuilder().registerTypeAdapter(DateTime::class.java, DateTimeDeserializer()).create()

        /**
         * Returns default for null, empty or whitespace-only input, and also when parsing throws
         * (the error is logged), so callers never get an exception; the parse uses the UpdatedAt
         * type token.
         */
        fun <T : Any> String?._toModel(default: T): T {
            return if (this.isNullOrBlank()) {
                default
            } else {
                val type = genericType<UpdatedAt>()

                try {
                    getGson().fromJson<T>(this, type)
                } catch (e: Throwable) {
                    Timber.e(e)
                    default
                }
            }
        }
    }

    val preferences = context.getSharedPreferences("com.alsavo.tvoepravo57", Context.MODE_MULTI_PROCESS)

    /**
     * Removes every key, including profile and token, but the cached fields below keep their
     * in-memory values until reassigned.
     */
    fun clear() {
        preferences
                .edit()
                .clear()
                .apply()
    }

    // Read once on construction; the setter keeps the field and preferences in step
    var cachedFavoritesArticleIds: HashSet<String> =
            Gson().fromJson(preferences.getString(PREF_FAVORITE_ARTICLES, Gson().toJson(hashSetOf<String>())), genericType<HashSet<String>>())
        set(value) {
            field = value
            // Stored as a JSON array under the key.
            val json = Gson().toJson(value)
            preferences.edit()
                    .putString(PREF_FAVORITE_ARTICLES, json)
                    .apply()
        }

    /**
     * When the key is absent, the default is the JSON of an empty set, so the cache starts empty
     * rather than null.
     */
    var cachedFavoritesPageIds: HashSet<String> =
            Gson().fromJson(preferences.getString(PREF_FAVORITE_PAGES, Gson().toJson(hashSetOf<String>())), genericType<HashSet<String>>())
        set(value) {
            field = value
            val json = Gson().toJson(value)
            preferences.edit()
                    .putString(PREF_FAVORITE_PAGES, json)
                    .apply()
        }

    /**
     * A missing key passes null into _toModel, which yields a fresh UpdatedAt().
     */
    var cachedUpdatedAt: UpdatedAt = preferences.getString(PREF_UPDATED_AT, null)._toModel(UpdatedAt())
        set(value) {
            field = value
            preferences.edit()
                    .putString(PREF_UPDATED_AT, getGson().toJson(value))
                    .apply()
        }

    /**
     * The segment id itself is the key, so it shares the namespace with all other keys in this
     * file.
     */
    fun updateSegmentNotifyOption(segment: Segment, isEnable: Boolean) {
        preferences.edit().putBoolean(segment.id, isEnable).apply()
    }

    /**
     * Defaults to true, so segments never toggled count as enabled.
     */
    fun isSegmentNotifyEnable(segment: Segment) = preferences.getBoolean(segment.id, true)

    fun getProfile(): Profile? {
        val id = preferences.getString("id", "")!!
        val name = preferences.getString("name", "")!!
        val email = preferences.getString("email", "")!!
        val phone = preferences.getString("phone", "")!!
        val apiToken = preferences.getString("apiToken", "")!!
        val helpdeskToken = preferences.getString("helpdeskToken", null)
        // -1 is the stored marker for no helpdesk user and matches what setProfile writes for
        // null.
        val helpdeskUserId = preferences.getInt("helpdeskUserId", -1).let { if (it == -1) null else it }
        val createdAt = preferences.getString("createdAt", "")!!

        // Helpdesk fields are optional; the other six must be non-empty, so after clearProfile the
        // empty id yields null.
        return if (!id.isEmpty() && !name.isEmpty() && !email.isEmpty() && !phone.isEmpty() && !apiToken.isEmpty() && !createdAt.isEmpty()) {
            Profile(id, name, email, phone, apiToken, helpdeskToken, helpdeskUserId, createdAt)
        } else {
            null
        }
    }

    fun setProfile(value: Profile?) {
        // Null is ignored here and does not erase anything; clearProfile does that.
        if (value == null) return

        preferences
                .edit()
                .putString("id", value.id)
                .putString("name", value.name)
                .putString("email", value.email)
                .putString("phone", value.phone)
                .putString("apiToken", value.api_token)
                .putString("helpdeskToken", value.helpdesk_token)
                .putInt("helpdeskUserId", value.helpdesk_user_id ?: -1)
                .putString("createdAt", value.created_at)
                .apply()
    }

    /**
     * Also drops fcmToken, so afterwards isNewFCMToken returns true for any non-empty token.
     */
    fun clearProfile() {
        preferences
                .edit()
                .remove("id")
                .remove("name")
                .remove("email")
                .remove("phone")
                .remove("apiToken")
                .remove("helpdeskToken")
                .remove("helpdeskUserId")
                .remove("createdAt")
                .remove("fcmToken")
                .apply()
    }

    fun updateFCMToken(fcmToken: String) {
        preferences.edit().putString("fcmToken", fcmToken).apply()
    }

    fun loadFCMToken(): String {
        return preferences.getString("fcmToken", "")!!
    }

    fun isNewFCMToken(fcmToken: String): Boolean {
        // An absent token reads as "", so any non-empty argument counts as new.
        return !preferences.getString("fcmToken", "").equals(fcmToken)
    }
}

/**
 * Like the companion version, but returns null instead of a default and uses a plain Gson without
 * the DateTime adapter.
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
 * Tries the given pattern, then Config.DATE_TIME_FORMAT2; if both fail, only the second exception
 * is kept, wrapped in a new Exception.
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
