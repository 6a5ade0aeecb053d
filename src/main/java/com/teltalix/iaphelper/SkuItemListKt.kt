package com.teltalix.iaphelper

import com.android.billingclient.api.r

/**
 * Wraps each element in a SkuItem and keeps the order; an empty list gives an empty list.
 */
fun List<r>.toSkuItemList(): List<SkuItem> {
    return map { SkuItem(it) }.toList()
}
