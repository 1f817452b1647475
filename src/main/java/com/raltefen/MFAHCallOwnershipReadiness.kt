/*
 * Combines six independence and cleanup flags into one readiness verdict; every flag defaults to
 * false, so a default Status is ready only after each one is set true.
 */
package com.raltefen

object MFAHCallOwnershipReadiness {
    data class Status(
        val mediaIndependent: Boolean = false,
        val signalingIndependent: Boolean = false,
        val telecomIndependent: Boolean = false,
        val audioIndependent: Boolean = false,
        val foregroundServiceReady: Boolean = false,
        val activityReferencesCleared: Boolean = false
    )

    fun isReady(status: Status): Boolean =
        status.mediaIndependent &&
            status.signalingIndependent &&
            status.telecomIndependent &&
            status.audioIndependent &&
            status.foregroundServiceReady &&
            status.activityReferencesCleared
}
