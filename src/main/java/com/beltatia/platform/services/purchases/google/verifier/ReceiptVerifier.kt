package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.ReceiptType
import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.UnfinishedTransactionsManager

/**
 * Checks purchase receipts with the receipt-validation server and keeps the verified purchases.
 */
class ReceiptVerifier(
    private val server: ReceiptValidationServer,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val unfinishedTransactionsManager: UnfinishedTransactionsManager
) {

    private val verified = mutableListOf<PurchaseCompat>()

    /**
     * The purchases whose receipt the server found valid, one per [PurchaseCompat.id].
     */
    val verifiedPurchases: List<PurchaseCompat>
        @Synchronized get() = verified.toList()

    /**
     * Asks the server about [purchase]. A valid receipt records the purchase as verified and
     * owned. Once the server has answered, the sku's unfinished mark is cleared.
     */
    fun verify(purchase: PurchaseCompat, checkStoredData: Boolean): ReceiptAnswer {
        val answer = server.validate(
            ReceiptRequest(purchase.packageName, purchase.sku, purchase.token, purchase.isSubscription, checkStoredData)
        )
        if (answer.valid) {
            purchase.receiptType = if (answer.sandbox) ReceiptType.SANDBOX else ReceiptType.PRODUCTION
            synchronized(this) {
                verified.removeAll { it.id == purchase.id }
                verified.add(purchase)
            }
            purchasedProductsManager.addPurchase(purchase)
        }
        unfinishedTransactionsManager.removeUnfinishedTransaction(purchase.sku)
        return answer
    }
}
