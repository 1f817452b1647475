/*
 * Carries one plan's identity, display text, price and fee strings, currency, type and feature
 * list as an immutable value.
 */
package com.raltefen

data class MfahPlan(
    val id: String,
    val name: String,
    val description: String,
    val monthlyPrice: String,
    val currency: String,
    val type: String,
    val features: List<String>,
    val stripePriceId: String = "",
    val activationFee: String = "0.00"
)
