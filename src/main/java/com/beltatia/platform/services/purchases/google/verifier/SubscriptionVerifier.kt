package com.beltatia.platform.services.purchases.google.verifier

import com.beltatia.platform.services.purchases.google.PurchaseCompat
import com.tfg.libs.core.Logger

/**
 * Validates the receipt of a subscription and fills in its state from the server's answer.
 */
class SubscriptionVerifier(private val receiptVerifier: ReceiptVerifier) {

    /**
     * [shouldCheckStoredData] asks the server to check the data it has stored for this
     * subscription too.
     */
    fun validateSubscription(
        purchase: PurchaseCompat,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean,
        shouldCheckStoredData: Boolean
    ): Boolean {
        val answer = receiptVerifier.verify(purchase, shouldCheckStoredData)
        if (answer.valid) {
            purchase.subscriptionExpireTime = answer.expireTime
            purchase.isFreeTrial = answer.isFreeTrial
            purchase.isUpgraded = answer.isUpgraded
            purchase.cancellationDateTime = answer.cancellationDateTime
            purchase.account = answer.account
        }
        Logger.log(this, "validateSubscription ${purchase.sku} restore: $isPurchaseRestore alreadyOwned: $isAlreadyOwned valid: ${answer.valid}")
        return answer.valid
    }
}
