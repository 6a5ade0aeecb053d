package com.teltalix.unnotification.ui.search

/**
 * Data model for an application category item
 */
data class CategoryItem(val category: String, var checked: Boolean)
