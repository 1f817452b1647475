/*
 * Tracks two independent reasons to keep a call on hold, an intentional hold and lost audio focus,
 * and each setter returns whether either reason still applies.
 */
package com.raltefen

class MFAHCallFocusHoldGuard {
    private var intentionalHold = false
    private var focusLost = false

    val shouldRemainHeld: Boolean
        get() = intentionalHold || focusLost

    fun setIntentionalHold(held: Boolean): Boolean {
        intentionalHold = held
        return shouldRemainHeld
    }

    fun onFocusLost(): Boolean {
        focusLost = true
        return shouldRemainHeld
    }

    fun onFocusGained(): Boolean {
        focusLost = false
        return shouldRemainHeld
    }
}
