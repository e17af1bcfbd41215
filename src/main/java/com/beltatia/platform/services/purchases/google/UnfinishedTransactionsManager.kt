package com.beltatia.platform.services.purchases.google

/**
 * The skus whose validation has started and not yet completed.
 */
class UnfinishedTransactionsManager {

    private val skus = mutableSetOf<String>()

    val unfinishedTransactions: Set<String>
        @Synchronized get() = skus.toSet()

    @Synchronized
    fun saveUnfinishedTransaction(sku: String) {
        skus.add(sku)
    }

    /**
     * Called when the validation of [sku] has completed, whatever its result.
     */
    @Synchronized
    fun removeUnfinishedTransaction(sku: String) {
        skus.remove(sku)
    }
}
