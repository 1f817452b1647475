/*
 * Replaces the available endpoint list, then republishes the route through publishRoute.
 */
package com.raltefen

import androidx.core.telecom.CallEndpointCompat

internal fun TelecomCallSession.onEndpoints(list: List<CallEndpointCompat>) {
    endpoints = list
    publishRoute()
}
