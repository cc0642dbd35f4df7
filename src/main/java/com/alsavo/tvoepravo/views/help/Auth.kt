/*
 * Runs the login screen: the login button checks the email format and then checks that email and
 * password are non-empty and at least 3 characters long, before it calls dataManager.auth. The
 * reset-password link applies only the emptiness and length check to the email before it calls
 * dataManager.resetPassword. Both requests run on the io scheduler and deliver results on the main
 * thread, where views are updated. Each trigger is disabled while its request is pending and
 * re-enabled in both the success and error callbacks. The registration button only navigates.
 */
package com.alsavo.tvoepravo.views.help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.findNavController
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.utils.hideKeyboard
import com.alsavo.tvoepravo.views.BaseFragment
import com.alsavo.tvoepravo.views.MainActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class Auth : BaseFragment() {


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_auth, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The reset link skips the isValidEmail format check, so any email of 3 or more characters
        // is sent. Disabling the link blocks repeat requests until resetPassword's callbacks
        // re-enable it.
        requireView().findViewById<TextView>(R.id.tvForgetPwd).setOnClickListener {
            if (tilIsNotValid(
                    requireView().findViewById(R.id.tilEmail),
                    requireView().findViewById(R.id.etEmail)
                )
            )
                return@setOnClickListener
            requireView().findViewById<TextView>(R.id.tvForgetPwd).isEnabled = false
            resetPassword(requireView().findViewById<TextInputEditText>(R.id.etEmail).text.toString())
        }

        requireView().findViewById<Button>(R.id.btnLogin).setOnClickListener {

            // The button is disabled first, so each early return below must re-enable it, or it
            // stays disabled.
            requireView().findViewById<Button>(R.id.btnLogin).isEnabled = false

            // The format check runs first: a failed format sets failure_format and returns before
            // tilIsNotValid can overwrite that error.
            if (!isValidEmail(requireView().findViewById<TextInputEditText>(R.id.etEmail).text?.toString() ?: "")) {
                requireView().findViewById<TextInputLayout>(R.id.tilEmail).error =
                    getString(R.string.failure_format)
                requireView().findViewById<Button>(R.id.btnLogin).isEnabled = true
                return@setOnClickListener
            }

            if (tilIsNotValid(
                    requireView().findViewById(R.id.tilEmail),
                    requireView().findViewById(R.id.etEmail)
                )
            ) {
                requireView().findViewById<Button>(R.id.btnLogin).isEnabled = true
                return@setOnClickListener
            }

            if (tilIsNotValid(
                    requireView().findViewById(R.id.tilPwd),
                    requireView().findViewById(R.id.etPwd)
                )
            ) {
                requireView().findViewById<Button>(R.id.btnLogin).isEnabled = true
                return@setOnClickListener
            }
            // Loading is shown only after all three checks pass, and authorization's callbacks
            // hide it again.
            showLoading()
            authorization()
        }

        requireView().findViewById<Button>(R.id.btnRegistration).setOnClickListener {
            findNavController().navigate(R.id.action_auth_to_registration)
        }

    }

    override fun onPause() {
        hideKeyboard(requireContext(), requireView().findViewById(R.id.etPwd))
        super.onPause()
    }


    /**
     * Both fields are read again at call time. Results arrive on the main thread, so the callbacks
     * can touch views and navigation.
     */
    private fun authorization() {
        val disposable = dataManager.auth(
            requireView().findViewById<TextInputEditText>(R.id.etEmail).text.toString(),
            requireView().findViewById<TextInputEditText>(R.id.etPwd).text.toString()
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {

                    // A response carrying an error body goes to onError with no throwable.
                    // Otherwise the profile in body().data is used.
                    if (it.errorBody() != null) {
                        onError(it.errorBody(), null)
                    } else {
                        val data = it.body()!!.data
                        // The profile is stored before the token updates and before the screen is
                        // popped.
                        dataManager.saveProfile(data)
                        dataManager.updateAuthServerToken()
                        // Help desk and push tokens are refreshed only for profiles that have a help desk token
                        if(data.helpdesk_token != null) {
                            dataManager.updateHelpDeskToken()
                            val mainActivity = requireActivity() as MainActivity
                            mainActivity.fcmTokenUpdate()
                        }
                        // After a successful login the previous destination is shown again.
                        findNavController().popBackStack()
                    }
                    // This runs for both the error-body and the success paths, so loading and the
                    // button are always restored.
                    hideLoading()
                    requireView().findViewById<Button>(R.id.btnLogin).isEnabled = true
                },
                {
                    onError(it)
                    hideLoading()
                    requireView().findViewById<Button>(R.id.btnLogin).isEnabled = true
                }
            )
        add(disposable)
    }

    private fun resetPassword(email: String) {
        val disposable = dataManager.resetPassword(email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(

                {

                    if (it.errorBody() != null) {
                        onError(it.errorBody(), null)
                    } else {
                        // With no error body, a response that is not successful shows a toast
                        // instead of the dialog.
                        if (it.isSuccessful) {
                            AlertDialog.Builder(requireContext())
                                .setTitle(getString(R.string.reset_pwd_title))
                                .setMessage(getString(R.string.new_password_send))
                                .setCancelable(true)
                                .setPositiveButton(getString(R.string.ok), null)
                                .create()
                                .show()
                        }else{
                            Toast.makeText(requireContext(), "something wrong", Toast.LENGTH_LONG).show()
                        }
                    }

                    // The link is re-enabled in every outcome so another reset can be requested.
                    requireView().findViewById<TextView>(R.id.tvForgetPwd).isEnabled = true
                    hideLoading()
                },
                {
                    onError(it)
                    requireView().findViewById<TextView>(R.id.tvForgetPwd).isEnabled = true
                    hideLoading()
                }
            )
        add(disposable)
    }


    /**
     * Returns true and sets an error on the layout when the field is invalid, and clears the error
     * when it is valid. For example, "ab" has length 2, which is below 3, so it gets min_symbols
     * with 3 and returns true. "abc" clears the error and returns false.
     */
    private fun tilIsNotValid(til: TextInputLayout, editText: TextInputEditText): Boolean {
        return when {
            editText.text.isNullOrEmpty() -> {
                til.error = getString(R.string.cant_be_empty)
                true
            }
            // This branch is reached only with non-empty text, so the !! finds a value.
            editText.text!!.length < 3 -> {
                til.error = getString(R.string.min_symbols, 3)
                true
            }
            else -> {
                til.error = null
                false
            }
        }
    }

}
