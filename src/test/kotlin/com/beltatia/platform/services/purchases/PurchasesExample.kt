/*
 * A runnable main that wires UpdatePurchaseHandler to its real verifiers and managers and to the
 * default ReceiptValidationServer. It then feeds the handler a purchase update followed by a
 * restore and prints each analytics and listener callback. ReceiptVerifier and the handler share
 * one PurchasedProductsManager and one UnfinishedTransactionsManager. So the restore runs against
 * whatever state the update left behind.
 */
package com.beltatia.platform.services.purchases

import com.android.billingclient.api.BillingClient
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.UnfinishedTransactionsManager
import com.beltatia.platform.services.purchases.google.UpdatePurchaseHandler
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptValidationServer
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.SubscriptionVerifier

/**
 * Feeds the handler a purchase update and a restore of a subscription and a one-time product, with
 * the receipt server as it is (every receipt "not valid"). Prints what the listener and the
 * analytics receive.
 */
fun main() {
    // gems is a one-time product (INAPP) and vip is a subscription (SUBS), so both verifier paths
    // get exercised.
    val gems = purchase("gems", BillingClient.ProductType.INAPP)
    val vip = purchase("vip", BillingClient.ProductType.SUBS)
    val handler = handler(ReceiptValidationServer())
    println("-- purchase update: gems")
    // 0 is the billing OK response code; with isPurchaseRestore false, this goes through the
    // payment path.
    handler.handlePurchasesUpdate(0, listOf(gems), isPurchaseRestore = false)
    println("-- restore: vip, gems")
    // The restore lists gems again after the update has already handled it.
    handler.handlePurchasesUpdate(0, listOf(vip, gems), isPurchaseRestore = true)
}

/**
 * The products and unfinished managers are passed to both ReceiptVerifier and the handler, so the
 * verifier's changes show up in the handler.
 */
private fun handler(server: ReceiptValidationServer): UpdatePurchaseHandler {
    val products = PurchasedProductsManager()
    val unfinished = UnfinishedTransactionsManager()
    val receipts = ReceiptVerifier(server, products, unfinished)
    val analytics = object : BillingAnalytics {
        override fun onRestoreFailed(resultCode: Int, reason: String) =
            println("analytics: onRestoreFailed($resultCode, $reason)")
        override fun onPaymentSucceeded(sku: String, orderId: String, purchaseTime: Long, gameProductId: String?) =
            println("analytics: onPaymentSucceeded($sku, $orderId, $purchaseTime, $gameProductId)")
    }
    val listener = object : BillingListener {
        override fun onPurchasesRestoreFinished(success: Boolean, products: List<PurchaseCompat>) =
            println("listener: onPurchasesRestoreFinished($success, ${products.map { it.sku }})")
        override fun onPaymentOk(sku: String, orderId: String) = println("listener: onPaymentOk($sku, $orderId)")
    }
    return UpdatePurchaseHandler(
        analytics, listener, SubscriptionVerifier(receipts), PurchaseVerifier(receipts), receipts, products, unfinished
    )
}

/**
 * Every purchase is in the PURCHASED state with a fixed purchase time. Order id, token and
 * gameProductId all come from the sku, e.g. sku gems gives GPA.gems, token-gems and game.gems.
 */
private fun purchase(sku: String, type: String) = PurchaseCompat(
    "signature", type, "EUR", "GPA.$sku", "com.example.game", sku, 1_700_000_000_000L, PurchaseCompat.PURCHASED,
    "", false, "token-$sku", "{}", 0, gameProductId = "game.$sku", originalPurchase = null
)
