/*
 * Holds item total, page size, current page and page count as four serializable integers.
 */
package com.alsavo.tvoepravo.data.models.helpdesk

import java.io.Serializable

data class HelpDeskPagination(
    val total: Int,
    val per_page: Int,
    val current_page: Int,
    val total_pages: Int
): Serializable
