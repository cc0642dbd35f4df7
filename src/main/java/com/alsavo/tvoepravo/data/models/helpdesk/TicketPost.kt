/*
 * One ticket post with author id, text, timestamps and files; like PostFile, it is a
 * TicketPostsAdapter item.
 */
package com.alsavo.tvoepravo.data.models.helpdesk

import com.alsavo.tvoepravo.views.help.TicketPostsAdapter

import java.io.Serializable

import org.joda.time.DateTime

data class TicketPost(
    val ticket_id: Int,
    val id: Int,
    val user_id: Int,
    val text: String,
    val date_created: DateTime,
    val date_updated: DateTime,
    val files: List<PostFile>
): TicketPostsAdapter.Item, Serializable
