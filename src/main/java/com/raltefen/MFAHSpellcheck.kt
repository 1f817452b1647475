/*
 * Walks a view tree and turns on suggestions, autocorrect and sentence capitalization in plain
 * text fields. enableIn recurses into every ViewGroup. enable changes only text-class fields with
 * the normal, short-message or long-message variation, so passwords, emails and other variations
 * keep their settings.
 */
package com.raltefen

import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

object MFAHSpellcheck {
    /** Enables Android's suggestion/autocorrect without forcing a platform spellchecker. */
    fun enableIn(root: View) {
        if (root is EditText) enable(root)
        if (root is ViewGroup) for (index in 0 until root.childCount) enableIn(root.getChildAt(index))
    }

    private fun enable(edit: EditText) {
        val existing = edit.inputType
        // `and` binds tighter than `!=`, so this compares the masked class.
        if (existing and InputType.TYPE_MASK_CLASS != InputType.TYPE_CLASS_TEXT) return
        val variation = existing and InputType.TYPE_MASK_VARIATION
        val allowed = variation == InputType.TYPE_TEXT_VARIATION_NORMAL ||
                variation == InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE ||
                variation == InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
        if (!allowed) return
        // Clears the no-suggestions flag and keeps every other existing bit.
        var next = existing and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS.inv()
        next = next or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        // inputType is assigned only when the bits actually changed, avoiding a redundant setter
        // call.
        if (next != existing) edit.inputType = next
    }
}
