/*
 * Answers a browser's request for a catalog node's children. The work runs in a coroutine on the
 * callback's scope, and the returned ListenableFuture completes with the result.
 */
package com.raltefen

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.guava.future

                internal fun MfahPlaybackService.CatalogSessionCallback.onGetChildren(
                    browser: MediaSession.ControllerInfo,
                    parentId: String,
                    page: Int,
                    pageSize: Int,
                    params: MediaLibraryService.LibraryParams?,
                ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = scope.future {
                    // Video permission is checked for each requesting browser, so two controllers
                    // can get different lists for the same parentId.
                    val items = library.children(parentId, videoAllowed(browser))
                    // The full child list is fetched first and then cut to the requested page. The
                    // browser's params are passed back with the result.
                    LibraryResult.ofItemList(this@onGetChildren.page(items, page, pageSize), params)
                }
