package com.alsavo.tvoepravo.data

import android.widget.Toast
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.data.models.Describer
import com.alsavo.tvoepravo.data.models.pagination.Message
import com.google.gson.Gson
import timber.log.Timber

/**
 * Each tryCatch* shows the message it finds as a toast and returns true, or returns false.
 */
object Messenger {

    fun tryCatchMessage(body: String?): Boolean = show(parse(body, Message::class.java)?.message)

    /**
     * Shows the field errors one per line, or the message when there are none.
     */
    fun tryCatchDescriber(body: String?): Boolean {
        val describer = parse(body, Describer::class.java) ?: return false
        val errors = describer.errors?.values?.flatten()?.joinToString("\n")
        return show(if (errors.isNullOrBlank()) describer.message else errors)
    }

    fun tryCatchThrowableMessage(throwable: Throwable?): Boolean = show(throwable?.message)

    fun onError(throwable: Throwable) = Timber.e(throwable)

    private fun <T> parse(body: String?, type: Class<T>): T? =
        try {
            Gson().fromJson(body, type)
        } catch (e: Exception) {
            null
        }

    private fun show(text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        Toast.makeText(App.context, text, Toast.LENGTH_LONG).show()
        return true
    }
}
