package com.ixriza.sdk.user.ui

/**
 * Click on an item of a list (third-party types, cached accounts)
 */
interface ItemClickListener<T> {
    fun onItemClicked(position: Int, item: T)
}
