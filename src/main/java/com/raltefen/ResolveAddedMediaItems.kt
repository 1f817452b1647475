/*
 * Turns the items a controller asks to add into playable items and delivers them through a
 * caller-supplied future. Track selection for that controller is updated first. Each item is then
 * kept, resolved or dropped.
 */
package com.raltefen

import android.os.Process
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

                internal suspend fun MfahPlaybackService.CatalogSessionCallback.resolveAddedMediaItems(
                    service: MfahPlaybackService,
                    mediaItems: MutableList<MediaItem>,
                    controller: MediaSession.ControllerInfo,
                    future: SettableFuture<MutableList<MediaItem>>,
                ) {
                    try {
                        withContext(Dispatchers.Main) {
                            service.applyTrackSelection(controller)
                        }
                        val out = ArrayList<MediaItem>()
                        for (item in mediaItems) {
                            val localConfig = item.localConfiguration
                            // Items from this app that already carry a URI are kept as they are,
                            // unless running on an automotive device.
                            if (localConfig?.uri != null &&
                                controller.uid == Process.myUid() &&
                                !service.automotiveDevice
                            ) {
                                out.add(item)
                                continue
                            }
                            // The item is resolved by mediaId, first through the library with the
                            // controller's video permission. The automotive resolver is tried only
                            // when the library returns null.
                            val resolved = library.resolve(
                                item.mediaId,
                                videoAllowed(controller),
                            ) ?: service.automotiveCatalogResolver.resolve(item.mediaId)
                            // An id that neither source resolves is dropped. For example, three
                            // items with one unknown id yield two.
                            if (resolved != null) out.add(resolved)
                        }
                        future.set(out)
                    } catch (cancelled: CancellationException) {
                        // This catch must come before the generic one. CancellationException is
                        // itself an Exception and would otherwise be logged and answered with an
                        // empty list.
                        future.cancel(false)
                    } catch (error: Exception) {
                        Log.e(
                            "MFAH_CATALOG_PLAYER",
                            "layer=AUTOMOTIVE_CATALOG_RESOLVE",
                            error,
                        )
                        // Any other failure discards items that were already resolved.
                        future.set(ArrayList())
                    }
                }
