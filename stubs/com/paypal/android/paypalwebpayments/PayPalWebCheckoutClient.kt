// Stand-in for PayPal's web checkout client (billing; not served): start() hands back an auth state as if the browser opened, and a return to the app's URL scheme always finishes Canceled, so no order is ever approved or paid.
package com.paypal.android.paypalwebpayments

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.paypal.android.corepayments.CoreConfig
import com.paypal.android.corepayments.PayPalSDKError
import java.util.UUID

enum class PayPalWebCheckoutFundingSource { PAYPAL, PAY_LATER, PAYPAL_CREDIT }

class PayPalWebCheckoutRequest(val orderId: String, val fundingSource: PayPalWebCheckoutFundingSource = PayPalWebCheckoutFundingSource.PAYPAL)

sealed class PayPalPresentAuthChallengeResult {
    class Success(val authState: String) : PayPalPresentAuthChallengeResult()
    class Failure(val error: PayPalSDKError) : PayPalPresentAuthChallengeResult()
}

sealed class PayPalWebCheckoutFinishStartResult {
    class Success(val orderId: String?, val payerId: String?) : PayPalWebCheckoutFinishStartResult()
    class Canceled(val orderId: String?) : PayPalWebCheckoutFinishStartResult()
    class Failure(val error: PayPalSDKError, val orderId: String?) : PayPalWebCheckoutFinishStartResult()
    object NoResult : PayPalWebCheckoutFinishStartResult()
}

class PayPalWebCheckoutClient(activity: FragmentActivity, private val config: CoreConfig, private val urlScheme: String) {
    private val started = mutableMapOf<String, String>()

    fun start(activity: FragmentActivity, request: PayPalWebCheckoutRequest): PayPalPresentAuthChallengeResult {
        if (request.orderId.isBlank()) return PayPalPresentAuthChallengeResult.Failure(PayPalSDKError(1, "Missing order id"))
        val authState = UUID.randomUUID().toString()
        started[authState] = request.orderId
        return PayPalPresentAuthChallengeResult.Success(authState)
    }

    /**
     * Reads only the returned link's scheme and the stored auth state, whereas the PayPal SDK also
     * reads the order and payer IDs from the link's query to report Success.
     */
    fun finishStart(intent: Intent, authState: String): PayPalWebCheckoutFinishStartResult {
        if (intent.data?.scheme != urlScheme) return PayPalWebCheckoutFinishStartResult.NoResult
        val orderId = started.remove(authState)
            ?: return PayPalWebCheckoutFinishStartResult.Failure(PayPalSDKError(2, "Unknown auth state"), null)
        return PayPalWebCheckoutFinishStartResult.Canceled(orderId)
    }
}
