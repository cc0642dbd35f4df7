/*
 * Hosts the app's main screen: a bottom bar with five tab navigation graphs, plus routing of a
 * stored push notification to the help tab, an article or a page. On create it refreshes the FCM
 * token, subscribes or unsubscribes Firebase topics per segment, builds the tabs only on a fresh
 * start, then handles the push, starts a picture sync and opens any page passed in the intent.
 * Network work runs through Rx on the io scheduler, with results observed on the main thread and
 * each subscription handed to add. currentNavController holds the selected tab's controller, which
 * navigation-up and readArgs use. Two extension helpers give a file URI and a size label for
 * Store.
 */
package com.alsavo.tvoepravo.views

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Article
import com.alsavo.tvoepravo.data.models.OptionSegment
import com.alsavo.tvoepravo.data.models.Page
import com.alsavo.tvoepravo.data.models.Store
import com.alsavo.tvoepravo.setupWithNavController
import com.alsavo.tvoepravo.views.home.PageDetail
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.android.synthetic.main.activity_main.*
import timber.log.Timber

class MainActivity : BaseActivity() {

    /**
     * Clears the stored push so it is not handled again, then hands the page to gotoMainActivity.
     */
    private fun openPageDetail(page: Page) {
        dataManager.push = null
        gotoMainActivity(page)
    }

    /**
     * Если пользователь авторизован, отправляет новый FCM-токен на сервер
     * и сохраняет его локально после успешного ответа
     */
    fun fcmTokenUpdate() {
        // Does nothing when no local profile is stored.
        dataManager.loadLocalProfile() ?: return
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful && !task.result.isNullOrEmpty()) {
                val token = task.result.toString()
                // Only a token that differs from the stored one is sent, and the local copy
                // changes only after a successful server response, so a failed request leaves the
                // stored token as it was.
                if (dataManager.isNewFCMToken(token)) {
                    add(dataManager.updateRemoteFCMToken(token).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ response ->
                            if (response.isSuccessful) {
                                dataManager.updateLocalFCMToken(token)
                            }
                        }, {

                        })
                    )
                }
            }
        }
    }

    /**
     * Set by setupBottomNavigationBar and null until then, so readArgs and onSupportNavigateUp do
     * nothing before the tabs exist.
     */
    private var currentNavController: LiveData<NavController>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        fcmTokenUpdate()
        initListeners()
        setupNotifications()
        // Процесс создания bottomNavigationBar
        //настройка таб навигации
        // смотрим есть ли состояние
        if (savedInstanceState == null) {
            setupBottomNavigationBar()
        }
        processPush()
        add(syncManager.syncPictures().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

            }, Timber::e))

        // After recreation the controller is still null here, because onRestoreInstanceState runs
        // after onStart, so the page extra opens only on a fresh start.
        readArgs()
    }

    private fun readArgs() {
        intent?.let { data ->
            (data.getSerializableExtra("page") as? Page)?.let { page ->
                currentNavController?.value?.navigate(R.id.page, PageDetail.getBundle(page))
            }
        }
    }

    /**
     * Rebuilds the tabs here because onCreate skips that step when there is saved state.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        setupBottomNavigationBar()
    }

    /**
     * Returns false while no controller is selected.
     */
    override fun onSupportNavigateUp(): Boolean {
        return currentNavController?.value?.navigateUp() ?: false
    }

    private fun setBottomNavigationBarVisibility(visibility: Int) {
        bottomNavigationView.visibility = visibility
    }

    /**
     * Обрабатывает сохранённый пуш
     */
    private fun processPush() {
        dataManager.push?.let { push ->

            val modelType : String = push.modelType

            when {

                // Helpdesk pushes are matched case-insensitively. They mark the ticket unread,
                // using the id parsed as an Int or 0 if it is not numeric, and switch to the help
                // tab. Any exception is swallowed.
                modelType.equals("helpdesk", true) -> {
                    try {
                        App.dataManager.saveTicketReadStatus(
                            push.id.toIntOrNull() ?: 0, false
                        )
                        bottomNavigationView.selectedItemId = R.id.help
                    } catch (e: Exception) {

                    }
                }

                else -> {
                    // Other types need a non-empty segment id that matches a known segment, and
                    // that segment becomes active before loading. Here "article" and "page" are
                    // matched case-sensitively, and other types are ignored.
                    push.segmentId?.let { segmentId ->
                        if (segmentId.isNotEmpty() && setActiveSegment(segmentId)) {
                            when (modelType) {
                                "article" -> loadArticle(push.id)
                                "page" -> {
                                    loadPage(push.id)

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun setupBottomNavigationBar() {

        val navGraphIds = listOf(
            R.navigation.home,
            R.navigation.hotline,
            R.navigation.news,
            R.navigation.help,
            R.navigation.cabinet
        )

        // Setup the bottom navigation view with a list of navigation graphs
        val controller = bottomNavigationView.setupWithNavController(
            navGraphIds = navGraphIds,
            fragmentManager = supportFragmentManager,
            containerId = R.id.nav_host_container,
            intent = intent
        )



        // Whenever the selected controller changes, hide the bottom bar on the page screen.
        controller.observe(this, Observer { navController ->
            navController.addOnDestinationChangedListener { _, destination, _ ->
                setBottomNavigationBarVisibility(
                    if (destination.id == R.id.page) View.GONE else View.VISIBLE
                )
            }
        })
        currentNavController = controller


    }

    /**
     * Returns false and changes nothing when no segment has this id; otherwise the first match
     * becomes the active segment.
     */
    private fun setActiveSegment(segmentId: String): Boolean {
        val segment = dataManager.getSegments().firstOrNull {
            it.id == segmentId
        }
        if (segment != null) {
            dataManager.setActiveSegment(segment)
            return true
        }

        return false
    }

    /**
     * Fetches on io, unwraps the response body's data, then on the main thread hides the loader
     * and opens the page; failures go to onError.
     */
    private fun loadPage(pageId: String) {
        add(
            dataManager.fetchPage(pageId).map { it.body()!!.data }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    hideLoading()
                    openPageDetail(it)
                }, { onError(it) })
        )
    }

    override fun onResume() {
        super.onResume()
        // Recomputed on every resume, so the tabs follow whichever segment is active at that
        // moment.
        processVisibilityMenuItems()
    }

    private fun processVisibilityMenuItems() {
        val menu = bottomNavigationView.menu
        // Leaves the menu untouched if either item is missing.
        val menuHotline = menu.findItem(R.id.hotline) ?: return
        val menuNews = menu.findItem(R.id.news) ?: return

        // The first true check wins. Segments 2 and 3 show hotline and hide news, segment 4 only
        // hides news and leaves hotline as it was, and any other segment shows both.
        when {
            dataManager.isSegment2() -> {
                menuHotline.isVisible = true
                menuNews.isVisible = false
            }
            dataManager.isSegment3() -> {
                menuHotline.isVisible = true
                menuNews.isVisible = false
            }
            dataManager.isSegment4() -> {
                menuNews.isVisible = false
            }
            else -> {
                menuHotline.isVisible = true
                menuNews.isVisible = true
            }
        }
    }

    /**
     * Each segment id serves as a Firebase topic name, and the stored per-segment notify
     * preference decides between subscribe and unsubscribe; this runs on every onCreate.
     */
    private fun setupNotifications() {
        val prefHelper = dataManager.prefHelper
        dataManager.getSegments().map {
            OptionSegment(it, prefHelper.isSegmentNotifyEnable(it))
        }.forEach {
            setEnabledNotifications(it.isEnable, it.segment.id)
        }

    }

    private fun setEnabledNotifications(isEnabled: Boolean, topic: String) {
        if (isEnabled) {
            FirebaseMessaging.getInstance().subscribeToTopic(
                topic
            )
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(
                topic
            )
        }
    }


    /**
     * Same flow as loadPage, ending in the article screen.
     */
    private fun loadArticle(articleId: String) {
        add(
            dataManager.fetchArticle(articleId).map { it.body()!!.data }.subscribeOn(
                Schedulers.io()
            ).observeOn(AndroidSchedulers.mainThread()).subscribe({
                hideLoading()
                openArticleDetail(it)
            }, { onError(it) })
        )
    }

    /**
     * Clears the push first, then passes both the id and the loaded article to the detail screen.
     */
    private fun openArticleDetail(article: Article) {
        dataManager.push = null
        startActivity(
            ArticleDetailActivity.getIntent(
                this,
                article.id,
                article
            )
        )
    }

    companion object {
        fun getIntent(context: Context) = Intent(context, MainActivity::class.java)
    }

}

/**
 * Wraps Uri.fromFile, giving a file-scheme URI for this path.
 */
fun File._toUri(): Uri {
    return Uri.fromFile(this)
}

/**
 * Integer division truncates at each step: a fileSize of 3,500,000 gives 3417 KB, which is at
 * least 1024, so the label is "3 MB", while 500,000 gives "488 KB".
 */
fun Store._getSizeLabel(): String {
    val kilobytes = fileSize / 1024
    return if (kilobytes >= 1024) {
        "${kilobytes / 1024} MB"
    } else {
        "$kilobytes KB"
    }
}
