/*
 * Reports whether the device has network access from the active network's state, with
 * isDisconnected as the plain negation.
 */
package com.alsavo.tvoepravo.utils

import android.content.Context
import android.net.ConnectivityManager

object ConnectivityUtil {

    fun isConnectedOrConnecting(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing ConnectivityManager or no active network both count as not connected.
        return cm?.activeNetworkInfo?.isConnectedOrConnecting ?: false
    }

    fun isDisconnected(context: Context): Boolean {
        return !isConnectedOrConnecting(context)
    }

}
