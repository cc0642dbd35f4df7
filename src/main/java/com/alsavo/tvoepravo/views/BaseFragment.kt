/*
 * Base screen class: hooks an optional back button to navigate up or close the activity, and opens
 * the dialer or an email client only when some app can handle the intent, otherwise calling toast.
 * Rx subscriptions passed to add are held together and cleared on stop and destroy. One progress
 * HUD is shown by showLoading and removed by hideLoading, which both error handlers call before
 * handing the error to Messenger.
 */
package com.alsavo.tvoepravo.views

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.DataManager
import com.alsavo.tvoepravo.data.Messenger
import com.kaopiz.kprogresshud.KProgressHUD
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import okhttp3.ResponseBody

open class BaseFragment : Fragment() {

    /**
     * Non-null while a HUD is on screen; showLoading checks it so a second HUD is never stacked.
     */
    private var hud: KProgressHUD? = null

    val dataManager: DataManager = App.dataManager

    /**
     * Cleared, not disposed, in onStop, so it stays usable and later add calls still register.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Layouts without ivBack give null here and no listener is set.
        val backButton = view.findViewById<ImageView>(R.id.ivBack)
        backButton?.setOnClickListener {
            // navigateUp returns false when the back stack has nothing to pop, so the host
            // activity is finished instead.
            if (!findNavController().navigateUp()) activity?.finish()
        }
    }

    /**
     * активити формирователь звонка
     */
    fun gotoDial(phone: String) {
        this.context?.packageManager?.let {
            val intentDialUri = Uri.fromParts("tel", phone, null)
            val intentDial = Intent(Intent.ACTION_DIAL, intentDialUri)
            // A null result means no app handles tel:, and startActivity would throw, so the toast
            // is shown.
            if (intentDial.resolveActivity(it) != null) {
                startActivity(intentDial)
            } else {
                toast(getString(R.string.toast_call_dial_not_found))
            }
        }
    }

    /**
     * активити формирователь письма
     */
    fun gotoNewEmail(email: String) {
        this.context?.packageManager?.let {
            val intentNewEmailUri = Uri.fromParts("mailto", email, null)
            val intentNewEmail = Intent(Intent.ACTION_SENDTO, intentNewEmailUri)

            if (intentNewEmail.resolveActivity(it) != null) {
                startActivity(
                    Intent.createChooser(
                        intentNewEmail,
                        getString(R.string.t_share)
                    )
                )
            } else {
                toast(getString(R.string.toast_email_client_not_found))
            }
        }
    }

    fun clearDisposables() {
        compositeDisposable.clear()
    }

    fun add(disposable: Disposable): Boolean = compositeDisposable.add(disposable)

    override fun onStop() {
        // Cancels pending work when the screen leaves view, so callbacks don't reach a stopped
        // fragment.
        clearDisposables()
        super.onStop()
    }

    override fun onDestroy() {
        clearDisposables()
        super.onDestroy()
    }

    /**
     * общий обработчик ошибок
     */
    open fun onError(throwable: Throwable) {
        hideLoading()
        Messenger.onError(throwable)
        Messenger.tryCatchThrowableMessage(throwable)
    }

    /**
     * общий обработчик ошибок
     */
    open fun onError(responseBody: ResponseBody?, throwable: Throwable?) {
        hideLoading()
        responseBody?.let {
            throwable?.let { throwable -> onError(throwable) }

            // The body can be read only once; its text then goes through the Messenger fallbacks
            // in order: message, describer, throwable message.
            val mess = it.string()
            if (!Messenger.tryCatchMessage(mess)) {
                if (!Messenger.tryCatchDescriber(mess)) {
                    Messenger.tryCatchThrowableMessage(throwable)
                }
            }
        }
    }

    fun showLoading() {
        context?.let {
            // This return leaves showLoading itself, not just the let block.
            if (hud != null) return

            hud = KProgressHUD.create(it)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setLabel(getString(R.string.message_load))
            hud?.show()
        }
    }

    fun hideLoading() {
        hud?.dismiss()
        // Reset so the next showLoading builds a fresh HUD.
        hud = null
    }
}
