/*
 * Wraps a Play Billing purchase with extra validation state such as retry count, subscription
 * expiry and receipt type. Its id joins order id and token, and its equality follows a hash of
 * order id, SKU and purchase time.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.beltatia.platform.services.purchases.ReceiptType

data class PurchaseCompat(
    val signature: String,
    val itemType: String,
    val currencyCode: String,
    val orderId: String,
    val packageName: String,
    val sku: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val developerPayload: String,
    val isAcknowledged: Boolean,
    val token: String,
    val originalJson: String,
    var validationRetryCount: Int,
    var subscriptionExpireTime: Long = 0L,
    var isFreeTrial: Boolean = false,
    var account: String = "",
    var isUpgraded: Boolean = false,
    var cancellationDateTime: Long = 0L,

    var receiptType: ReceiptType = ReceiptType.PRODUCTION,

    var gameProductId: String? = null,

    private val originalPurchase: Purchase?
) {

    /**
     * Joins the order id and token with a slash, for example "A1" and "tk" give "A1/tk";
     * UpdatePurchaseHandler matches verified and processed purchases by this id.
     */
    val id: String
        get() = "$orderId/$token"

    val isSubscription
        get() = itemType == BillingClient.ProductType.SUBS

    /**
     * Values compared against purchaseState; UpdatePurchaseHandler validates only purchases in the
     * PURCHASED state.
     */
    companion object {
        const val PURCHASED = 0
        const val CANCELED = 1
        const val REFUNDED = 2
        const val PENDING = 4
    }

    /**
     * Hashes the concatenated string, so orderId "A", sku "b" and purchaseTime 5 hash "Ab5".
     */
    override fun hashCode() = (orderId + sku + purchaseTime).hashCode()

    /**
     * Compares only hash codes, so any object whose hashCode matches counts as equal.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && hashCode() == other.hashCode()
    }
}
