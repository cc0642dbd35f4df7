// Stand-in for kandroid's runOnUiThread (com.pawegio.kandroid): posts the block to the main thread.
package com.pawegio.kandroid

import android.os.Handler
import android.os.Looper

fun runOnUiThread(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post { action() }
}
