/*
 * Shows the locally stored profile in editable fields, validates edits, sends them to the server,
 * and logs the user out. On save, the form is checked first. Only then is the loading state shown,
 * the button disabled and the update sent on an IO thread. A successful reply is stored locally
 * and the fields are reloaded from that store. Logout sends the stored FCM token to the server,
 * then clears the local session whatever the server answers.
 */
package com.alsavo.tvoepravo.views.profile.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.navigation.fragment.findNavController

import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.utils.hideKeyboard
import com.alsavo.tvoepravo.views.BaseFragment
import com.alsavo.tvoepravo.views.help.phoneNumberIsNotValid
import com.alsavo.tvoepravo.views.help.tilIsNotValid
import com.alsavo.tvoepravo.views.toast
import com.google.firebase.messaging.FirebaseMessaging
import com.pawegio.kandroid.runOnUiThread

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_profile_info.*

class FragmentProfileInfo : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_profile_info, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If validation fails, the handler returns before the loading state or button disabling,
        // so the form stays editable and shows its error.
        btnSaveData.setOnClickListener {
            if (isNotValidForm())
                return@setOnClickListener
            showLoading()
            btnSaveData.isEnabled = false
            sendUpdateProfileData()

        }
        btnLogOut.setOnClickListener {
            btnLogOut.isEnabled = false
            showLoading()
            val token = dataManager.loadFCMToken()
            // Both the success and error callbacks call finalLogout, so a failed server logout
            // still clears the local profile and leaves the screen.
            add(
                dataManager.logout(token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        finalLogout()
                    }, {
                        finalLogout()
                    })
            )
        }
        updateUI()
        selectAllTextOnFocus(etName)
        selectAllTextOnFocus(etPhone)
        selectAllTextOnFocus(etPassword1)
        selectAllTextOnFocus(etPassword2)
    }

    private fun finalLogout() {
        dataManager.clearLocalProfile()
        FirebaseMessaging.getInstance().deleteToken()
        hideLoading()
        findNavController().popBackStack()
    }

    override fun onPause() {
        hideKeyboard(requireContext(), etName)
        super.onPause()
    }


    private fun updateUI() {
        val profile = dataManager.loadLocalProfile()
        // The literal "error" is shown in each field when no local profile is stored.
        tvUserEmail.text = profile?.email ?: "error"
        etName.setText(profile?.name ?: "error")
        etPhone.setText(profile?.phone ?: "error")
    }

    private fun selectAllTextOnFocus(et: EditText) {
        et.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus)
                et.selectAll()
        }
    }

    // Checks name, phone, password and confirmation in that order and returns true at the first
    // failure, so fields after it are not rechecked.
    private fun isNotValidForm(): Boolean {
        if (tilIsNotValid(tilName, etName, 3))
            return true
        if (phoneNumberIsNotValid(tilPhone, etPhone.text.toString()))
            return true
        if (tilIsNotValid(tilPassword1, etPassword1, 8))
            return true
        if (tilIsNotValid(tilPassword2, etPassword2, 8))
            return true
        //if passwords not equals:
        if (etPassword1.text.toString() != etPassword2.text.toString()) {
            // The mismatch error goes on the confirmation field only, and it is cleared there once
            // both passwords match.
            tilPassword2.error = tilPhone.context.getString(R.string.password_not_equals)
            return true
        } else
            tilPassword2.error = null
        return false
    }

    private fun sendUpdateProfileData() {
        val phone = etPhone.text.toString()
        val name = etName.text.toString()
        val password = etPassword1.text.toString()
        add(
            dataManager.updateRemoteProfile(phone, name, password)
                .doOnEvent { response, throwable ->
                    runOnUiThread {
                        btnSaveData.isEnabled = true
                        onError(response?.errorBody(), throwable)
                    }
                }
                .filter { it.isSuccessful }
                .map { it.body()!!.data }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The profile is saved before updateUI, so the fields show the stored server
                    // copy.
                    dataManager.saveProfile(it)
                    updateUI()
                    btnSaveData.isEnabled = true
                    hideLoading()
                    toast(R.string.success)
                }, {
                    onError(it)
                    btnSaveData.isEnabled = true
                    hideLoading()
                })
        )
    }
}
