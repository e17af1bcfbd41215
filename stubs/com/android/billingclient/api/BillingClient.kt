// Stand-in for Play Billing's com.android.billingclient.api.BillingClient (only its product-type constants).
package com.android.billingclient.api

class BillingClient {

    object ProductType {
        const val SUBS = "subs"
        const val INAPP = "inapp"
    }
}
