@file:JvmName("Level1Kt")

package com.alsavo.tvoepravo.views.home

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

/**
 * DiskCacheStrategy.ALL keeps both the original and the transformed image on disk. A null url is
 * passed straight to Glide.
 */
fun ImageView._load(url: String?) {
    Glide
        .with(this)
        .setDefaultRequestOptions(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
        .load(url)
        .into(this)
}

/**
 * Same as the url version, for a resource id.
 */
fun ImageView._load(id: Int) {
    Glide
        .with(this)
        .setDefaultRequestOptions(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
        .load(id)
        .into(this)
}
