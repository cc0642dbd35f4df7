/*
 * Shows the pages of one category. The category is passed in a bundle built by getBundle and read
 * back lazily under the same key. The fragment fills a header, then loads the category's pages
 * from dataManager into a Level3Adapter, logs the selection and wires the search button.
 */
package com.alsavo.tvoepravo.views.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.alsavo.tvoepravo.App
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Category
import com.alsavo.tvoepravo.views.BaseFragment

class Level3 : BaseFragment() {

    private  val categoryArg by lazy {
        // The cast is to a non-null type, so missing arguments or a missing key make the first
        // access throw.
        arguments?.getSerializable(CATEGORY_ARG) as Category
    }

    companion object {

        const val CATEGORY_ARG = "CATEGORY_ARG"

        fun getBundle(category: Category): Bundle {
            return bundleOf(CATEGORY_ARG to category)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_level3, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tvHeader).text = categoryArg.title
        // The image comes from dataManager.category, not from categoryArg; a null category passes
        // null to _load.
        requireView().findViewById<ImageView>(R.id.ivHeader)._load(dataManager.category?.image)

        val rvItems = requireView().findViewById<RecyclerView>(R.id.rvItems)
        rvItems.setHasFixedSize(true)
        // The list is built once when the view is created; later changes go through the adapter's
        // replaceItems.
        rvItems.adapter = Level3Adapter(dataManager.getPagesByCategoryId(categoryArg.id))

        App.logLevel2SelectContent(categoryArg)

        requireView().findViewById<ImageView>(R.id.ivFind).setOnClickListener {
            findNavController().navigate(R.id.search)
        }
    }
}
