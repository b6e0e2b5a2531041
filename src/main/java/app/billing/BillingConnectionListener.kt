/*
 * Adapts the billing client's connection callbacks to one callback: a finished setup calls it with
 * null on OK, or with an Error naming the response code otherwise. A lost connection is only
 * logged, so the next queryPurchases finds the client not ready and connects again.
 */
package app.billing

import logging.Logger
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

class BillingConnectionListener internal constructor(
	private val onConnected: (Throwable?) -> Unit,
	private val billing: BillingSubscription
) : BillingClientStateListener {

	override fun onBillingServiceDisconnected() {
		Logger.v("BillingSubscription: connection disconnected")
	}

	override fun onBillingSetupFinished(billingResult: BillingResult) {
		when (billingResult.responseCode) {
			BillingClient.BillingResponseCode.OK -> {
				Logger.v("BillingSubscription: connection success")
				onConnected(null)
			}
			else -> {
				// The code name comes from the owning subscription's table, so unlisted codes read
				// UNKNOWN.
				val e = Error("Connection failed with ${billingResult.responseCode} - ${BillingSubscription.responseCodeName(billing, billingResult.responseCode)} ${billingResult.debugMessage}")
				Logger.v("BillingSubscription:  $e")
				onConnected(e)
			}
		}
	}

}
