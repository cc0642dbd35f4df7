/*
 * User profile with API token plus optional helpdesk token and id; created_at stays a string.
 */
package com.alsavo.tvoepravo.data.models

import java.io.Serializable

data class Profile(

    val id: String,
    val name: String,
    val email: String,
    val phone: String,
    val api_token: String,
    val helpdesk_token: String?,
    val helpdesk_user_id: Int?,
    val created_at: String

) : Serializable
