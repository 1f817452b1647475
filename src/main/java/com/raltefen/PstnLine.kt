package com.raltefen

/** A phone line with its number, plan and status. */
data class PstnLine(val id: String, val phoneNumber: String, val plan: String, val status: String)
