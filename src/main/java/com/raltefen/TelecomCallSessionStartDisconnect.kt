/*
 * Reports a disconnect to the session's listener through onTelecomDisconnect.
 */
package com.raltefen

import android.telecom.DisconnectCause

internal fun TelecomCallSession.notifyDisconnect(cause: DisconnectCause) = listener.onTelecomDisconnect()
