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

        // Labels come from resources, so they appear in the current UI language.
        val ukr = getString(R.string.ukrainian)
        val rus = getString(R.string.russian)
        val eng = getString(R.string.english)

        // List order fixes the positions: 0 Ukrainian, 1 Russian, 2 English. The selected index is
        // derived from the stored language.
        val adapter = LanguageAdapter(listOf(ukr, rus, eng)).apply {
            setSelected(_getPosition(LocaleHelper.getLanguage(view.context)))
        }

        rvItems.setHasFixedSize(true)
        rvItems.adapter = adapter
    }
}
