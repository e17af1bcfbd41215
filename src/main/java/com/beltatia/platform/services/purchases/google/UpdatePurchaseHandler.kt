/*
 * Takes billing results carrying purchase lists and validates each purchased item, sending
 * subscriptions to subscriptionVerifier and one-time products to purchaseVerifier. One-time
 * products already verified and not pending are recorded directly. handlePurchasesUpdate starts
 * one async validation per purchase, waits for all of them, and then reports restores to
 * billingListener. Validation shares state through several collaborators: it records the SKU with
 * unfinishedTransactionsManager, checks receiptVerifier.verifiedPurchases to decide what to skip,
 * and adds repeated subscription ids to alreadyProcessedPurchases.
 */
package com.beltatia.platform.services.purchases.google

import com.tfg.libs.core.Logger
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.SubscriptionVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class UpdatePurchaseHandler(
    private val billingAnalytics: BillingAnalytics,
    internal val billingListener: BillingListener,
    private val subscriptionVerifier: SubscriptionVerifier,
    private val purchaseVerifier: PurchaseVerifier,
    private val receiptVerifier: ReceiptVerifier,
    internal val purchasedProductsManager: PurchasedProductsManager,
    private val unfinishedTransactionsManager: UnfinishedTransactionsManager
) {

    /**
     * Holds ids in the orderId/token form, added when a subscription arrives that receiptVerifier
     * has already verified; this class only ever adds to it.
     */
    val alreadyProcessedPurchases = mutableSetOf<String>()

    fun handlePurchasesUpdate(
        resultCode: Int,
        purchasesList: List<PurchaseCompat>,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean = false
    ) {
        Logger.log(this, "handlePurchasesUpdate resultCode: ${BillingResponse.getByCode(resultCode).label}")

        // A result code of 0 means success, and isAlreadyOwned also sends the list through
        // validation whatever the code.
        if (resultCode == 0 || isAlreadyOwned) {
            // The unconfined dispatcher runs on the caller's thread until the first suspension, so
            // this method can return before validation has finished.
            CoroutineScope(Dispatchers.Unconfined).launch {
                val validationJobs = mutableListOf<Deferred<Boolean>>()

                // Purchases in any state other than PURCHASED get no job. An empty list therefore
                // yields no results, and a restore then reports success.
                purchasesList.forEach { purchase ->
                    if (purchase.purchaseState == PurchaseCompat.PURCHASED) {
                        validationJobs.add(
                            async {
                                validate(
                                    purchase = purchase,
                                    isPurchaseRestore = isPurchaseRestore,
                                    isAlreadyOwned = isAlreadyOwned
                                )
                            }
                        )
                    }
                }

                val jobsResults = validationJobs.awaitAll()
                // Any false result fails the restore with an empty list, for example results
                // [true, false]; already-owned updates report nothing here.
                if (isPurchaseRestore && !isAlreadyOwned) {
                    if (jobsResults.contains(false)) {
                        billingListener.onPurchasesRestoreFinished(false, emptyList())
                    } else {
                        billingListener.onPurchasesRestoreFinished(
                            true,
                            purchasedProductsManager.purchasedProducts
                        )
                    }
                }
            }
        } else if (isPurchaseRestore) {
            // A failed code outside a restore is only logged.
            billingAnalytics.onRestoreFailed(resultCode, "failed")
            billingListener.onPurchasesRestoreFinished(false, emptyList())
        }
    }

    /**
     * Tells the listener that payment is OK before validating, and returns the validation result.
     */
    internal suspend fun processOKPurchase(
        purchase: PurchaseCompat,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean
    ): Boolean {
        billingListener.onPaymentOk(purchase.sku, purchase.orderId)
        return validate(purchase, isPurchaseRestore, isAlreadyOwned)
    }

    private suspend fun validate(
        purchase: PurchaseCompat,
        isPurchaseRestore: Boolean,
        isAlreadyOwned: Boolean
    ): Boolean {
        // Matches by id, not by equals.
        val isAlreadyVerified = receiptVerifier.verifiedPurchases.any { it.id == purchase.id }

        return if (purchase.isSubscription) {
            // A subscription is saved as unfinished before it is verified, even when it was
            // already verified.
            unfinishedTransactionsManager.saveUnfinishedTransaction(purchase.sku)
            if (!isAlreadyVerified) {
                sendPaymentSucceededEvent(purchase, isPurchaseRestore)
            } else {
                alreadyProcessedPurchases.add(purchase.id)
            }
            // Stored data is skipped only for a subscription that was already verified and is not
            // being restored.
            subscriptionVerifier.validateSubscription(
                purchase,
                isPurchaseRestore,
                isAlreadyOwned,
                shouldCheckStoredData = !isAlreadyVerified || isPurchaseRestore
            )
        } else {
            val isTransactionUnfinished =
                unfinishedTransactionsManager.unfinishedTransactions.contains(purchase.sku)

            when {
                // Only a purchase that is verified, has no unfinished transaction for its SKU and
                // is not already owned is recorded directly and counted as success. Every other
                // purchase goes through the verifier, whose result decides.
                isAlreadyVerified && !isTransactionUnfinished && !isAlreadyOwned -> {
                    purchasedProductsManager.addPurchase(purchase)
                    true
                }
                else -> {
                    unfinishedTransactionsManager.saveUnfinishedTransaction(purchase.sku)
                    sendPaymentSucceededEvent(purchase, isPurchaseRestore)
                    purchaseVerifier.validatePurchase(purchase, isPurchaseRestore, isAlreadyOwned)
                }
            }
        }
    }

    /**
     * The payment event is not sent during a restore.
     */
    private fun sendPaymentSucceededEvent(purchase: PurchaseCompat, isPurchaseRestore: Boolean) {
        if (!isPurchaseRestore) {
            billingAnalytics.onPaymentSucceeded(
                purchase.sku,
                purchase.orderId,
                purchase.purchaseTime,
                purchase.gameProductId
            )
        }
    }

}
