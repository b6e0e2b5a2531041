/*
 * Wraps a Play Billing client for subscriptions. queryPurchases reports the owned subscriptions
 * whose SKU is in skuList and connects first when the client is not ready; purchase updates from
 * the client flow through handlePurchasesUpdated into the optional onPurchaseUpdated callback.
 * Both paths deliver a Result, and their failures carry an Error naming the response code. In test
 * mode queryPurchases skips the client and returns one built-in purchase.
 * BillingConnectionListener reports the connection outcome back here.
 */
package app.billing

import android.content.Context
import android.os.Handler
import logging.Logger
import app.tracking.Clock
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

class BillingSubscription(
	val context: Context,
	val skuList: List<String>,
	val onPurchaseUpdated: ((Result<List<Purchase>>) -> Unit)?
) {

	/**
	 * Purchase updates from the client go to handlePurchasesUpdated together with this instance,
	 * which supplies onPurchaseUpdated.
	 */
	private val billingClient: BillingClient =
		BillingClient.newBuilder(context)
			.enablePendingPurchases()
			.setListener { billingResult, purchases -> handlePurchasesUpdated(this, billingResult, purchases) }
			.build()

	fun queryPurchases(callback: (Result<List<Purchase>>) -> Unit) {

		// In test mode the callback runs at once, on the calling thread, with one purchase whose
		// JSON names the debug monthly SKU.
		if (Clock.isTestMode(context)) {
			{
				val purchase = Purchase("{sku:${DEBUG_MONTHLY_SKU.sku}}", "")
				callback(Result.success(listOf(purchase)))
			}.invoke()
			return
		}

		// Outside test mode every result is posted to the main thread, so the callback runs there
		// whatever thread produced the result.
		val listener: (Result<List<Purchase>>) -> Unit = { result ->
			Handler(context.mainLooper).post {
				callback(result)
			}
		}

		if (!billingClient.isReady) {

			// After a successful connection the method calls itself again with the client now
			// ready; that call wraps listener once more, so the result still reaches the callback
			// on the main thread.
			this.startConnection { error ->
				if (error != null) {
					listener(Result.failure(error))
				} else {
					this.queryPurchases(listener)
				}
			}

		} else {

			val res = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
			val purchases = res.purchasesList
			if (res.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
				// Only purchases whose first SKU is in skuList are kept. For example, with skuList
				// [a], a purchase for b is dropped, and an empty kept list is still a success.
				listener(Result.success(purchases.filter { purchase ->
					skuList.contains(purchase.skus.first())
				}))
			} else {

				val e = Error("Local purchases list failed with ${res.billingResult.responseCode} - ${responseCodeToString(res.billingResult.responseCode)} ${res.billingResult.debugMessage}")
				Logger.v("BillingSubscription: ${e}")
				listener(Result.failure(e))
			}
		}
	}

	private fun startConnection(onConnected: (Throwable?) -> Unit) {
		Logger.v("BillingSubscription: start connection")
		billingClient.startConnection(
			BillingConnectionListener(onConnected, this)
		)
	}

	/**
	 * Any code not listed here, such as 4, maps to UNKNOWN.
	 */
	private fun responseCodeToString(code: Int): String {

		return when (code) {
			-3 -> "SERVICE_TIMEOUT"
			-2 -> "FEATURE_NOT_SUPPORTED"
			-1 -> "SERVICE_DISCONNECTED"
			0 -> "OK"
			1 -> "USER_CANCELED"
			2 -> "SERVICE_UNAVAILABLE"
			3 -> "BILLING_UNAVAILABLE"
			5 -> "DEVELOPER_ERROR"
			6 -> "ERROR"
			7 -> "ITEM_ALREADY_OWNED"
			8 -> "ITEM_NOT_OWNED"

			else -> "UNKNOWN"
		}
	}

	companion object {

		/**
		 * Lets BillingConnectionListener use the private code table of the given instance.
		 */
		fun responseCodeName(billing: BillingSubscription, code: Int): String {
			return billing.responseCodeToString(code)
		}

		private val DEBUG_MONTHLY_SKU = SkuDetails("{productId:'optimize_monthly_plan',type:0,price:'$12.99',title:'DEBUG',description:'Less than the price of a single book. Access to exclusive content. Cancel anytime.',subscriptionPeriod:'P1M',freeTrialPeriod:'P2W'}")
		private val DEBUG_ANNUAL_SKU = SkuDetails("{productId:'optimize_annual_plan',type:0,price:'$95.99',title:'DEBUG',description:'Access to exclusive and unlimited Lumora content. Cancel anytime.',subscriptionPeriod:'P1Y',freeTrialPeriod:'P2W'}")

		/**
		 * OK with a null or empty list is reported as a failure. ITEM_ALREADY_OWNED re-queries the
		 * owned subscriptions and reports them, again treating an empty list as a failure. Any
		 * other code becomes a failure. With no onPurchaseUpdated set, every outcome goes nowhere.
		 */
		private fun handlePurchasesUpdated(subscription: BillingSubscription, billingResult: BillingResult, purchases: MutableList<Purchase>?) {

			when (billingResult.responseCode) {
				BillingClient.BillingResponseCode.OK -> {
					if (purchases.isNullOrEmpty()) {
						val e = Error("Purchase failed with no error")
						Logger.v("BillingSubscription: $e")
						subscription.onPurchaseUpdated?.invoke(Result.failure(e))
					} else {
						Logger.v("BillingSubscription: purchase succeeded $purchases")
						subscription.onPurchaseUpdated?.invoke(Result.success(purchases))
					}
				}
				BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
					Logger.v("BillingSubscription: subscription already active")
					subscription.queryPurchases { result ->
						val exception = result.exceptionOrNull()
						if (exception == null) {

							val list = result.getOrNull()!!

							if (list.isEmpty()) {
								val e = Error("Subscription already active but purchases list is empty")
								subscription.onPurchaseUpdated?.invoke(Result.failure(e))
							} else {
								subscription.onPurchaseUpdated?.invoke(Result.success(list))
							}

						} else {
							subscription.onPurchaseUpdated?.invoke(Result.failure(exception))
						}
					}
				}
				BillingClient.BillingResponseCode.USER_CANCELED -> {
					val e = Error("Purchase has been canceled by the user")
					Logger.v("BillingSubscription: $e")
					subscription.onPurchaseUpdated?.invoke(Result.failure(e))
				}
				else -> {
					val e = Error("Purchase failed with ${billingResult.responseCode} - ${subscription.responseCodeToString(billingResult.responseCode)} ${billingResult.debugMessage}")
					Logger.v("BillingSubscription: $e")
					subscription.onPurchaseUpdated?.invoke(Result.failure(e))
				}
			}

		}

	}

	/**
	 * Collects the constructor arguments; onPurchaseUpdated defaults to null, and then purchase
	 * updates reach no caller.
	 */
	data class Builder(
		val context: Context,
		val skuList: List<String>,
		private var onPurchaseUpdated: ((Result<List<Purchase>>) -> Unit)? = null
	) {
		fun build() = BillingSubscription(context, skuList, onPurchaseUpdated)
	}

}
