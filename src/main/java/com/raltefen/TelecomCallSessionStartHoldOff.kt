/*
 * Tells the session's listener that hold has ended, passing false.
 */
package com.raltefen

internal fun TelecomCallSession.notifyHoldOff() = listener.onTelecomHold(false)
