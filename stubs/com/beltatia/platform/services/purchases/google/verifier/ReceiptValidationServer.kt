// Stand-in for the receipt-validation server the purchase verifiers ask (a billing service that isn't here).
// It answers "not valid" (unpaid) to every receipt. Production code never passes [answer]; only tests do.
package com.beltatia.platform.services.purchases.google.verifier

class ReceiptValidationServer(
    private val answer: (ReceiptRequest) -> ReceiptAnswer = { ReceiptAnswer(valid = false) }
) {
    fun validate(request: ReceiptRequest): ReceiptAnswer = answer(request)
}

data class ReceiptRequest(
    val packageName: String,
    val sku: String,
    val token: String,
    val isSubscription: Boolean,
    val checkStoredData: Boolean
)

data class ReceiptAnswer(
    val valid: Boolean,
    val sandbox: Boolean = false,
    val expireTime: Long = 0L,
    val isFreeTrial: Boolean = false,
    val isUpgraded: Boolean = false,
    val cancellationDateTime: Long = 0L,
    val account: String = ""
)
