/*
 * Holds a person's name, role and biography, each defaulting to empty.
 */
package com.raltefen

data class CreatorPerson(
    val name: String = "",
    val role: String = "",
    val biography: String = ""
)
