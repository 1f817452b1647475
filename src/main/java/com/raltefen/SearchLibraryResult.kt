/*
 * Runs a catalog search through the session callback and sends only the number of hits to the
 * browser that searched. It then returns an empty success result.
 */
package com.raltefen

import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun searchLibraryResult(
    callback: MfahPlaybackService.CatalogSessionCallback,
    query: String,
    session: MediaLibraryService.MediaLibrarySession,
    browser: MediaSession.ControllerInfo,
    params: MediaLibraryService.LibraryParams?
): LibraryResult<Void> {
    val resultCount = callback.search(query).size
    // The notification is switched to the main dispatcher, while the search itself runs in the
    // caller's context.
    withContext(Dispatchers.Main) {
        session.notifySearchResultChanged(browser, query, resultCount, params)
    }
    return LibraryResult.ofVoid()
}
