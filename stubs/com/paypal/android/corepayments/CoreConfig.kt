// Stand-in for PayPal's core payments configuration and error types (billing; the PayPal SDK is not served): plain values.
package com.paypal.android.corepayments

enum class Environment { LIVE, SANDBOX }

class CoreConfig(val clientId: String, val environment: Environment = Environment.SANDBOX)

class PayPalSDKError(val code: Int, val errorDescription: String) : Exception(errorDescription)
