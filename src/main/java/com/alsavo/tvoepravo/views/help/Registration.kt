/*
 * Registration screen: the fragment inflates a form, keeps a "+38" prefix in the phone field, and
 * on a button tap checks email, password, name and phone in that order through the top-level
 * helpers, which set or clear errors on their TextInputLayouts. Only when every check passes does
 * it disable the button, show loading and send the registration request on an IO thread, handling
 * the reply on the main thread. A successful reply saves the profile, asks MainActivity to update
 * its FCM token and pops back. Either way, loading is hidden and the button is enabled again.
 */
package com.alsavo.tvoepravo.views.help

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.navigation.fragment.findNavController
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.utils.hideKeyboard
import com.alsavo.tvoepravo.views.BaseFragment
import com.alsavo.tvoepravo.views.MainActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern

class Registration : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_registration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On focus, a blank phone field is prefilled with "+38" and the hint switches to
        // simple_phone. On losing focus the hint goes back to phone_number.
        requireView().findViewById<TextInputEditText>(R.id.etPhone).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            requireView().findViewById<TextInputLayout>(R.id.tilPhone).hint = if (hasFocus) {
                if (requireView().findViewById<TextInputEditText>(R.id.etPhone).text.isNullOrBlank()) requireView().findViewById<TextInputEditText>(R.id.etPhone).setText("+38")
                getString(R.string.simple_phone)
            } else getString(R.string.phone_number)
        }

        requireView().findViewById<TextInputEditText>(R.id.etPhone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Calling setText here runs this watcher again, but the second pass sees the prefix
            // and does nothing, so only one rewrite happens. For example, typing "0" into an empty
            // field becomes "+380".
            override fun afterTextChanged(s: Editable?) {
                // Keep the "+38" country prefix at the start of the number
                if (!s.isNullOrEmpty() && s.startsWith("+38").not()) {
                    if (s.length < 3) {
                        requireView().findViewById<TextInputEditText>(R.id.etPhone).setText("+38$s")
                    } else {
                        // Replacing the whole string with itself plus the prefix just prepends
                        // "+38". Pasting "0501234567" gives "+380501234567", which is the 13
                        // characters phoneNumberIsNotValid wants.
                        requireView().findViewById<TextInputEditText>(R.id.etPhone).setText(s.toString().replace(s.toString(), "+38$s"))
                    }
                    // setText moves the cursor to the start, so it is put back at the end for
                    // further typing.
                    requireView().findViewById<TextInputEditText>(R.id.etPhone).setSelection(requireView().findViewById<TextInputEditText>(R.id.etPhone).text!!.length)
                }
            }

        })


        requireView().findViewById<Button>(R.id.btnRegistration).setOnClickListener {
            // Checks stop at the first failure, so one tap reports at most one field. Fields
            // checked earlier that now pass have their errors cleared by the helpers.
            if (tilIsNotValid(requireView().findViewById(R.id.tilEmail), requireView().findViewById(R.id.etEmail), 5)) {
                requireView().findViewById<Button>(R.id.btnRegistration).isEnabled = true
                return@setOnClickListener
            }
            if (!isValidEmail(requireView().findViewById<TextInputEditText>(R.id.etEmail).text?.toString().orEmpty())) {
                requireView().findViewById<TextInputLayout>(R.id.tilEmail).error = getString(R.string.failure_format)
                requireView().findViewById<Button>(R.id.btnRegistration).isEnabled = true
                return@setOnClickListener
            }
            if (tilIsNotValid(requireView().findViewById(R.id.tilPwd), requireView().findViewById(R.id.etPwd), 8)) {
                requireView().findViewById<Button>(R.id.btnRegistration).isEnabled = true
                return@setOnClickListener
            }
            if (tilIsNotValid(requireView().findViewById(R.id.tilName), requireView().findViewById(R.id.etName), 3)) {
                requireView().findViewById<Button>(R.id.btnRegistration).isEnabled = true
                return@setOnClickListener
            }
            if (phoneNumberIsNotValid(requireView().findViewById(R.id.tilPhone), requireView().findViewById<TextInputEditText>(R.id.etPhone).text.toString())) {
                requireView().findViewById<Button>(R.id.btnRegistration).isEnabled = true
                return@setOnClickListener
            }

            val email = requireView().findViewById<TextInputEditText>(R.id.etEmail).text.toString()
            val pwd = requireView().findViewById<TextInputEditText>(R.id.etPwd).text.toString()
            val name = requireView().findViewById<TextInputEditText>(R.id.etName).text.toString()
            val phone = requireView().findViewById<TextInputEditText>(R.id.etPhone).text.toString()

            // Kept disabled while the request runs, so further taps cannot send a second
            // registration.
            requireView().findViewById<Button>(R.id.btnRegistration).isEnabled = false
            showLoading()

            add(dataManager.registration(email, phone, name, pwd)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.errorBody() != null) {
                        // An error body is treated as a failure even though the call itself
                        // completed.
                        onError(response.errorBody(), null)
                    } else {
                        val profile = response.body()!!.data
                        dataManager.saveProfile(profile)
                        (requireActivity() as MainActivity).fcmTokenUpdate()
                        findNavController().popBackStack()
                    }
                    hideLoading()
                    requireView().findViewById<Button>(R.id.btnRegistration).isEnabled = true
                }, {
                    // Thrown errors, such as network failures, arrive here instead of as a
                    // response.
                    onError(it)
                    hideLoading()
                    requireView().findViewById<Button>(R.id.btnRegistration).isEnabled = true
                })
            )
        }
    }

    override fun onPause() {
        // Hides the keyboard through the phone field before the fragment pauses.
        hideKeyboard(requireContext(), requireView().findViewById<TextInputEditText>(R.id.etPhone))
        super.onPause()
    }

}

fun isValidEmail(email: String): Boolean {
    return Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{1,5}$", Pattern.CASE_INSENSITIVE).matcher(email).matches()
}

/**
 * Returns true when the field fails, showing cant_be_empty or min_symbols. A passing field has its
 * error cleared. With minLength 8, "pass123" (7 characters) gets the min_symbols error.
 */
fun tilIsNotValid(til: TextInputLayout, editText: TextInputEditText, minLength: Int): Boolean {
    return when {
        editText.text.isNullOrEmpty() -> {
            til.error = til.context.getString(R.string.cant_be_empty)
            true
        }
        editText.text!!.length < minLength -> {
            til.error = til.context.getString(R.string.min_symbols, minLength)
            true
        }
        else -> {
            til.error = null
            false
        }
    }
}

/**
 * Exactly 13 characters are required, and length is checked before the prefix. So "0501234567" (10
 * characters) gets the count error, not the prefix error. Characters after "+38" are not checked
 * further.
 */
fun phoneNumberIsNotValid(tilPhone: TextInputLayout, phoneNumber: String?): Boolean {
    return when {
        phoneNumber.isNullOrEmpty() || phoneNumber.length < 13 || phoneNumber.length > 13 -> {
            tilPhone.error = tilPhone.context.getString(R.string.phone_symbols_count)
            true
        }
        phoneNumber.startsWith("+38").not() -> {
            tilPhone.error = tilPhone.context.getString(R.string.phone_valid_start)
            true
        }
        else -> {
            tilPhone.error = null
            false
        }
    }
}
