package com.beltatia.platform.services.purchases

/**
 * The receipt environment a purchase belongs to: a real store purchase or a test one.
 */
enum class ReceiptType {
    PRODUCTION,
    SANDBOX
}
