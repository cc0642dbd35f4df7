/*
 * Declares Retrofit calls to a help-desk REST API under the api/v2 prefix: listing tickets,
 * reading and adding posts to a ticket, opening a ticket and deleting a post. Every call returns
 * an RxJava Single of a Retrofit Response, so HTTP error statuses arrive as values the caller must
 * check rather than as errors.
 */
package com.alsavo.tvoepravo.data.remote

import com.alsavo.tvoepravo.data.models.helpdesk.HelpDeskData
import com.alsavo.tvoepravo.data.models.helpdesk.Ticket
import com.alsavo.tvoepravo.data.models.helpdesk.TicketPost

import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

private const val API = "api/v2"

interface HelpDeskApi {

    /**
     * Tickets come back keyed by string in a map, not as a list; the order_by query is fixed in
     * the path.
     */
    @GET("$API/tickets/?order_by=date_created")
    fun loadTickets(): Single<Response<HelpDeskData<Map<String, Ticket>>>>

    @GET("$API/tickets/{ticketNum}/posts/?order_by=date_created")
    fun loadTicketPosts(@Path("ticketNum") ticketNum: Int): Single<Response<HelpDeskData<List<TicketPost>>>>

    /**
     * FormUrlEncoded is required by Retrofit for Field parameters; text is sent as a form field.
     */
    @FormUrlEncoded
    @POST("$API/tickets/{ticketNum}/posts/")
    fun postToTicket(@Path("ticketNum") ticketNum: Int, @Field("text") text: String): Single<Response<HelpDeskData<TicketPost>>>

    @FormUrlEncoded
    @POST("$API/tickets/")
    fun createTicket(@Field("title") title: String, @Field("description") description: String): Single<Response<HelpDeskData<Ticket>>>

    /**
     * Deletes the post numbered ticketId under ticket ticketNum and returns the raw body, since no
     * model is parsed.
     */
    @DELETE("$API/tickets/{ticketNum}/posts/{ticketId}")
    fun removeTicket(@Path("ticketNum") ticketNum: Int, @Path("ticketId") ticketId: Int): Single<Response<ResponseBody>>
}
