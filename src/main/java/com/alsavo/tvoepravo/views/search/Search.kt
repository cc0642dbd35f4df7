/*
 * Shows a search screen that matches the text typed into etSearch against the articles and pages
 * that dataManager holds, and shows the hits in two separate lists. onViewCreated attaches each
 * RecyclerView to its adapter and sends search-button clicks to onSearch. onSearch filters both
 * collections and replaces each adapter's contents, so the two lists always reflect the same
 * query.
 */
package com.alsavo.tvoepravo.views.search

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.views.ArticleAdapter
import com.alsavo.tvoepravo.views.BaseFragment
import com.alsavo.tvoepravo.views.home.Level3Adapter

class Search : BaseFragment() {
    /**
     * Both adapters belong to the fragment rather than to its view, so a recreated view reattaches
     * the same adapters along with their last results.
     */
    private val articleAdapter by lazy { ArticleAdapter(arrayListOf()) }
    private val pagesAdapter by lazy { Level3Adapter(arrayListOf()) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.rvArticles).apply {
            // The list's own size is declared independent of its content, so replacing the results
            // does not trigger a re-measure of the RecyclerView.
            setHasFixedSize(true)
            adapter = articleAdapter
        }

        view.findViewById<RecyclerView>(R.id.rvPages).apply {
            setHasFixedSize(true)
            adapter = pagesAdapter
        }

        view.findViewById<Button>(R.id.btnSearch).apply {
            setOnClickListener {
                onSearch()
            }
        }

    }

    private fun showKeyboard() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    private fun onSearch() {
        // The view exists here because this is only reached from a click on a button inside it.
        val etSearch = requireView().findViewById<EditText>(R.id.etSearch)
        val searchText = etSearch.text.toString()

        // Whitespace-only input such as "   " clears both lists instead of matching every title
        // that happens to contain a space.
        if (searchText.isBlank()) {
            articleAdapter.replaceItems(arrayListOf())
            pagesAdapter.replaceItems(arrayListOf())
            return
        }

        // searching for articles
        articleAdapter.replaceItems(dataManager.getArticles().filter {
            // The query is used untrimmed and case-insensitively, so "tax" matches "Tax relief",
            // while " tax" with a leading space matches only where a space comes before the word.
            it.title.contains(searchText, ignoreCase = true)
                    || it.description.contains(searchText, ignoreCase = true)
        })

        // searching for pages
        pagesAdapter.replaceItems(dataManager.getPages().filter {
            // Pages use the same rule: a match in either the title or the description is enough.
            it.title.contains(searchText, ignoreCase = true)
                    || it.description.contains(searchText, ignoreCase = true)
        })

    }


}
