/*
 * Shows the child categories of the Category passed in its arguments and navigates deeper from
 * them. Its header title comes from that argument, while the list comes from dataManager by the
 * argument's id. Choosing a child opens another Level2 if the child has children of its own, or
 * Level3 otherwise, each time passing the child under CATEGORY_ARG.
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

class Level2 : BaseFragment(), onGotoListener<Category> {

    /**
     * Read on first use; the arguments must hold a Category under CATEGORY_ARG, as built by
     * getBundle or by the navigation calls here.
     */
    private val categoryArg by lazy { arguments?.getSerializable(CATEGORY_ARG) as Category }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_level2, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tvHeader).text = categoryArg.title
        // The header image comes from dataManager.category, not categoryArg, and may be null.
        requireView().findViewById<ImageView>(R.id.ivHeader)._load(dataManager.category?.image)
        requireView().findViewById<RecyclerView>(R.id.rvItems).run {
            setHasFixedSize(true)
            adapter = Level2Adapter(dataManager.getAllCategoriesByParentsId(categoryArg.id), this@Level2)
        }
        App.logLevel1SelectContent(categoryArg)
        requireView().findViewById<ImageView>(R.id.ivFind).setOnClickListener { findNavController().navigate(R.id.search) }
    }

    /**
     * The level argument is not used; only whether the category is a parent decides the target.
     */
    override fun onGoto(category: Category, level: Level) {
        if (dataManager.isParentCategory(category)) {
            gotoLevel2(category)
        } else {
            gotoLevel3(category)
        }
    }

    fun gotoLevel3(category: Category) = findNavController().navigate(
        R.id.action_level2_to_level3,
        bundleOf(CATEGORY_ARG to category))

    /**
     * Navigates from Level2 to Level2, opening a fresh screen for the nested parent category.
     */
    private fun gotoLevel2(category: Category) = findNavController().navigate(
        R.id.action_level2_to_level2,
        bundleOf(CATEGORY_ARG to category))

    companion object {
        const val CATEGORY_ARG = "CATEGORY_ARG"
        fun getBundle(category: Category) = bundleOf(CATEGORY_ARG to category)
    }
}
