/*
 * Pulls server data into local storage through a fixed chain of steps and preloads pictures into
 * Glide's cache. Subscribing to sync() runs segments, categories, pages, articles, files, contacts
 * and profile, in that order. The paged steps follow links.next until it is null, and each
 * finished step pushes its number into syncObservable. Requests run on the io scheduler and
 * deliver on the main thread, and their Disposables share compositeDisposable, which errors, going
 * offline and disposing all clear. The last step stores the per-step start times that the next run
 * uses as its since-dates.
 */
package com.alsavo.tvoepravo.data

import android.graphics.drawable.Drawable
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Article
import com.alsavo.tvoepravo.data.models.Category
import com.alsavo.tvoepravo.data.models.Contact
import com.alsavo.tvoepravo.data.models.Page
import com.alsavo.tvoepravo.data.models.Profile
import com.alsavo.tvoepravo.data.models.Segment
import com.alsavo.tvoepravo.data.models.Store
import com.alsavo.tvoepravo.data.models.UpdatedAt
import com.alsavo.tvoepravo.data.models.pagination.Data
import com.alsavo.tvoepravo.data.models.pagination.Pagination
import com.pawegio.kandroid.runOnUiThread
import com.alsavo.tvoepravo.utils.ConnectivityUtil

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import okhttp3.ResponseBody

import org.joda.time.DateTime

import retrofit2.Response

import timber.log.Timber

/**
 * Returns the string with every "=32" (or "=60") turned into "=96", so "s=32" becomes "s=96". A
 * null receiver stays null.
 */
private fun String?.replace32To96(): String? = this?.replace("=32", "=96")
private fun String?.replace60To96(): String? = this?.replace("=60", "=96")

class SyncManager(private val dataManager: DataManager) {

    // Holds the start times of the last run that reached step 7, read from prefHelper when the
    // manager is built. Each assignment writes through to prefHelper, so the value survives
    // restarts.
    var cachedUpdatedAt: UpdatedAt = dataManager.prefHelper.cachedUpdatedAt
        set(value) {
            field = value
            dataManager.prefHelper.cachedUpdatedAt = field
        }
    // Each step overwrites its own field here before fetching. The values reach cachedUpdatedAt
    // only in saveLastUpdate, so a chain that stops early leaves the stored times untouched.
    var currentUpdatedAt: UpdatedAt = UpdatedAt(
        cachedUpdatedAt.categories,
        cachedUpdatedAt.pages,
        cachedUpdatedAt.articles,
        cachedUpdatedAt.files,
        cachedUpdatedAt.contacts
    )

    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    // emits the number of the last finished sync step (1..7)
    private val syncObservable: PublishSubject<Int> = PublishSubject.create()
    // 1000 * 60 * 15 = 900,000 ms. Each step records now minus this, so the next run also asks
    // again for changes from the 15 minutes before this step began.
    val delta = 1000 * 60 * 15L
    private val picturesLoadingObservable: PublishSubject<Int> = PublishSubject.create()
    val storeLoadingObservable: PublishSubject<Long> = PublishSubject.create()

    fun clearDisposables() {
        compositeDisposable.clear()
    }

    fun add(disposable: Disposable) = compositeDisposable.add(disposable)

    // Ends syncObservable with the error, so the subject ignores later step numbers. The empty
    // catch keeps an exception raised by that call from escaping. Clearing then cancels any
    // request still running.
    private fun onError(throwable: Throwable) {
        try {
            syncObservable.onError(throwable)
        } catch (e: Exception) {
        }
        clearDisposables()
    }

    // Does nothing without an error body, so a network failure (null response) is handled only by
    // the caller's subscribe error branch. Otherwise it forwards throwable, if any, to the private
    // onError and reads the body text, which OkHttp lets be read only once. It tries
    // Messenger.tryCatchMessage and then Messenger.tryCatchDescriber, and only when both return
    // false does it pass throwable to Messenger.tryCatchThrowableMessage.
    fun onError(responseBody: ResponseBody?, throwable: Throwable?) {
        responseBody?.let {
            throwable?.let(::onError)
            val str = it.string()
            if (!Messenger.tryCatchMessage(str) && !Messenger.tryCatchDescriber(str))
                if (Messenger.tryCatchThrowableMessage(throwable)) return
        }
    }

    // Runs unit on the main thread about 100 ms later. The timer's disposable joins the others, so
    // clearing cancels a pending call.
    fun withDelay(unit: () -> Unit) {
        val disposable: Disposable = Single.just(1)
                .delay(100L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ unit() }, { onError(it) })
        add(disposable)
    }

    // Subscribing starts the chain at syncSegments, and disposing clears every running request.
    // Once an error has ended syncObservable, new subscribers receive that error.
    fun sync(): Observable<Int> =
            syncObservable.doOnSubscribe { syncSegments() }.doOnDispose(::clearDisposables)

    // Step 1 fetches segments in one response, with no paging and no since-date. An unsuccessful
    // response is filtered out, so the chain stops there without emitting 1.
    private fun syncSegments() {
        errorIfDisconnected()
        val disposable = dataManager.fetchSegments()
            .doOnEvent { response, throwable -> runOnUiThread { onError(response?.errorBody(), throwable) } }
            .filter(Response<Data<List<Segment>>>::isSuccessful)
            .map { response -> response.body()!!.data }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Every segment is stored, deleted ones included, but initSegments gets only
                    // those with a null deletedAt, sorted by ascending order. For example, orders
                    // 3, 1 and a deleted 2 give [1, 3].
                    dataManager.saveSegments(it)
                    dataManager.initSegments(it.filter { segment -> segment.deletedAt == null }
                        .sortedBy { asc -> asc.order }
                    )
                    onSegmentsSynced()
                },
                {
                    onError(it)
                }
            )
        add(disposable)
    }

    // Only this step waits 100 ms before the next one; the other steps start their successor
    // directly.
    private fun onSegmentsSynced() {
        syncObservable.onNext(1)
        withDelay {
            syncCategories()
        }
    }

    private fun syncCategories() {
        // The start time is recorded before fetching, and the request itself still uses the
        // previous run's cachedUpdatedAt.categories.
        currentUpdatedAt.categories = DateTime.now().minus(delta)
        syncCategoriesFromNext(null)
    }

    // The first call (next == null) asks for changes since cachedUpdatedAt.categories, and later
    // calls load the previous page's links.next URL. doOnSuccess sits ahead of the filter, so the
    // next page or step is scheduled on the io thread as soon as a response arrives. The page's
    // items are saved afterwards in subscribe, and only for a successful response.
    private fun syncCategoriesFromNext(next: String? = null) {
        errorIfDisconnected()
        val observable = if (next == null) dataManager.fetchCategories(cachedUpdatedAt.categories)
        else dataManager.fetchCategoriesFromNextPage(next)
        val disposable = observable
            .doOnSuccess { response -> onCategoriesSynced(response.body()!!.links.next) }
            .doOnEvent { response, throwable -> runOnUiThread { onError(response?.errorBody(), throwable) } }
            .filter(Response<Pagination<List<Category>>>::isSuccessful)
            .map { response -> response.body()!!.data }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ dataManager.saveCategories(it) }, { onError(it) })
        add(disposable)
    }

    // A null next marks the last page: 2 is emitted and pages start at once. Otherwise that URL is
    // fetched after 100 ms. Example: three category pages give two delayed follow-up requests,
    // then 2.
    private fun onCategoriesSynced(next: String? = null) {
        if (next == null) {
            syncObservable.onNext(2)
            syncPages()
            return
        }
        withDelay { syncCategoriesFromNext(next) }
    }

    private fun syncPages() {
        currentUpdatedAt.pages = DateTime.now().minus(delta)
        syncPagesFromNext(null)
    }

    // Pages, articles, files and contacts repeat the categories paging, each with its own
    // since-date.
    private fun syncPagesFromNext(next: String? = null) {
        errorIfDisconnected()
        val observable = if (next == null) dataManager.fetchPages(cachedUpdatedAt.pages)
        else dataManager.fetchPagesFromNextPage(next)
        val disposable = observable
            .doOnSuccess { response -> onPagesSynced(response.body()!!.links.next) }
            .doOnEvent { response, throwable -> runOnUiThread { onError(response?.errorBody(), throwable) } }
            .filter(Response<Pagination<List<Page>>>::isSuccessful)
            .map { response -> response.body()!!.data }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ dataManager.savePages(it) }, { onError(it) })
        add(disposable)
    }

    // After the last page, steps 3 to 6 emit their number and start the next step at once.
    private fun onPagesSynced(next: String? = null) {
        if (next == null) {
            syncObservable.onNext(3)
            syncArticles()
            return
        }
        withDelay { syncPagesFromNext(next) }
    }

    private fun syncArticles() {
        currentUpdatedAt.articles = DateTime.now().minus(delta)
        syncArticlesFromNext(null)
    }

    private fun syncArticlesFromNext(next: String? = null) {
        errorIfDisconnected()
        val observable = if (next == null) dataManager.fetchArticles(cachedUpdatedAt.articles)
        else dataManager.fetchArticlesFromNextPage(next)
        val disposable = observable
            .doOnSuccess { response -> onArticlesSynced(response.body()!!.links.next) }
            .doOnEvent { response, throwable -> runOnUiThread { onError(response?.errorBody(), throwable) } }
            .filter(Response<Pagination<List<Article>>>::isSuccessful)
            .map { response -> response.body()!!.data }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ dataManager.saveArticles(it) }, { onError(it) })
        add(disposable)
    }

    private fun onArticlesSynced(next: String? = null) {
        if (next == null) {
            syncObservable.onNext(4)
            syncFiles()
            return
        }
        withDelay { syncArticlesFromNext(next) }
    }

    private fun syncFiles() {
        currentUpdatedAt.files = DateTime.now().minus(delta)
        syncFilesFromNext(null)
    }

    private fun syncFilesFromNext(next: String? = null) {
        errorIfDisconnected()
        val observable = if (next == null) dataManager.fetchFiles(cachedUpdatedAt.files)
        else dataManager.fetchFilesFromNextPage(next)
        val disposable = observable
            .doOnSuccess { response -> onFilesSynced(response.body()!!.links.next) }
            .doOnEvent { response, throwable -> runOnUiThread { onError(response?.errorBody(), throwable) } }
            .filter(Response<Pagination<List<Store>>>::isSuccessful)
            .map { response -> response.body()!!.data }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ dataManager.saveFiles(it) }, { onError(it) })
        add(disposable)
    }

    private fun onFilesSynced(next: String? = null) {
        if (next == null) {
            syncObservable.onNext(5)
            syncContacts()
            return
        }
        withDelay { syncFilesFromNext(next) }
    }

    private fun syncContacts() {
        currentUpdatedAt.contacts = DateTime.now().minus(delta)
        syncContactsFromNext(null)
    }

    private fun syncContactsFromNext(next: String? = null) {
        errorIfDisconnected()
        val observable = if (next == null) dataManager.fetchContacts(cachedUpdatedAt.contacts)
        else dataManager.fetchContactsFromNextPage(next)
        val disposable = observable
            .doOnSuccess { response -> onContactsSynced(response.body()!!.links.next) }
            .doOnEvent { response, throwable -> runOnUiThread { onError(response?.errorBody(), throwable) } }
            .filter(Response<Pagination<List<Contact>>>::isSuccessful)
            .map { response -> response.body()!!.data }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ dataManager.saveContacts(it) }, { onError(it) })
        add(disposable)
    }

    private fun onContactsSynced(next: String? = null) {
        if (next == null) {
            syncObservable.onNext(6)
            syncProfile()
            return
        }
        withDelay { syncContactsFromNext(next) }
    }

    // Step 7 finishes immediately, with no request, when the stored profile already has a
    // helpdesk_token, or has no api_token, which includes having no stored profile.
    private fun syncProfile() {
        if (dataManager.prefHelper.getProfile()?.helpdesk_token != null) {
            onProfileSynced()
            return
        }

        if (dataManager.prefHelper.getProfile()?.api_token == null) {
            onProfileSynced()
            return
        }

        dataManager.updateAuthServerToken()

        errorIfDisconnected()
        // onProfileSynced runs in doOnSuccess ahead of the filter, so 7 is emitted for any
        // response, before saveProfile stores a successful body.
        val disposable = dataManager.loadRemoteProfile()
            .doOnSuccess { onProfileSynced() }
            .doOnEvent { response, throwable -> runOnUiThread { onError(response?.errorBody(), throwable) } }
            .filter(Response<Data<Profile>>::isSuccessful)
            .map { response -> response.body()!!.data }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ dataManager.saveProfile(it) }, { onError(it) })
        add(disposable)
    }

    // The timestamps are saved before 7 is emitted, so a subscriber reacting to 7 already finds
    // them in prefHelper.
    private fun onProfileSynced() {
        saveLastUpdate()
        syncObservable.onNext(7)
    }

    private fun saveLastUpdate() {
        // copy() gives cachedUpdatedAt its own object, so the next run reassigning
        // currentUpdatedAt's fields leaves the stored times alone. The assignment also persists
        // through the setter.
        cachedUpdatedAt = currentUpdatedAt.copy()
    }

    // When offline, shows the check_connection toast on the UI thread, clears all disposables and
    // returns true; otherwise it returns false.
    fun errorIfDisconnected(): Boolean {
        if (ConnectivityUtil.isDisconnected(App.context)) {
            runOnUiThread {
                Toast.makeText(
                    App.context,
                    App.context.getString(R.string.check_connection),
                    Toast.LENGTH_SHORT
                ).show()
            }
            clearDisposables()
            return true
        }
        return false
    }

    fun syncPictures(): Observable<Int> = picturesLoadingObservable
            .doOnSubscribe { syncPicturesStart() }
            .doOnDispose(this::clearDisposables)

    // Gathers picture URLs from four DataManager queries into one list, keeping duplicates, and
    // asks Glide to preload each with DiskCacheStrategy.ALL.
    fun syncPicturesStart() {
        val data = ArrayList<String>()
        data.addAll(dataManager.getCategoriesPictures())
        data.addAll(dataManager.getArticlePictures())
        data.addAll(dataManager.getArticlePictures60())
        data.addAll(dataManager.getSegmentPictures())

        // Each callback bumps one counter, and the run reports once ready plus failed equals
        // data.size. An empty list gets no callbacks, so nothing is reported.
        var resourceReadyNumber = 0
        var loadFailedNumber = 0
        for (picture in data) {
            Glide.with(App.context)
                .load(picture)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .addListener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        loadFailedNumber++
                        if (isFinish(data, resourceReadyNumber, loadFailedNumber)) {
                            onPicturesCached(loadFailedNumber == 0)
                        }
                        // Returning true tells Glide the event is handled, so the preload target
                        // is not notified.
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        resourceReadyNumber++
                        if (isFinish(data, resourceReadyNumber, loadFailedNumber)) {
                            onPicturesCached(loadFailedNumber == 0)
                        }
                        return true
                    }
                })
                .preload()
        }
    }

    // A run with any failure only logs a bare Exception through Timber, and syncPictures
    // subscribers get no event.
    private fun onPicturesCached(isSuccess: Boolean) {
        if (!isSuccess) {
            Timber.e(Exception())
            return
        }
        picturesLoadingObservable.onNext(1)
    }

    // Example: 12 URLs with 11 ready and 1 failed finish on the twelfth callback, and that run
    // counts as failed.
    private fun isFinish(data: Collection<String>, resourceReadyNumber: Int,
        loadFailedNumber: Int) = data.size == resourceReadyNumber + loadFailedNumber
}
