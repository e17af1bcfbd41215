package com.beltatia.platform.services.purchases.google

/**
 * The products the player owns, as verified purchases.
 */
class PurchasedProductsManager {

    private val products = mutableListOf<PurchaseCompat>()

    val purchasedProducts: List<PurchaseCompat>
        @Synchronized get() = products.toList()

    /**
     * Adds [purchase] unless an equal one (same orderId, sku and purchaseTime) is owned already.
     */
    @Synchronized
    fun addPurchase(purchase: PurchaseCompat) {
        if (purchase !in products) products.add(purchase)
    }
}
