/*
 * Shows the contacts of the current segment in a list and turns a tapped contact into a dial or
 * email action, with a search button that opens the search screen. The file also holds helper
 * extensions for parsing HTML from a string or string resource and for choosing the icon that
 * ContactAdapter shows for a contact type.
 */
package com.alsavo.tvoepravo.views.hotline

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.navigation.fragment.findNavController
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Contact
import com.alsavo.tvoepravo.views.BaseFragment
import kotlinx.android.synthetic.main.fragment_hotline.*

class Hotline : BaseFragment(), OnContactListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_hotline, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list is read from dataManager once, for its current segmentId, and nothing here
        // replaces it while this view exists.
        val adapter =
            ContactAdapter(dataManager.getContactsBySegmentId(dataManager.segmentId), this)
        rvItems.apply {
            setHasFixedSize(true)
            this.adapter = adapter
        }

        ivFind.setOnClickListener {
            findNavController().navigate(R.id.search)
        }
    }

    override fun onContact(contact: Contact) {
        val data = contact.data

        // Only the exact type "phone" dials, and every other value goes to email.
        when (contact.type) {
            "phone" -> gotoDial(data)
            else -> gotoNewEmail(data)
        }
    }
}

fun Context._getHtml(@StringRes id: Int): Spanned = _getHtml(getString(id))

/**
 * API 24 and above use compact mode, which separates block elements with single line breaks, while
 * older versions use the legacy one-argument call.
 */
fun Context._getHtml(string: String): Spanned =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        Html.fromHtml(string, Html.FROM_HTML_MODE_COMPACT)
    else
        Html.fromHtml(string)

@DrawableRes
internal fun Contact._getIcon() = when (type) {
    "email" -> R.drawable.ic_email
    "phone" -> R.drawable.ic_phone
    else -> R.drawable.ic_email
}
