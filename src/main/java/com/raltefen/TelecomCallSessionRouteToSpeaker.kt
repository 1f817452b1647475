package com.raltefen

import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat

/**
 * Returns without telling the caller whether the endpoint actually changed.
 */
internal suspend fun CallControlScope.routeToSpeaker(endpoint: CallEndpointCompat) {
    // Best effort: a refused route change is ignored.
    runCatching { requestEndpointChange(endpoint) }
}
