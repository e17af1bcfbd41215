package com.beltatia.platform.services.purchases

import com.beltatia.platform.services.purchases.google.PurchaseCompat

/**
 * The game's listener for purchase results.
 */
interface BillingListener {

    /**
     * Sent once per restore: [success] with the products the player owns, or false with an
     * empty list.
     */
    fun onPurchasesRestoreFinished(success: Boolean, products: List<PurchaseCompat>)

    /**
     * The store reported the payment of [sku] as done; sent before the receipt is validated.
     */
    fun onPaymentOk(sku: String, orderId: String)
}
