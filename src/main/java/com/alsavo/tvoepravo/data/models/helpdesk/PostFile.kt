/*
 * Describes an attached file by name, URL and data type, and is usable as a TicketPostsAdapter
 * item.
 */
package com.alsavo.tvoepravo.data.models.helpdesk

import com.alsavo.tvoepravo.views.help.TicketPostsAdapter

import java.io.Serializable

data class PostFile (
    val name: String,
    val url: String,
    val data_type: String
): TicketPostsAdapter.Item, Serializable
