// Stand-in for the receipt-validation server the purchase verifiers ask (a billing service that isn't here).
// It answers "not valid" (unpaid) to every receipt. Only code in this module's tests can pass another [answer] (the constructor is internal).
package com.beltatia.platform.services.purchases.google.verifier

class ReceiptValidationServer internal constructor(
    private val answer: (ReceiptRequest) -> ReceiptAnswer
) {
    constructor() : this({ ReceiptAnswer(valid = false) })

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
