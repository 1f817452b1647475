/*
 * Looks up a single catalog item by id, asynchronously on the callback's scope. It applies the
 * requesting browser's video permission.
 */
package com.raltefen

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaSession
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.guava.future

                internal fun MfahPlaybackService.CatalogSessionCallback.onGetItem(
                    browser: MediaSession.ControllerInfo,
                    mediaId: String,
                ): ListenableFuture<LibraryResult<MediaItem>> = scope.future {
                    // An id that the library cannot find becomes a bad-value error result, not a
                    // failed future.
                    library.item(mediaId, videoAllowed(browser))
                        ?.let { LibraryResult.ofItem(it, null) }
                        ?: LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
                }
