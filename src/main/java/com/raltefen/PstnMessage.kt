/*
 * One phone message with its parties, text, direction, time and optional media links.
 */
package com.raltefen

data class PstnMessage(
    val id: String,
    val from: String,
    val to: String,
    val text: String,
    val direction: String,
    val timestamp: Long,
    val mediaUrls: List<String> = emptyList()
)
