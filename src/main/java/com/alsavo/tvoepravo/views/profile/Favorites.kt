/*
 * Lists the user's saved articles and pages in two RecyclerViews. The article adapter starts empty
 * and is refilled from dataManager on every resume. The page adapter gets its list once, when it
 * is first read.
 */
package com.alsavo.tvoepravo.views.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Article
import com.alsavo.tvoepravo.views.ArticleAdapter
import com.alsavo.tvoepravo.views.BaseFragment
import com.alsavo.tvoepravo.views.home.Level3Adapter

import kotlinx.android.synthetic.main.fragment_favorites.*

class Favorites : BaseFragment() {

    // This is lazy, so the same adapter instance is kept across view recreation. Its contents come
    // only from onResume.
    private val articleAdapter by lazy { ArticleAdapter(ArrayList<Article>()) }

    // dataManager is read when this is first accessed in onViewCreated. Favorite pages changed
    // later do not show up until a new fragment instance is created.
    private val level3Adapter by lazy { Level3Adapter(dataManager.getFavoritesPages()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_favorites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rvArticles.setHasFixedSize(true)
        rvArticles.adapter = articleAdapter

        rvPages.setHasFixedSize(true)
        rvPages.adapter = level3Adapter
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so articles favorited or removed on other screens show up when the
        // user comes back.
        articleAdapter.replaceItems(dataManager.getFavoritesArticles())
    }
}
