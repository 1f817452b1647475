/*
 * Returns one page of search results for a browser. The page is computed in a coroutine on the
 * callback's scope and delivered as a ListenableFuture.
 */
package com.raltefen

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.guava.future

                internal fun MfahPlaybackService.CatalogSessionCallback.onGetSearchResult(
                    browser: MediaSession.ControllerInfo,
                    query: String,
                    page: Int,
                    pageSize: Int,
                    params: MediaLibraryService.LibraryParams?,
                ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = scope.future {
                    // The whole result set is searched on every call and then cut to the requested
                    // page. No per-browser video check is applied here.
                    LibraryResult.ofItemList(this@onGetSearchResult.page(search(query), page, pageSize), params)
                }
