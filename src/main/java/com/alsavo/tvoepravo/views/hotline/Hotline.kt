package com.alsavo.tvoepravo.views.hotline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

        // Contacts are read once, for whichever segment the data manager holds when this view is
        // created.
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

        // Only the type "phone" opens the dialer. Every other type, including unknown ones, is
        // handled as an email address.
        when (contact.type) {
            "phone" -> gotoDial(data)
            else -> gotoNewEmail(data)
        }
    }
}
