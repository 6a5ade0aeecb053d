package com.teltalix.iaphelper

import com.android.billingclient.api.SkuDetails

/**
 * One donate product as billing describes it.
 */
data class SkuItem(val skuDetails: SkuDetails)
