/*
 * Holds a user record for Gson, mapping the profile_image key onto profileImage.
 */
package com.raltefen

import com.google.gson.annotations.SerializedName

data class MfaUser(
    val id: Int?,
    val name: String?,
    val email: String?,
    val phone: String? = null,
    @SerializedName("profile_image")
    val profileImage: String? = null
)
