/*
 * Handles a browser's search request by computing only the number of matches and notifying that
 * browser of it. The browser then fetches the items through the separate search-result request.
 */
package com.raltefen

import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.guava.future
import kotlinx.coroutines.withContext

                internal fun MfahPlaybackService.CatalogSessionCallback.onSearch(
                    session: MediaLibraryService.MediaLibrarySession,
                    browser: MediaSession.ControllerInfo,
                    query: String,
                    params: MediaLibraryService.LibraryParams?,
                ): ListenableFuture<LibraryResult<Void>> = scope.future {
                    // The full search runs here only to get its size. search is called again when
                    // the browser asks for the result pages.
                    val count = search(query).size
                    // The session is notified on the main thread.
                    withContext(Dispatchers.Main) {
                        // The returned future completes only after this notification has been
                        // posted.
                        session.notifySearchResultChanged(browser, query, count, params)
                    }
                    LibraryResult.ofVoid()
                }
