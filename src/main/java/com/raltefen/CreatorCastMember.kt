/*
 * A cast credit pairing a name with a character, both defaulting to empty.
 */
package com.raltefen

data class CreatorCastMember(
    val name: String = "",
    val character: String = ""
)
