/*
 * Holds app-wide settings: server addresses, a paging size, date-time patterns and a storage
 * directory. baseUrl and helpDeskUrl read a JVM system property on every access and fall back to a
 * default, so a property set later changes later reads.
 */
package com.alsavo.tvoepravo

import android.os.Environment
import java.io.File

object Config {

    val baseUrl: String
        get() = System.getProperty("tvoepravo.baseUrl", "https://tvoe-pravo.legalaid.gov.ua/")

    val helpDeskUrl: String
        get() = System.getProperty("tvoepravo.helpDeskUrl", "https://online.legalaid.gov.ua/")

    val devUrl: String
        get() = "https://dev.example/"

    val devHelpDeskUrl: String
        get() = "https://helpdesk-test.example/"

    /**
     * The private setters leave these values readable but not writable from outside.
     */
    var PER_PAGE = 250
        private set

    var DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
        private set
    var DATE_TIME_FORMAT2 = "HH:mm:ss dd.MM.yyyy"
        private set
    var ISO_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ssZ"
        private set

    /**
     * Computed once, when the object is first used, as a folder under the external storage root.
     */
    val PATH_DIRECTORY =
        File(Environment.getExternalStorageDirectory().toString() + File.separator + "tvoe_pravo")
}
