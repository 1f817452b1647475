/*
 * Loads a Gson-serialized State from the cache file and adopts its sections and details only when
 * none are loaded yet; any failure leaves the state untouched.
 */
package com.raltefen

import com.google.gson.Gson
import kotlinx.coroutines.flow.update

private fun restoreCache() {
    try {
        val file = CatalogStore.cache ?: return
        val stream = file.openRead() ?: return
        val restored = stream.bufferedReader().use {
            Gson().fromJson(it, CatalogStore.State::class.java)
        } ?: return
        CatalogStore.mutable.update { current ->
            if (current.sections.isEmpty()) {
                current.copy(sections = restored.sections, details = restored.details)
            } else {
                current
            }
        }
    } catch (_: Exception) {
        // Missing or corrupt cache files are ignored.
    }
}
