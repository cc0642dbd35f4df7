/*
 * Shows the article list screen: it inflates the layout, binds a RecyclerView to an adapter filled
 * from the data manager, and opens search from the find icon.
 */
package com.alsavo.tvoepravo.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.alsavo.tvoepravo.R

class Articles : BaseFragment() {

    /**
     * Lazy so the adapter is built once per fragment instance and reused when the view is
     * recreated.
     */
    private val articleAdapter by lazy { ArticleAdapter(arrayListOf()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_articles, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(requireView().findViewById<RecyclerView>(R.id.rvArticles)) {
            setHasFixedSize(true)
            adapter = articleAdapter
        }

        // Runs after the adapter is attached, so the items replace the initial empty list.
        articleAdapter.replaceItems(dataManager.getArticles())

        requireView().findViewById<ImageView>(R.id.ivFind).setOnClickListener {
            findNavController().navigate(R.id.search)
        }
    }
}

/**
 * True only for the final index, e.g. size 3 and position 2; an empty list gives -1, which no
 * valid position matches.
 */
fun <E> List<E>._isLast(position: Int): Boolean = size - 1 == position
