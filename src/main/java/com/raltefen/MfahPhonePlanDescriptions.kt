package com.raltefen

/** The text shown under a plan's name: the catalog's own description, else one made from its type and features. */
object MfahPhonePlanDescriptions {
    fun forPlan(plan: MfahPlan): String {
        if (plan.description.isNotBlank()) return plan.description
        val kind = when (plan.type) {
            "PHONE" -> "MFAH Phone line with a real phone number for calls and messages."
            "EFAX" -> "MFAH eFax number to send and receive documents."
            "VEHICLE" -> "Palmer Automotive Connect for your vehicle."
            "FEE" -> "One-time service charge."
            else -> "MFAH Phone service."
        }
        return if (plan.features.isEmpty()) kind else "$kind Includes ${plan.features.joinToString(", ")}."
    }
}
