/*
 * Acts as one entry point over a remote content API, an optional help-desk API, a preferences
 * helper and a local database. Fetch methods return the remote calls unchanged, after passing an
 * optional DateTime through _toServerDateTime. Save, get and remove methods hand their arguments
 * to the matching DAO. Favorite ids live in in-memory sets that are written to preferences on each
 * reassignment. The selected segment and category are plain mutable fields, and the two token
 * methods rebuild the API clients from the stored profile, so a profile with tokens must be saved
 * before they are called.
 */
package com.alsavo.tvoepravo.data

import android.widget.Toast
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.data.local.PrefHelper
import com.alsavo.tvoepravo.data.local.database.DataBase
import com.alsavo.tvoepravo.data.models.Article
import com.alsavo.tvoepravo.data.models.Category
import com.alsavo.tvoepravo.data.models.Contact
import com.alsavo.tvoepravo.data.models.Page
import com.alsavo.tvoepravo.data.models.Profile
import com.alsavo.tvoepravo.data.models.Push
import com.alsavo.tvoepravo.data.models.Segment
import com.alsavo.tvoepravo.data.models.Store
import com.alsavo.tvoepravo.data.models.TicketReadStatus
import com.alsavo.tvoepravo.data.models.pagination.Data
import com.alsavo.tvoepravo.data.remote.HelpDeskApi
import com.alsavo.tvoepravo.data.remote.ServerApi
import io.reactivex.Single
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import org.joda.time.DateTime
import retrofit2.Response

class DataManager(
  private var serverApi: ServerApi,
  private var helpDeskApi: HelpDeskApi?,
  val prefHelper: PrefHelper,
  private val db: DataBase
) {

  /**
   * Starts from the set prefHelper returns at construction. The setter writes back only when the
   * property is reassigned, so changing the set in place updates memory but not preferences until
   * some code reassigns it.
   */
  var cachedFavoritesArticleIds: HashSet<String> = prefHelper.cachedFavoritesArticleIds
    set(value) {
      field = value
      prefHelper.cachedFavoritesArticleIds = value
    }

  var cachedFavoritesPageIds: HashSet<String> = prefHelper.cachedFavoritesPageIds
    set(value) {
      field = value
      prefHelper.cachedFavoritesPageIds = value
    }

  var push: Push? = null
  /**
   * The selected segment: set by setActiveSegment and read by segmentId and the isSegmentN checks.
   */
  var segment: Segment? = null

  fun isFavoriteArticle(articleId: String) = cachedFavoritesArticleIds.contains(articleId)
  fun isFavoritePage(pageId: String) = cachedFavoritesPageIds.contains(pageId)

  fun setFavoriteArticle(articleId: String, isFavorite: Boolean) {
    // ids is the backing set itself, so add and remove already change the in-memory favorites;
    // only the write to preferences waits for the reassignment.
    val ids = cachedFavoritesArticleIds
    if (isFavorite)
      ids.add(articleId)
    else
      ids.remove(articleId)
    // Reassign through the setter so the set is persisted
    cachedFavoritesArticleIds = ids
  }

  fun setFavoritePage(pageId: String, isFavorite: Boolean) {
    val ids = cachedFavoritesPageIds
    if (isFavorite)
      ids.add(pageId)
    else
      ids.remove(pageId)
    // Reassign through the setter so the set is persisted
    cachedFavoritesPageIds = ids
  }

  val segmentId: String?
    get() = segment?.id

  fun fetchSegments() =
    serverApi.fetchSegments()

  /**
   * Categories use two calls: this one starts a listing filtered by an optional update time, and
   * fetchCategoriesFromNextPage continues it from a next string. Pages, articles, contacts and
   * files follow the same pairing.
   */
  fun fetchCategories(updatedAtFrom: DateTime?) =
    serverApi.fetchCategories(_toServerDateTime(updatedAtFrom))

  fun fetchCategoriesFromNextPage(next: String) =
    serverApi.fetchCategoriesFromNextPage(next)

  fun fetchPages(updatedAtFrom: DateTime?) =
    serverApi.fetchPages(_toServerDateTime(updatedAtFrom))

  fun fetchPagesFromNextPage(next: String) =
    serverApi.fetchPagesFromNextPage(next)

  fun fetchArticles(updatedAtFrom: DateTime?) =
    serverApi.fetchArticles(_toServerDateTime(updatedAtFrom))

  fun fetchArticlesFromNextPage(next: String) =
    serverApi.fetchArticlesFromNextPage(next)

  fun fetchArticle(id: String) =
    serverApi.fetchArticleById(id)

  fun fetchPage(id: String) =
    serverApi.fetchPageById(id)

  fun fetchContacts(updatedAtFrom: DateTime?) =
    serverApi.fetchContacts(_toServerDateTime(updatedAtFrom))

  fun fetchContactsFromNextPage(next: String) =
    serverApi.fetchContactsFromNextPage(next)

  fun fetchFiles(updatedAtFrom: DateTime?) =
    serverApi.fetchFiles(_toServerDateTime(updatedAtFrom))

  fun fetchFilesFromNextPage(next: String) =
    serverApi.fetchFilesFromNextPage(next)

  /**
   * Credentials are sent as multipart form fields named email and password, whereas registration
   * passes its values to serverApi as separate arguments.
   */
  fun auth(email: String, password: String): Single<Response<Data<Profile>>> {
    val formBody = MultipartBody.Builder().apply {
      setType(MultipartBody.FORM)
      addFormDataPart("email", email)
      addFormDataPart("password", password)
    }.build()

    return serverApi.auth(formBody)
  }

  fun logout(fcmToken: String): Single<Response<ResponseBody>> {
    val formBody = MultipartBody.Builder().apply {
      setType(MultipartBody.FORM)
      addFormDataPart("fcm", fcmToken)
    }.build()
    return serverApi.logout(formBody)
  }

  fun registration(email: String, phone: String, name: String, pwd: String) =
    serverApi.registration(email, phone, name, pwd)


  fun resetPassword(email: String) =
    serverApi.resetPassword(email)

  fun loadRemoteProfile() =
    serverApi.loadProfile()

  fun updateRemoteProfile(phone: String, name: String, password: String) =
    serverApi.updateProfile(phone, name, password)

  fun updateLocalFCMToken(fcmToken: String){
    prefHelper.updateFCMToken(fcmToken)
  }

  /**
   * Only the server copy changes here; updateLocalFCMToken must be called separately to keep
   * prefHelper in step.
   */
  fun updateRemoteFCMToken(fcmToken: String) =
    serverApi.updateFCMToken(fcmToken)

  fun loadFCMToken() =
    prefHelper.loadFCMToken()

  fun isNewFCMToken(fcmToken: String) =
    prefHelper.isNewFCMToken(fcmToken)

  /**
   *  HelpDesk API
   */

  fun createTicket(title: String, description: String) =
    helpDeskApi?.createTicket(title, description)

  /**
   * Every help-desk method calls through ?. on helpDeskApi, so each returns null instead of a
   * request while no client exists, until updateHelpDeskToken builds one.
   */
  fun postToTicket(ticketNum: Int, text: String) =
    helpDeskApi?.postToTicket(ticketNum, text)

  fun removeTicket(ticketNum: Int, postId: Int) =
    helpDeskApi?.removeTicket(ticketNum, postId)

  fun loadTickets() =
    helpDeskApi?.loadTickets()

  fun loadTicketPosts(ticketId: Int) =
    helpDeskApi?.loadTicketPosts(ticketId)

  /**
   * The Boolean is stored as 1 or 0: saveTicketReadStatus(7, true, 5000) inserts
   * TicketReadStatus(7, 1, 5000).
   */
  fun saveTicketReadStatus(ticketId: Int, isRead: Boolean, lastReadDate: Long) {
    db.ticketReadStatusDao().insert(
      TicketReadStatus(
        ticketId,
        if (isRead) 1 else 0,
        lastReadDate
      )
    )
  }

  /**
   * Like the overload above, this inserts or replaces the row, stamped with the current time
   * instead of a caller-supplied date.
   */
  fun saveTicketReadStatus(ticketId: Int, isRead: Boolean) {
    db.ticketReadStatusDao().updateTicketReadStatus(
      ticketId, if (isRead) 1 else 0, System.currentTimeMillis()
    )
  }

  fun saveTicketReadStatusList(ticketReadStatus: List<TicketReadStatus>) {
    db.ticketReadStatusDao().insert(ticketReadStatus)
  }

  fun loadTicketReadStatusList() =
    db.ticketReadStatusDao().loadTicketStatusList()

  /**
   * segmentId is an explicit non-null argument and is not read from segment, so the caller must
   * supply it, for example from segmentId after a segment is selected.
   */
  fun saveFeedbackByEmail(email: String, type: String, message: String, segmentId: String) =
    serverApi.postFeedbackByEmail(email, type, message, segmentId)

  fun saveFeedbackByPhone(phone: String, type: String, message: String, segmentId: String) =
    serverApi.postFeedbackByPhone(phone, type, message, segmentId)

  fun saveSegments(list: List<Segment>) =
    db.segmentDao().insert(list)

  fun saveCategories(list: List<Category>) =
    db.categoryDao().insert(list)


  fun saveFiles(list: List<Store>) =
    db.fileDao().insert(list)

  fun savePages(list: List<Page>) =
    db.pageDao().insert(list)

  fun saveArticles(list: List<Article>) =
    db.articleDao().insert(list)


  fun saveContacts(list: List<Contact>) =
    db.contactDao().insert(list)

  fun saveProfile(profile: Profile) =
    this.prefHelper.setProfile(profile)

  fun loadLocalProfile() =
    prefHelper.getProfile()

  /**
   * Clears the stored profile and every ticket read status, so a later login starts with no read
   * marks. Favorites and the current API clients are left unchanged.
   */
  fun clearLocalProfile() {
    prefHelper.clearProfile()
    db.ticketReadStatusDao().clear()
  }

  fun getSegments(): List<Segment> = db.segmentDao().getAll()

  fun getAllCategoriesByParentsId(parentId: String?): List<Category> =
    db.categoryDao().getAllByParent(parentId)

  fun getCategory(id: String?): Category = db.categoryDao().getCategory(id)

  fun getAllParentCategoriesBySegmentId(segmentId: String?): List<Category> {
    return db.categoryDao().getAllParentsBySegmentId(segmentId)
  }

  fun getPages(): List<Page> = db.pageDao().getAll()

  /**
   * Loads all pages and filters them in memory against the favorite ids. The result keeps the
   * DAO's order, and ids with no stored page are skipped.
   */
  fun getFavoritesPages() =
    db.pageDao().getAll().filter { cachedFavoritesPageIds.contains(it.id) }

  /**
   * Sorted newest first by createdAt; getFavoritesArticles below is not sorted.
   */
  fun getArticles(): List<Article> = db.articleDao().getAll().sortedByDescending { it.createdAt }

  fun getFavoritesArticles() =
    db.articleDao().getAll().filter { cachedFavoritesArticleIds.contains(it.id) }

  fun getPagesByCategoryId(categoryId: String?) = db.pageDao().getAllByCategoryId(categoryId)

  fun removeCategoriesWithDeletedAt() = db.categoryDao().removeAllWhereDeletedAt()

  fun removePagesWithDeletedAt() = db.pageDao().removeAllWhereDeletedAt()

  fun removeArticlesWithDeletedAt() = db.articleDao().removeAllWhereDeletedAt()

  fun removeContactsWithDeletedAt() = db.contactDao().removeAllWhereDeletedAt()

  fun removeFilesWithDeletedAt() = db.fileDao().removeAllWhereDeletedAt()

  fun getFilesByPageId(pageId: String): List<Store> = db.fileDao().getAllByPageId(pageId)

  fun getStoresForLoad(): List<Store> = db.fileDao().getAllForLoad()

  fun getFileURLbySegmentID(segmentId: String): String? = db.fileDao().getFileURLbySegmentID(segmentId)

  fun getCategoriesPictures(): List<String> = db.categoryDao().getAllPictures()

  fun getArticlePictures(): List<String> = db.articleDao().getAllPictures()

  fun getArticlePictures60(): List<String> = db.articleDao().getAllPictures60()

  fun getSegmentPictures(): List<String> = db.segmentDao().getAllPictures()


  /**
   * Category chosen by setActiveLevel1Category. It is held only in memory and is lost with this
   * object.
   */
  var category: Category? = null

  fun setActiveLevel1Category(category: Category) {
    this.category = category
  }

   fun setActiveSegment(segment: Segment) {
    this.segment = segment
    // Selecting a segment through this method also logs it through App; assigning segment directly
    // skips that log.
    App.logSegmentSelectContent(segment)
  }

  /**
   * Up to five segment slots, filled by initSegments in list order.
   */
  var segment1: Segment? = null
  var segment2: Segment? = null
  var segment3: Segment? = null
  var segment4: Segment? = null
  var segment5: Segment? = null

  /**
   * Compares with Segment's equals. If the slot and segment are both null, for example with no
   * segments loaded and none selected, the result is true.
   */
  fun isSegment1(): Boolean = segment1 == segment
  fun isSegment2(): Boolean = segment2 == segment
  fun isSegment3(): Boolean = segment3 == segment
  fun isSegment4(): Boolean = segment4 == segment
  fun isSegment5(): Boolean = segment5 == segment

  fun getContacts(segmentId: String?, type: String): List<Contact> =
    db.contactDao().getAllWith(segmentId, type)

  fun getPage(pageId: String): Page = db.pageDao().getPage(pageId)

  /**
   * Unlike getContacts, this drops contacts whose deletedAt is set.
   */
  fun getContactsBySegmentId(segmentId: String?): List<Contact> =
    db.contactDao().getAllWith(segmentId).filter { it.deletedAt == null }


  fun isParentCategory(category: Category): Boolean {
    // The DAO returns a number. Any non-zero value, such as 3, counts as true and 0 counts as
    // false.
    return db.categoryDao().isParentCategory(category.id) != 0
  }


  fun initSegments(list: List<Segment>) {
    // Fall back to the locally stored segments when none were passed
    val segments = if (list.isNullOrEmpty()) getSegments() else list

    // Every slot is overwritten on each call, so a shorter list clears the later ones. Example:
    // with an empty argument and three stored segments A, B and C, slots 1 to 3 become A, B and C,
    // and slots 4 and 5 become null.
    this.segment1 = segments.getOrNull(0)
    this.segment2 = segments.getOrNull(1)
    this.segment3 = segments.getOrNull(2)
    this.segment4 = segments.getOrNull(3)
    this.segment5 = segments.getOrNull(4)
  }

  fun updateHelpDeskToken() {
    // Does nothing when there is no profile or no helpdesk_token, so the previous helpDeskApi,
    // which may be null, stays in place.
    prefHelper.getProfile()?.helpdesk_token?.let { token ->
      helpDeskApi = RetrofitModule.provideHelpDeskRetrofit(App.context, token)
        .create(HelpDeskApi::class.java)
    }
  }

  fun updateAuthServerToken() {
    val profile = prefHelper.getProfile()
    val token = profile?.api_token

    // A null or empty api_token shows a long toast and keeps the existing serverApi, so later
    // calls still go through the client built earlier.
    if (token.isNullOrEmpty()) {
      Toast.makeText(App.context, "error-782", Toast.LENGTH_LONG).show()
    } else {
      serverApi = RetrofitModule.provideServerRetrofit(App.context, token)
        .create(ServerApi::class.java)
    }
  }
}
