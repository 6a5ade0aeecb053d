package com.teltalix.iaphelper

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams

/**
 * Donations through Play billing. Connects when the lifecycle is created and ends the connection
 * when it is destroyed. Once connected, the donate products are queried and the callback hears
 * whether donating can be offered, with the products found; it hears false when setup fails or
 * the connection is lost.
 */
class IapHelper(
    private val context: Context,
    lifecycle: Lifecycle,
    private val callback: (showDonate: Boolean, skus: List<SkuItem>) -> Unit
) : DefaultLifecycleObserver, BillingClientStateListener, PurchasesUpdatedListener {

    private val billingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases()
        .build()
    private var skus: List<SkuItem> = emptyList()

    val isConnected: Boolean
        get() = billingClient.isReady

    init {
        lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        billingClient.startConnection(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        billingClient.endConnection()
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            callback(false, emptyList())
            return
        }
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(context.resources.getStringArray(ArrayIds.donate_product_ids).toList())
            .setType(BillingClient.SkuType.INAPP)
            .build()
        billingClient.querySkuDetailsAsync(params) { skuResult, details ->
            if (skuResult.responseCode == BillingClient.BillingResponseCode.OK) {
                skus = details.orEmpty().toSkuItemList()
            }
            callback(isConnected && skus.isNotEmpty(), skus)
        }
    }

    override fun onBillingServiceDisconnected() {
        callback(false, emptyList())
    }

    /**
     * Offers the donate products by name and launches the purchase of the one picked. Without a
     * connection, or when the picked product was not found, the setup error dialog shows instead.
     */
    fun startBillingFlow(activity: Activity) {
        if (!isConnected) {
            showSetupError(activity)
            return
        }
        val productIds = activity.resources.getStringArray(ArrayIds.donate_product_ids)
        AlertDialog.Builder(activity)
            .setTitle(StringIds.donate_choose_title)
            .setItems(activity.resources.getStringArray(ArrayIds.donate_names)) { _, which ->
                val sku = skus.firstOrNull { it.skuDetails.sku == productIds[which] }
                if (sku == null) {
                    showSetupError(activity)
                } else {
                    val params = BillingFlowParams.newBuilder().setSkuDetails(sku.skuDetails).build()
                    billingClient.launchBillingFlow(activity, params)
                }
            }
            .setNegativeButton(StringIds.cancel, null)
            .show()
    }

    /**
     * Donations are consumed once paid, so the same product can be donated again.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        purchases?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }?.forEach {
            val params = ConsumeParams.newBuilder().setPurchaseToken(it.purchaseToken).build()
            billingClient.consumeAsync(params) { _, _ -> }
        }
    }

    private fun showSetupError(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(StringIds.error_donate_setup_title)
            .setMessage(StringIds.error_donate_setup_message)
            .setPositiveButton(StringIds.ok, null)
            .show()
    }
}
