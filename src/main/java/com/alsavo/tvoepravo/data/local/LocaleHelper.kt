package com.alsavo.tvoepravo.data.local

private const val SELECTED_LANGUAGE = "LOCALE_HELPER_SELECTED_LANGUAGE"
