/*
 * Defines three moderation states: pending, approved and rejected.
 */
package com.raltefen

enum class MfahModerationStatus {
    PENDING,
    APPROVED,
    REJECTED
}
