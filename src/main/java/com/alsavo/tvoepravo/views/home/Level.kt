/*
 * Names the three category list depths and the article view.
 */
package com.alsavo.tvoepravo.views.home

enum class Level {
    First, Second, Third,
    Article
}
