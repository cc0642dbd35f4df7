/*
 * Builds Contexts whose resources use a chosen language code. onAttach and setLocale return a new
 * Context from updateResources, and the Context passed in keeps its own configuration.
 * RetrofitModule reads getLanguage for every request's lang header.
 */
package com.alsavo.tvoepravo.data.local

import android.content.Context
import android.content.res.Configuration
import android.preference.PreferenceManager
import java.util.Locale

private const val SELECTED_LANGUAGE = "LOCALE_HELPER_SELECTED_LANGUAGE"

/**
 * Keeps the chosen language in the app's default preferences; only setLocale stores it.
 */
object LocaleHelper {

    fun onAttach(context: Context): Context = updateResources(context, getLanguage(context))

    fun onAttach(context: Context, defaultLanguage: String): Context =
        updateResources(context, getPersisted(context, defaultLanguage))

    /**
     * With nothing stored, falls back to the device's current default language code, such as "en".
     */
    fun getLanguage(context: Context): String = getPersisted(context, Locale.getDefault().language)

    fun setLocale(context: Context, language: String): Context {
        // apply() writes to disk in the background, but the in-memory value changes at once, so a
        // following getLanguage already returns the new code.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SELECTED_LANGUAGE, language).apply()
        return updateResources(context, language)
    }

    private fun getPersisted(context: Context, defaultLanguage: String): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_LANGUAGE, defaultLanguage) ?: defaultLanguage

    private fun updateResources(context: Context, language: String): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(language))
        return context.createConfigurationContext(configuration)
    }
}
