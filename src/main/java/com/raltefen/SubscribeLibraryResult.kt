/*
 * Answers a browser's subscription to a parent node. It counts that node's children, including
 * video items only if the callback allows video for this browser, and sends the count to that
 * browser on the main thread.
 */
package com.raltefen

import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun subscribeLibraryResult(
    callback: MfahPlaybackService.CatalogSessionCallback,
    parentId: String,
    browser: MediaSession.ControllerInfo,
    session: MediaLibraryService.MediaLibrarySession,
    params: MediaLibraryService.LibraryParams?
): LibraryResult<Void> {
    val library = callback.library
    val includeVideo = callback.videoAllowed(browser)
    val childCount = library.children(parentId, includeVideo).size
    withContext(Dispatchers.Main) {
        session.notifyChildrenChanged(browser, parentId, childCount, params)
    }
    // The result itself is empty; the browser learns the count only through the notification.
    return LibraryResult.ofVoid()
}
