/*
 * Shows the three interface languages, with the current locale preselected. The file also has
 * helpers that map a language code to a list position and back, plus view visibility shortcuts.
 */
package com.alsavo.tvoepravo.views.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.local.LocaleHelper
import com.alsavo.tvoepravo.views.BaseFragment

import kotlinx.android.synthetic.main.fragment_language.*

class Language : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_language, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ukr = getString(R.string.ukrainian)
        val rus = getString(R.string.russian)
        val eng = getString(R.string.english)

        // The list order here (Ukrainian, Russian, English) must match the indexes used by
        // _getPosition and _getLanguage.
        val adapter = LanguageAdapter(listOf(ukr, rus, eng)).apply {
            // For example, a stored "en" gives position 2, which highlights English.
            selected = LocaleHelper.getLanguage(view.context)._getPosition()
        }

        rvItems.setHasFixedSize(true)
        rvItems.adapter = adapter
    }
}

/**
 * Any code other than "ru" or "en", including null, maps to 0, the Ukrainian entry.
 */
fun String?._getPosition(): Int {
    return when (this) {
        "ru" -> 1
        "en" -> 2
        else -> 0
    }
}

/**
 * This is the inverse of _getPosition. Any index other than 1 or 2 gives "uk", so 2 round-trips to
 * "en" and 5 falls back to "uk".
 */
fun Int._getLanguage() = when (this) {
    1 -> "ru"
    2 -> "en"
    else -> "uk"
}

fun <E : View> E._setVisible(visible: Boolean) {
    visibility = when (visible) {
        true -> View.VISIBLE
        // GONE removes the view from layout, unlike INVISIBLE in _setInvisible, which keeps its
        // space.
        false -> View.GONE
    }
}

fun <E : View> E._setInvisible() {
    visibility = View.INVISIBLE
}
