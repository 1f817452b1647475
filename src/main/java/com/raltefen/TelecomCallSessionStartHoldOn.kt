/*
 * Tells the session's listener the call went on hold, passing true.
 */
package com.raltefen

internal fun TelecomCallSession.notifyHoldOn() = listener.onTelecomHold(true)
