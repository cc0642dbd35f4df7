/*
 * Shows the about screen, with a link to the developer's site, a version label and a body text
 * that depends on the active segment. The file also defines `_gotoUrl`, a Fragment extension that
 * opens a URL in another app only when some installed activity can handle it.
 */
package com.alsavo.tvoepravo.views.profile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.views.BaseFragment

import kotlinx.android.synthetic.main.fragment_about.*

class About : BaseFragment(){

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvDeveloped.setOnClickListener { _gotoUrl("https://studio.example/") }

        // The version label is the localized prefix joined to a fixed literal, so it has to be
        // edited by hand whenever the build changes.
        val version = "${getString(R.string.version)} 2.0.11"
        tvVersion.text = version

        // When neither segment check matches, tvBody keeps whatever text the layout gives it.
        if (dataManager.isSegment3()) tvBody.setText(R.string.hint_about_segment3)
        else if (dataManager.isSegment4()) tvBody.setText(R.string.hint_about_segment4)
    }
}

fun Fragment._gotoUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse(url)
    // Nothing happens if the fragment is detached (null context) or if no activity resolves the
    // intent, so no exception is thrown when no app can open the URL.
    context?.packageManager?.let {
        if (intent.resolveActivity(it) != null) {
            startActivity(intent)
        }
    }
}
