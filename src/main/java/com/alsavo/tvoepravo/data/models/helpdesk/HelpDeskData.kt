/*
 * Pairs a payload of any type with its pagination details, serializable together.
 */
package com.alsavo.tvoepravo.data.models.helpdesk

import java.io.Serializable

class HelpDeskData<T>(
    val data: T,
    val pagination: HelpDeskPagination
): Serializable
