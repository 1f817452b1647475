// Stand-in for Stripe's PaymentSheet (billing): no card form and no payment here; presenting the sheet answers Canceled on the main thread, so nothing is ever paid.
package com.stripe.android.paymentsheet

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity

class PaymentSheet(private val activity: ComponentActivity, private val callback: (PaymentSheetResult) -> Unit) {
    class Configuration(val merchantDisplayName: String, val customer: CustomerConfiguration? = null)
    class CustomerConfiguration(val id: String, val ephemeralKeySecret: String)

    fun presentWithPaymentIntent(paymentIntentClientSecret: String, configuration: Configuration? = null) {
        Handler(Looper.getMainLooper()).post { if (!activity.isDestroyed) callback(PaymentSheetResult.Canceled) }
    }
}

sealed class PaymentSheetResult {
    object Completed : PaymentSheetResult()
    object Canceled : PaymentSheetResult()
    class Failed(val error: Throwable) : PaymentSheetResult()
}
