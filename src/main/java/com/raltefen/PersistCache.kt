package com.raltefen

import com.google.gson.Gson
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private suspend fun persistCacheLater() {
    // Waits before taking the snapshot, so changes made during the delay land in a single write.
    delay(1500)
    // Errors and the running flag are transient and are reset before saving.
    val snapshot = CatalogStore.mutable.value.copy(errors = emptyMap(), running = false)
    withContext(Dispatchers.IO) {
        // Held for the whole write so two saves never write the file at once.
        CatalogStore.cacheLock.withLock {
            val file = CatalogStore.cache ?: return@withLock
            var stream: FileOutputStream? = null
            try {
                stream = file.startWrite()
                val writer = stream.writer(Charsets.UTF_8).buffered()
                Gson().toJson(snapshot, writer)
                writer.flush()
                file.finishWrite(stream)
            } catch (_: Exception) {
                // Roll back the partial write; cache failures are ignored.
                file.failWrite(stream)
            }
        }
    }
}
