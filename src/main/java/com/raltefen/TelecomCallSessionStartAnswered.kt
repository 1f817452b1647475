/*
 * Forwards an answered call to the session's listener via onTelecomAnswered.
 */
package com.raltefen

internal fun TelecomCallSession.notifyAnswered() = listener.onTelecomAnswered()
