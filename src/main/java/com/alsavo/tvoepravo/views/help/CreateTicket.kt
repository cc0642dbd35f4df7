/*
 * Builds a help desk ticket from a title and text field, and submits it with
 * dataManager.createTicket. Clicking send disables the button and validates both fields for
 * emptiness. It then asks dataManager for the request; when none is returned, it shows a toast and
 * stops without loading. Otherwise the request runs on the io scheduler, and on success the screen
 * navigates to ticket details with the returned ticket. Every outcome re-enables the send button
 * and hides loading.
 */
package com.alsavo.tvoepravo.views.help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.utils.hideKeyboard
import com.alsavo.tvoepravo.views.BaseFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CreateTicket : BaseFragment() {


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_create_ticket, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The send button is disabled before validation; each failing check re-enables it before
        // returning.
        requireView().findViewById<Button>(R.id.btnSendTicket).setOnClickListener {

            requireView().findViewById<Button>(R.id.btnSendTicket).isEnabled = false

            // The title is checked before the text, and a failed title returns early, so the text
            // field's error is not updated in that case.
            if (tilIsNotValid(
                    requireView().findViewById(R.id.tilTicketTitle),
                    requireView().findViewById(R.id.etTicketTitle)
                )
            ){
                requireView().findViewById<Button>(R.id.btnSendTicket).isEnabled = true
                return@setOnClickListener
            }
            if (tilIsNotValid(
                    requireView().findViewById(R.id.tilTicketText),
                    requireView().findViewById(R.id.etTicketText)
                )
            ) {
                requireView().findViewById<Button>(R.id.btnSendTicket).isEnabled = true
                return@setOnClickListener
            }

            createTicket(
                requireView().findViewById<TextInputEditText>(R.id.etTicketTitle).text.toString(),
                requireView().findViewById<TextInputEditText>(R.id.etTicketText).text.toString()
            )
        }
    }

    override fun onPause() {
        hideKeyboard(requireContext(), requireView().findViewById(R.id.etTicketText))
        super.onPause()
    }


    /**
     * Returns false when no request could be built, and true once the subscription has started.
     * The click handler ignores this value.
     */
    private fun createTicket(subject: String, text: String): Boolean {

        // A null request means there is no help desk token yet
        val apiCall = dataManager.createTicket(subject, text)?:run {
            // Loading was never shown on this path, so only the button needs restoring.
            Toast.makeText(requireContext(), "error: token empty", Toast.LENGTH_SHORT).show()
            requireView().findViewById<Button>(R.id.btnSendTicket).isEnabled = true
            return false
        }

        // Loading starts only once a request exists.
        showLoading()

        val disposable = apiCall
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    if (it.errorBody() != null) {
                        onError(it.errorBody(), null)
                    } else {
                        val ticket = it.body()!!.data
                        // The ticket is passed to the details screen under the key "DATA".
                        findNavController().navigate(R.id.action_createTicket_to_ticketDetails, bundleOf("DATA" to ticket))
                    }
                    // This runs after navigation too, so the button and loading state are restored
                    // on every result.
                    hideLoading()
                    requireView().findViewById<Button>(R.id.btnSendTicket).isEnabled = true
                },
                {
                    onError(it)
                    hideLoading()
                    requireView().findViewById<Button>(R.id.btnSendTicket).isEnabled = true
                }
            )
        add(disposable)
        return true
    }



    /**
     * Unlike the login screen's check, this one tests only for emptiness, so a single character
     * passes.
     */
    private fun tilIsNotValid(til: TextInputLayout, editText: TextInputEditText): Boolean {
        return when {
            editText.text.isNullOrEmpty() -> {
                    til.error = getString(R.string.cant_be_empty)
                    true
                }
            else -> {
                til.error = null
                false
            }
        }
    }

}
