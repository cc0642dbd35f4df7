/*
 * Declares the Retrofit calls for the main content server under the api prefix, each returning an
 * RxJava Single of a Retrofit Response. List endpoints for categories, articles, pages, contacts
 * and files come in pairs: a first call with optional updated_at_from and a per_page size, then a
 * FromNextPage call that takes a full URL, such as a Links.next value, to fetch the following
 * page. Single items come wrapped in Data, and the auth calls cover login, logout, registration,
 * password reset, profile and FCM token updates.
 */
package com.alsavo.tvoepravo.data.remote

import com.alsavo.tvoepravo.Config
import com.alsavo.tvoepravo.data.models.Article
import com.alsavo.tvoepravo.data.models.Category
import com.alsavo.tvoepravo.data.models.Contact
import com.alsavo.tvoepravo.data.models.Page
import com.alsavo.tvoepravo.data.models.Profile
import com.alsavo.tvoepravo.data.models.Segment
import com.alsavo.tvoepravo.data.models.Store
import com.alsavo.tvoepravo.data.models.pagination.Data
import com.alsavo.tvoepravo.data.models.pagination.Message
import com.alsavo.tvoepravo.data.models.pagination.Pagination

import io.reactivex.Single

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Relative prefix resolved against the Retrofit base URL; HelpDeskApi uses its own api/v2 prefix.
 */
private const val API = "api"

interface ServerApi {

    /**
     * Retrofit omits a query parameter whose value is null, so calling with defaults sends only
     * per_page=Config.PER_PAGE; a non-null updatedAtFrom is added as updated_at_from.
     */
    @GET("$API/categories")
    fun fetchCategories(
            @Query("updated_at_from") updatedAtFrom: String? = null,
            @Query("per_page") perPage: Int = Config.PER_PAGE
    ): Single<Response<Pagination<List<Category>>>>

    /**
     * The Url parameter replaces the whole path, so a next link that already carries page and
     * filter queries is requested as-is; a relative value is resolved against the base URL.
     */
    @GET
    fun fetchCategoriesFromNextPage(
            @Url next: String
    ): Single<Response<Pagination<List<Category>>>>

    @GET("$API/articles")
    fun fetchArticles(
            @Query("updated_at_from") updatedAtFrom: String? = null,
            @Query("per_page") perPage: Int = Config.PER_PAGE
    ): Single<Response<Pagination<List<Article>>>>

    @GET
    fun fetchArticlesFromNextPage(
            @Url next: String
    ): Single<Response<Pagination<List<Article>>>>

    /**
     * Segments are not paged: the result is a Data wrapper holding the whole list, with no
     * per_page parameter and no next-page call.
     */
    @GET("$API/segments")
    fun fetchSegments(
            @Query("updated_at_from") updatedAtFrom: String? = null
    ): Single<Response<Data<List<Segment>>>>

    @GET("$API/pages")
    fun fetchPages(
            @Query("updated_at_from") updatedAtFrom: String? = null,
            @Query("per_page") perPage: Int = Config.PER_PAGE
    ): Single<Response<Pagination<List<Page>>>>

    @GET
    fun fetchPagesFromNextPage(
            @Url next: String
    ): Single<Response<Pagination<List<Page>>>>

    @GET("$API/contacts")
    fun fetchContacts(
            @Query("updated_at_from") updatedAtFrom: String? = null,
            @Query("per_page") perPage: Int = Config.PER_PAGE
    ): Single<Response<Pagination<List<Contact>>>>

    @GET
    fun fetchContactsFromNextPage(
            @Url next: String
    ): Single<Response<Pagination<List<Contact>>>>

    @GET("$API/files")
    fun fetchFiles(
            @Query("updated_at_from") updatedAtFrom: String? = null,
            @Query("per_page") perPage: Int = Config.PER_PAGE
    ): Single<Response<Pagination<List<Store>>>>

    @GET
    fun fetchFilesFromNextPage(
            @Url next: String
    ): Single<Response<Pagination<List<Store>>>>

    /**
     * The id is a string and Retrofit URL-encodes it before putting it into the path.
     */
    @GET("$API/articles/{article_id}")
    fun fetchArticleById(
            @Path("article_id") articleId: String
    ): Single<Response<Data<Article>>>

    @GET("$API/categories/{category_id}")
    fun fetchCategoryById(
            @Path("category_id") categoryId: String
    ): Single<Response<Data<Category>>>

    @GET("$API/contacts/{contact_id}")
    fun fetchContactById(
            @Path("contact_id") contactId: String
    ): Single<Response<Data<Contact>>>

    @GET("$API/pages/{page_id}")
    fun fetchPageById(
            @Path("page_id") pageId: String
    ): Single<Response<Data<Page>>>

    @GET("$API/auth/profile")
    fun loadProfile(): Single<Response<Data<Profile>>>

    /**
     * Login takes a prebuilt RequestBody, so the caller chooses the content type and field names;
     * the result has the same Data<Profile> shape as registration and loadProfile.
     */
    @POST("$API/auth/login")
    fun auth(
            @Body body: RequestBody
    ): Single<Response<Data<Profile>>>

    /**
     * Retrofit's DELETE annotation cannot carry a body, so the generic HTTP annotation with
     * hasBody set is used to send one with the logout request.
     */
    @HTTP(method = "DELETE", path = "$API/auth/logout", hasBody = true)
    fun logout(
            @Body body: RequestBody
    ): Single<Response<ResponseBody>>

    /**
     * Sends the four fields as a form body; FormUrlEncoded is required for any Field parameter.
     */
    @FormUrlEncoded
    @POST("$API/auth/register")
    fun registration(
            @Field("email") email: String,
            @Field("phone") phone: String,
            @Field("name") name: String,
            @Field("password") password: String
    ): Single<Response<Data<Profile>>>

    @FormUrlEncoded
    @POST("$API/auth/reset-password")
    fun resetPassword(
            @Field("email") email: String
    ): Single<Response<ResponseBody>>

    /**
     * Updates the profile with PUT; all three parameters are non-null, so every call sends phone,
     * name and password together.
     */
    @FormUrlEncoded
    @PUT("$API/auth/profile")
    fun updateProfile(
            @Field("phone") phone: String,
            @Field("name") name: String,
            @Field("password") password: String
    ): Single<Response<Data<Profile>>>

    /**
     * The token parameter is sent under the form key fcm, and only the raw response body is
     * returned.
     */
    @FormUrlEncoded
    @PUT("$API/auth/fcm")
    fun updateFCMToken(
            @Field("fcm") token: String
    ): Single<Response<ResponseBody>>

    /**
     * Both feedback calls post to the same endpoint and differ only in whether the contact field
     * sent is email or phone.
     */
    @FormUrlEncoded
    @POST("$API/feedbacks")
    fun postFeedbackByEmail(
            @Field("email") email: String,
            @Field("type") type: String,
            @Field("message") message: String,
            @Field("segment_id") segmentId: String
    ): Single<Response<Message>>

    /**
     * Phone variant of postFeedbackByEmail; type, message and segment_id are sent the same way.
     */
    @FormUrlEncoded
    @POST("$API/feedbacks")
    fun postFeedbackByPhone(
            @Field("phone") phone: String,
            @Field("type") type: String,
            @Field("message") message: String,
            @Field("segment_id") segmentId: String
    ): Single<Response<Message>>

}
