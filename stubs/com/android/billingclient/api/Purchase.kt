// Stand-in for Play Billing's com.android.billingclient.api.Purchase: an opaque handle, no member is used.
package com.android.billingclient.api

class Purchase
