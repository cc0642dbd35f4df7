package com.alsavo.tvoepravo.data

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Gives each <img> an empty drawable at once and fills it when Glide has loaded the picture; the
 * text is then set again so the TextView lays out the new size.
 */
class HTMLImageLoader(private val context: Context, private val textView: TextView) : Html.ImageGetter {

    override fun getDrawable(source: String?): Drawable {
        val drawable = LevelListDrawable()
        Glide.with(context).load(source).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                drawable.addLevel(1, 1, resource)
                drawable.level = 1
                drawable.setBounds(0, 0, resource.intrinsicWidth, resource.intrinsicHeight)
                textView.text = textView.text
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
        return drawable
    }
}
