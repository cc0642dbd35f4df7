/*
 * Shows the top-level categories of the active segment and routes a chosen category onward.
 * onViewCreated fills the header, list, search button and logo from dataManager, and on first
 * creation forwards a category deeplink from the activity intent to Level2. A click stores the
 * category as the active level-1 one, then navigates to Level2 for parent categories or to Level3
 * for the others, passing it under the CATEGORY_ARG key that Level2 reads. The two _load
 * extensions load an image URL or a resource into an ImageView with full disk caching.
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
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Category
import com.alsavo.tvoepravo.views.BaseFragment

class Level1 : BaseFragment(), OnItemClickListener<Category> {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_level1, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a segment the view stays unfilled: there is no list, no search click and no
        // logo.
        val segment = dataManager.segment ?: return
        requireView().findViewById<TextView>(R.id.tvHeader).text = segment.title
        requireView().findViewById<RecyclerView>(R.id.rvItems).run {
            setHasFixedSize(true)
            adapter = Level1Adapter(dataManager.getAllParentCategoriesBySegmentId(segment.id), this@Level1)
        }

        // Skipped when restoring state, so a recreated fragment does not navigate a second time.
        if (savedInstanceState == null) {
            catchCategoryDeeplink()
        }
        requireView().findViewById<ImageView>(R.id.ivFind).setOnClickListener {
            findNavController().navigate(R.id.search)
        }
        // The bundled logo for the segment is only a placeholder, shown until the file at the
        // segment's URL loads.
        val logo = when {
            dataManager.isSegment1() -> R.mipmap.logos1
            dataManager.isSegment2() -> R.mipmap.logos2
            dataManager.isSegment3() -> R.mipmap.logos3
            dataManager.isSegment4() -> R.mipmap.logos4
            dataManager.isSegment5() -> R.mipmap.logos5
            else -> R.mipmap.logos_main
        }
        Glide.with(this)
            .load(dataManager.getFileURLbySegmentID(segment.id))
            .placeholder(logo)
            .into(requireView().findViewById(R.id.ivLogo))
    }

    /**
     * Opens Level2 for a Category passed as the activity's "category" extra, once: the extra is
     * removed, so coming back to this list does not open it again. Returns false when the extra is
     * absent or is not a Category.
     */
    private fun catchCategoryDeeplink(): Boolean {
        val category = activity?.intent?.getSerializableExtra("category") as? Category ?: return false
        activity?.intent?.removeExtra("category")
        val args = bundleOf("CATEGORY_ARG" to category)
        findNavController().navigate(R.id.action_level1_to_level2, args)
        return true
    }

    override fun onItemClick(category: Category) {
        // Stored before navigating, for both parent and leaf categories.
        dataManager.setActiveLevel1Category(category)
        if (dataManager.isParentCategory(category)) {
            gotoLevel2(category)
        } else {
            gotoLevel3(category)
        }
    }

    private fun gotoLevel3(category: Category) {
        val args = bundleOf("CATEGORY_ARG" to category)
        findNavController().navigate(R.id.action_level1_to_level3, args)
    }

    private fun gotoLevel2(category: Category) {
        val args = bundleOf("CATEGORY_ARG" to category)
        findNavController().navigate(R.id.action_level1_to_level2, args)
    }

}

/**
 * DiskCacheStrategy.ALL keeps both the source and the transformed image on disk; the options are
 * set on the request manager for this view.
 */
fun ImageView._load(url: String?) {
    Glide
        .with(this)
        .setDefaultRequestOptions(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
        .load(url)
        .into(this)
}

fun ImageView._load(id: Int) {
    Glide
        .with(this)
        .setDefaultRequestOptions(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
        .load(id)
        .into(this)
}
