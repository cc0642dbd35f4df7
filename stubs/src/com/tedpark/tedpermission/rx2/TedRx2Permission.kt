// Stand-in for com.tedpark.tedpermission.rx2.TedRx2Permission (TedPermission 2.x, RxJava 2): checks permissions, explains a denial.
package com.tedpark.tedpermission.rx2

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Single
import io.reactivex.SingleEmitter

/**
 * Carries only the granted flag, unlike TedPermission's result, which also lists the denied
 * permissions.
 */
class TedPermissionResult(val isGranted: Boolean)

object TedRx2Permission {

    @JvmStatic
    fun with(context: Context) = Builder(context)

    class Builder(private val context: Context) {
        private var permissions = emptyArray<String>()
        private var deniedMessage = 0
        private var closeText = android.R.string.cancel
        private var settingsText = android.R.string.ok

        fun setPermissions(vararg permissions: String) = apply { this.permissions = arrayOf(*permissions) }
        fun setDeniedMessage(@StringRes res: Int) = apply { deniedMessage = res }
        fun setDeniedCloseButtonText(@StringRes res: Int) = apply { closeText = res }
        fun setGotoSettingButtonText(@StringRes res: Int) = apply { settingsText = res }

        /**
         * Granted when every permission is. Otherwise an activity asks the user for them; when they
         * stay denied, the denied message is shown with a button to the app's settings screen, and
         * the denied result comes once the dialog closes.
         */
        fun request(): Single<TedPermissionResult> = Single.create { emitter ->
            val granted = permissions.all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
            when {
                granted -> emitter.onSuccess(TedPermissionResult(true))
                // The system permission prompt appears here only for a FragmentActivity context,
                // and any other context goes straight to the denied dialog, whereas TedPermission
                // asks from its own activity whatever the context.
                context is FragmentActivity -> context.supportFragmentManager.beginTransaction()
                    .add(RequestFragment().also { it.permissions = permissions; it.onResult = { ok -> if (ok) emitter.onSuccess(TedPermissionResult(true)) else explain(emitter) } }, null)
                    .commitNow()
                else -> explain(emitter)
            }
        }

        private fun explain(emitter: SingleEmitter<TedPermissionResult>) {
            AlertDialog.Builder(context)
                .setMessage(deniedMessage)
                .setNegativeButton(closeText, null)
                .setPositiveButton(settingsText) { _, _ ->
                    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName)))
                }
                .setOnDismissListener { emitter.onSuccess(TedPermissionResult(false)) }
                .show()
        }
    }

    /** Asks the user for the permissions and hands on whether all were granted. */
    class RequestFragment : Fragment() {
        var permissions = emptyArray<String>()
        var onResult: (Boolean) -> Unit = {}

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            requestPermissions(permissions, 1)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            parentFragmentManager.beginTransaction().remove(this).commit()
            onResult(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        }
    }
}
