/*
 * Validates a one-time product by having ReceiptVerifier ask the server without the stored-data
 * check. The two flags only go into the log line, with the result.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.tfg.libs.core.Logger

/**
 * Validates the receipt of a one-time product.
 */
class PurchaseVerifier(private val receiptVerifier: ReceiptVerifier) {

    fun validatePurchase(purchase: PurchaseCompat, isPurchaseRestore: Boolean, isAlreadyOwned: Boolean): Boolean {
        // A valid answer has already recorded the purchase as verified and owned inside verify, so
        // only the boolean is kept here.
        val valid = receiptVerifier.verify(purchase, checkStoredData = false).valid
        Logger.log(this, "validatePurchase ${purchase.sku} restore: $isPurchaseRestore alreadyOwned: $isAlreadyOwned valid: $valid")
        return valid
    }
}
