/*
 * Stores the new current endpoint, then republishes the route via publishRoute.
 */
package com.raltefen

import androidx.core.telecom.CallEndpointCompat

internal fun TelecomCallSession.onCurrentEndpoint(value: CallEndpointCompat) {
    current = value
    publishRoute()
}
