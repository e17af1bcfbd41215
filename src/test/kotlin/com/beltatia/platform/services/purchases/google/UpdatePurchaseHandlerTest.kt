/*
 * Tests UpdatePurchaseHandler with its real collaborators and a ReceiptValidationServer lambda
 * that answers valid according to paid. The server, the analytics object and the listener object
 * all append to events, so each test checks one ordered log of callbacks and server requests. The
 * server reads unfinished while handling a request, which shows whether the handler marked the
 * transaction before validating. products and unfinished are shared with ReceiptVerifier, so the
 * tests can read the verifier's results from them.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.beltatia.platform.services.purchases.BillingListener
import com.beltatia.platform.services.purchases.analytics.BillingAnalytics
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptAnswer
import com.beltatia.platform.services.purchases.google.verifier.ReceiptValidationServer
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.SubscriptionVerifier
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Drives the handler with its real collaborators; the server answers as [paid] says. */
class UpdatePurchaseHandlerTest {

    private val events = mutableListOf<String>()
    /**
     * By default every receipt is answered as not valid; a test reassigns paid to make some or all
     * skus valid.
     */
    private var paid: (String) -> Boolean = { false }
    private val products = PurchasedProductsManager()
    private val unfinished = UnfinishedTransactionsManager()
    private val server = ReceiptValidationServer { request ->
        val mark = if (request.sku in unfinished.unfinishedTransactions) " unfinished" else ""
        events += "server ${request.sku} stored=${request.checkStoredData}$mark"
        // Every answer carries an expire time of 99, which the restore test reads back from the
        // subscription.
        ReceiptAnswer(valid = paid(request.sku), expireTime = 99L)
    }
    private val receipts = ReceiptVerifier(server, products, unfinished)
    private val handler = UpdatePurchaseHandler(
        object : BillingAnalytics {
            override fun onRestoreFailed(resultCode: Int, reason: String) { events += "restoreFailed $resultCode $reason" }
            override fun onPaymentSucceeded(sku: String, orderId: String, purchaseTime: Long, gameProductId: String?) {
                events += "paymentSucceeded $sku"
            }
        },
        object : BillingListener {
            override fun onPurchasesRestoreFinished(success: Boolean, products: List<PurchaseCompat>) {
                events += "restoreFinished $success ${products.map { it.sku }}"
            }
            override fun onPaymentOk(sku: String, orderId: String) { events += "paymentOk $sku" }
        },
        SubscriptionVerifier(receipts), PurchaseVerifier(receipts), receipts, products, unfinished
    )

    /**
     * Defaults to a purchased one-time product; the order id is order-sku, e.g. order-gems.
     */
    private fun purchase(sku: String, type: String = BillingClient.ProductType.INAPP, state: Int = PurchaseCompat.PURCHASED) =
        PurchaseCompat("sig", type, "EUR", "order-$sku", "pkg", sku, 1L, state, "", false, "token-$sku", "{}", 0, originalPurchase = null)

    private val gems = purchase("gems")
    private val vip = purchase("vip", BillingClient.ProductType.SUBS)

    @Test
    fun okUpdateValidatesPurchasedOnesAndMarksThemUnfinishedUntilAnswered() {
        // coins is PENDING and leaves no event, so only purchased items are reported and
        // validated. In this call gems goes out with stored=false and vip with stored=true.
        handler.handlePurchasesUpdate(0, listOf(gems, purchase("coins", state = PurchaseCompat.PENDING), vip), false)

        assertEquals(listOf(
            "paymentSucceeded gems", "server gems stored=false unfinished",
            "paymentSucceeded vip", "server vip stored=true unfinished"
        ), events)
        // Invalid answers still take each sku off the unfinished list and add nothing to the owned
        // products.
        assertTrue(unfinished.unfinishedTransactions.isEmpty())
        assertEquals(emptyList<PurchaseCompat>(), products.purchasedProducts)
    }

    @Test
    fun restoreReportsOnceWithOwnedProductsOrFailsWhole() {
        // Every sku is now valid, so the restore should succeed with both products.
        paid = { true }
        handler.handlePurchasesUpdate(0, listOf(vip, gems), true)
        assertEquals(listOf(
            "server vip stored=true unfinished", "server gems stored=false unfinished", "restoreFinished true [vip, gems]"
        ), events)
        // The answer's expire time is written onto the subscription's purchase object.
        assertEquals(99L, vip.subscriptionExpireTime)

        events.clear()
        // Only vip is valid, so coins fails, and the whole restore reports false with an empty
        // list rather than just vip.
        paid = { it == "vip" }
        handler.handlePurchasesUpdate(0, listOf(vip, purchase("coins")), true)
        assertEquals(listOf(
            "server vip stored=true unfinished", "server coins stored=false unfinished", "restoreFinished false []"
        ), events)
    }

    @Test
    fun failedCodeFailsRestoreAndIsSilentOtherwise() {
        // Code 6 without restore produces no event. With restore it logs restoreFailed with reason
        // "failed", followed by restoreFinished false.
        handler.handlePurchasesUpdate(6, listOf(gems), false)
        handler.handlePurchasesUpdate(6, listOf(gems), true)
        assertEquals(listOf("restoreFailed 6 failed", "restoreFinished false []"), events)
    }

    @Test
    fun verifiedOneTimeProductSkipsValidationUnlessAlreadyOwned() {
        paid = { true }
        // With every answer valid, this first update makes gems and vip owned.
        handler.handlePurchasesUpdate(0, listOf(gems, vip), false)
        events.clear()

        // On the second update, the owned one-time gems is skipped with no event at all, while vip
        // is validated again, this time with stored=false.
        handler.handlePurchasesUpdate(0, listOf(gems, vip), false)
        assertEquals(listOf("server vip stored=false unfinished"), events)
        assertEquals(listOf(gems, vip), products.purchasedProducts)

        events.clear()
        // 7 is the billing ITEM_ALREADY_OWNED code; with isAlreadyOwned true, the owned gems is
        // reported and validated again.
        handler.handlePurchasesUpdate(7, listOf(gems), false, isAlreadyOwned = true)
        assertEquals(listOf("paymentSucceeded gems", "server gems stored=false unfinished"), events)
    }

    @Test
    fun processOKPurchaseReportsPaymentOkBeforeValidation() {
        // processOKPurchase is a suspend function, so the test runs it in runBlocking; it returns
        // the validation result.
        val valid = runBlocking { handler.processOKPurchase(gems, isPurchaseRestore = false, isAlreadyOwned = false) }

        assertEquals(false, valid)
        // onPaymentOk comes first, before analytics and the server request. The update paths above
        // log no paymentOk, so only this direct call produces it.
        assertEquals(listOf("paymentOk gems", "paymentSucceeded gems", "server gems stored=false unfinished"), events)
    }
}
