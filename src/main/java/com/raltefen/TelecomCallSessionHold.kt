/*
 * Holds the call via setInactive; a failure is logged, not thrown.
 */
package com.raltefen

import android.util.Log

import androidx.core.telecom.CallControlScope

internal suspend fun CallControlScope.hold() {
    runCatching { setInactive() }.onFailure { Log.w("MfahTelecom", "Hold failed: ${it.message}") }
}
