package com.beltatia.platform.services.purchases.analytics

/**
 * Billing analytics events. None is sent for the purchases found by a restore.
 */
interface BillingAnalytics {

    fun onRestoreFailed(resultCode: Int, reason: String)

    fun onPaymentSucceeded(sku: String, orderId: String, purchaseTime: Long, gameProductId: String?)
}
