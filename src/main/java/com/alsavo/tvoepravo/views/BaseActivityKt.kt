@file:JvmName("BaseActivityKt")

package com.alsavo.tvoepravo.views

import android.util.DisplayMetrics

import androidx.appcompat.app.AppCompatActivity

// Forces a font scale of 1 regardless of the system text size setting
private fun AppCompatActivity.fixTextSize() {
    // Changes the live resources configuration object in place.
    val configuration = resources.configuration
    configuration.fontScale = 1f
    val metrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(metrics)
    // Makes scaledDensity equal density, so sp renders like dp: density 2.0 gives scaledDensity
    // 2.0.
    metrics.scaledDensity = configuration.fontScale * metrics.density
    // densityDpi is taken from the horizontal physical dpi.
    configuration.densityDpi = resources.displayMetrics.xdpi.toInt()
    baseContext.resources.updateConfiguration(configuration, metrics)
}
