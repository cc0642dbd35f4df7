/*
 * Callback through which ContactAdapter reports a tapped contact to its host.
 */
package com.alsavo.tvoepravo.views.hotline

import com.alsavo.tvoepravo.data.models.Contact

interface OnContactListener {
    fun onContact(contact: Contact)
}
