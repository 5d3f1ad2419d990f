package com.android.billingclient.api

/**
 * Stand-in for Google Play Billing, which no registry here serves. The store is a service that is
 * not rebuilt: this one answers as for an unpaid user, with no purchases, and a purchase that
 * can't be made. Only a test's own call to [ownedProducts] gives it an owned product.
 */
object BillingClient {
    const val OK = 0
    const val BILLING_UNAVAILABLE = 3

    /** Product ids this user owns: none, unless a test adds one. */
    val ownedProducts = mutableSetOf<String>()

    fun startConnection(onSetupFinished: (Int) -> Unit) = onSetupFinished(OK)

    fun queryPurchases(onResult: (List<String>) -> Unit) = onResult(ownedProducts.toList())

    /**
     * productId is ignored and every call returns BILLING_UNAVAILABLE, so no purchase flow is ever
     * shown, unlike the Play store.
     */
    fun launchBillingFlow(productId: String): Int = BILLING_UNAVAILABLE
}
