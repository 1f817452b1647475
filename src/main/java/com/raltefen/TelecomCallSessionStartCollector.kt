/*
 * Suspends while collecting currentCallEndpoint, passing each endpoint to onCurrentEndpoint.
 */
package com.raltefen

import androidx.core.telecom.CallControlScope

internal suspend fun TelecomCallSession.collectCurrentEndpoint(cc: CallControlScope) {
    cc.currentCallEndpoint.collect { onCurrentEndpoint(it) }
}
