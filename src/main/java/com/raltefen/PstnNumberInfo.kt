/*
 * One phone number offer with its prices, currency, location, capability flags and type; optional
 * fields default to null, false or empty.
 */
package com.raltefen

data class PstnNumberInfo(
    val phoneNumber: String,
    val monthlyPrice: String?,
    val setupFee: String?,
    val currency: String,
    val city: String? = null,
    val state: String? = null,
    val voice: Boolean = false,
    val sms: Boolean = false,
    val mms: Boolean = false,
    val numberType: String = ""
)
