/*
 * Groups four optional image fields by size, each defaulting to null.
 */
package com.raltefen

data class MfaMedia(
    val thumbnail: String? = null,
    val medium: String? = null,
    val large: String? = null,
    val cover: String? = null 
)
