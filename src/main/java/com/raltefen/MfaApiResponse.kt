/*
 * Wraps a parsed payload of any type T with a status and optional messages.
 */
package com.raltefen

import com.google.gson.annotations.SerializedName

/**
 * errorMessage is Any?, so it may hold a string or a nested object.
 */
data class MfaApiResponse<T>(
    val status: Int?,
    val data: T?,
    val message: String? = null,
    @SerializedName("error_message") val errorMessage: Any? = null
)
