/*
 * Pairs a helpdesk Ticket with its locally stored read status in one value.
 */
package com.alsavo.tvoepravo.data.models

import com.alsavo.tvoepravo.data.models.helpdesk.Ticket

data class TicketExtended(val ticket: Ticket, val ticketReadStatus: TicketReadStatus)
