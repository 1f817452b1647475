package com.raltefen

import android.telecom.DisconnectCause

import androidx.core.telecom.CallControlScope

/**
 * Wraps the raw cause code in a DisconnectCause before disconnecting.
 */
internal suspend fun CallControlScope.endCall(cause: Int) {
    // Best effort: a failed disconnect is ignored.
    runCatching { disconnect(DisconnectCause(cause)) }
}
