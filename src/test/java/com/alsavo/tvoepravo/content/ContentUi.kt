/*
 * Small accessors shared by the content tests for the app, toasts, server requests and
 * MainActivity navigation.
 */
package com.alsavo.tvoepravo.content

import android.view.View
import com.alsavo.tvoepravo.AppTest
import com.alsavo.tvoepravo.host
import com.alsavo.tvoepravo.screen
import com.alsavo.tvoepravo.views.MainActivity
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

val app get() = RuntimeEnvironment.getApplication()

fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Requests the stand-in server got since the last call. */
fun taken(): List<RecordedRequest> =
    generateSequence { AppTest.server.server.takeRequest(0, TimeUnit.MILLISECONDS) }.toList()

/**
 * Takes the first request to /api/<kind> and returns its updated_at_from value. The result is null
 * when that parameter is absent. first throws if no such request was made.
 */
fun List<RecordedRequest>.from(kind: String) =
    first { it.requestUrl.encodedPath() == "/api/$kind" }.requestUrl.queryParameter("updated_at_from")

val MainActivity.nav get() = host.navController
val MainActivity.view: View get() = screen.requireView()
