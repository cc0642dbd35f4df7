/*
 * Holds one help desk ticket: its ids, created and updated times, title, status, department, owner
 * and user details, and an integer deleted marker.
 */
package com.alsavo.tvoepravo.data.models.helpdesk

import java.io.Serializable

import org.joda.time.DateTime

data class Ticket(
    val id: Int,
    val unique_id: String,
    val date_created: DateTime,
    val date_updated: DateTime,
    val title: String,
    val status_id: String,
    val department_id: Int,
    val department_name: String,
    val owner_id: Int,
    val owner_name: String,
    val user_id: Int,
    val user_name: String,
    val user_email: String,
    val deleted: Int
): Serializable
