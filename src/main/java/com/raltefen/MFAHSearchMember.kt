/*
 * Data holder for a member search result; only profileImage may be null.
 */
package com.raltefen

data class MFAHSearchMember(
    val firebaseUid: String,
    val displayName: String,
    val profileImage: String? = null
)
