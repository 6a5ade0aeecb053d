/*
 * Wraps each SkuDetails in a SkuItem, keeping the list's order.
 */
package com.teltalix.iaphelper

import com.android.billingclient.api.SkuDetails

fun List<SkuDetails>.toSkuItemList(): List<SkuItem> {
    return map { SkuItem(it) }.toList()
}
