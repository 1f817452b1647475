/*
 * Resumes the call via setActive; a failure is logged, not thrown.
 */
package com.raltefen

import android.util.Log

import androidx.core.telecom.CallControlScope

internal suspend fun CallControlScope.resume() {
    runCatching { setActive() }.onFailure { Log.w("MfahTelecom", "Resume failed: ${it.message}") }
}
