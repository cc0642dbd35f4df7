/*
 * Collects a name, a contact and a note, then sends them to the backend as feedback for the active
 * segment. onSent validates the fields in order and stops at the first gap, focusing that field.
 * onSaveFeedback checks connectivity, picks the email or phone request and runs it on the io
 * scheduler. It shows a toast and navigates back on success. The subscription is registered with
 * add() so the base fragment can manage it.
 */
package com.alsavo.tvoepravo.views.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.fragment.findNavController

import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.pagination.Message
import com.alsavo.tvoepravo.utils.ConnectivityUtil
import com.alsavo.tvoepravo.views.BaseFragment
import com.alsavo.tvoepravo.views.toast

import com.pawegio.kandroid.runOnUiThread

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_feedback.*

import retrofit2.Response

class Feedback : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feedback, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btnSent.setOnClickListener { onSent() }

    }

    /**
     * The name is validated but is not passed on to onSaveFeedback.
     */
    private fun onSent() {
        val name = etName.text.toString()
        if (name.isEmpty()) {
            etName.requestFocus()
            toast(R.string.toast_fill_name)
            return
        }
        val phone = etPhone.text.toString()
        val email = etEmail.text.toString()
        // Either contact is enough. Only when both email and phone are blank does the form stop
        // and focus email.
        if (email.isEmpty() && phone.isEmpty()) {
            etEmail.requestFocus()
            toast(R.string.toast_fill_email)
            return
        }
        if (email.isEmpty() && phone.isEmpty()) {
            etPhone.requestFocus()
            toast(R.string.toast_fill_phone)
            return
        }
        val note = etNote.text.toString()
        if (note.isEmpty()) {
            etNote.requestFocus()
            toast(R.string.toast_fill_note)
            return
        }

        // The order of checks means at most one toast appears per tap.
        onSaveFeedback(email, phone, note)
    }

    private fun onSaveFeedback(email: String, phone: String, message: String) {
        // When offline, the toast from catchDisconnected is the only feedback and no loading
        // indicator is shown.
        if (catchDisconnected()) return
        // If no segment is active, the whole block is skipped and nothing visible happens.
        dataManager.segmentId?.let { segmentId ->
            val requestFeedback: Single<Response<Message>> = if (email.isNotEmpty())
                dataManager.saveFeedbackByEmail(email, "question", message, segmentId)
            else
                dataManager.saveFeedbackByPhone(phone, "question", message, segmentId)
            // The spinner starts before subscription. In the shown code only the success lambda
            // calls hideLoading.
            showLoading()
            // doOnEvent fires for both success and error, handing onError the response's error
            // body (if any) and the throwable on the UI thread. The filter then turns a non-2xx
            // response into an empty completion, so the success lambda runs only for successful
            // responses.
            val disposable = requestFeedback
                .doOnEvent { response, throwable ->
                    runOnUiThread { onError(response?.errorBody(), throwable) }
                }
                .filter { it.isSuccessful }
                .map { it.body()!! }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    hideLoading()
                    toast(it.message)
                    findNavController().navigateUp()
                }, { onError(it) })
            add(disposable)
        }
    }

    /**
     * Returns true and shows a toast when ConnectivityUtil reports no connection, so callers can
     * simply return.
     */
    fun catchDisconnected(): Boolean {
        if (ConnectivityUtil.isDisconnected(App.context)) {
            toast(R.string.toast_check_connection)
            return true
        }
        return false
    }
}
