/*
 * Holds a login response: a token, an access token read from access_token, and the user.
 */
package com.raltefen

import com.google.gson.annotations.SerializedName

data class MfaLoginData(
    val token: String? = null,
    @SerializedName("access_token") val accessToken: String? = null,
    val user: MfaUser? = null
)
