/*
 * Runs as an instrumentation that connects to the playback service through the platform
 * MediaBrowser and checks its browse tree. Work runs on the thread started by start(). Browser
 * construction, connect, subscribe and disconnect are posted to the main thread. Callbacks report
 * back through CountDownLatch objects and a shared error string, and each wait is capped at 30
 * seconds. The outcome goes to finish: code 0 with the listed children, or code 1 with the error
 * message.
 */
package com.raltefen

import android.app.Instrumentation
import android.content.ComponentName
import android.media.browse.MediaBrowser
import android.os.Bundle
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Connects to [MfahPlaybackService] through the platform [MediaBrowser] and
 * verifies the children of the root and music browse nodes.
 */
class LegacyAutomotiveProbe : Instrumentation() {
    override fun onCreate(arguments: Bundle?) {
        super.onCreate(arguments)
        // start() runs onStart on a new thread, so onCreate returns without blocking.
        start()
    }

    override fun onStart() {
        val latch = CountDownLatch(1)
        // Either callback sets this on the main thread. A non-null value means the step failed,
        // even though the latch was released.
        var error: String? = null
        lateinit var browser: MediaBrowser

        runOnMainSync {
            browser = MediaBrowser(
                targetContext,
                ComponentName(targetContext, MfahPlaybackService::class.java),
                object : MediaBrowser.ConnectionCallback() {
                    override fun onConnected() {
                        latch.countDown()
                    }

                    override fun onConnectionFailed() {
                        error = "Connection failed"
                        latch.countDown()
                    }
                },
                null,
            )
            browser.connect()
        }

        val results = Bundle()
        try {
            // await returns false after 30 seconds with no callback, which gives the timeout
            // message. A failure callback also releases the latch, so error is checked as well.
            if (!latch.await(30, TimeUnit.SECONDS) || error != null) {
                throw IllegalStateException(error ?: "Connection timeout")
            }

            for (parentId in listOf("mfah:root", "mfah:music")) {
                val browseLatch = CountDownLatch(1)
                var children = emptyList<String>()
                runOnMainSync {
                    browser.subscribe(
                        parentId,
                        object : MediaBrowser.SubscriptionCallback() {
                            override fun onChildrenLoaded(parentId: String, list: MutableList<MediaBrowser.MediaItem>) {
                                // Items with a null media id are dropped and are not counted
                                // against the expected list.
                                children = list.mapNotNull { it.mediaId }
                                browseLatch.countDown()
                            }

                            override fun onError(parentId: String) {
                                error = "Browse failed: $parentId"
                                browseLatch.countDown()
                            }
                        },
                    )
                }
                if (!browseLatch.await(30, TimeUnit.SECONDS) || error != null) {
                    throw IllegalStateException(error ?: "Browse timeout: $parentId")
                }

                val expected = if (parentId == "mfah:root") {
                    listOf("mfah:music", "mfah:radio", "mfah:podcasts", "mfah:library")
                } else {
                    listOf("mfah:artists", "mfah:albums", "mfah:songs", "mfah:playlists")
                }
                // Only presence is checked, so extra children and any order still pass.
                check(children.containsAll(expected)) { "Missing children: $children" }
                // No reel, social or video entries may appear in the browse tree.
                check(children.none { it.contains("reel") || it.contains("social") || it.contains("video") })
                results.putString(parentId, children.joinToString())
            }

            results.putString("result", "PASS_PLATFORM_BROWSER; vehicle host NOT TESTED")
            finish(0, results)
        } catch (exception: Exception) {
            results.putString("error", exception.message)
            finish(1, results)
        } finally {
            // Runs after finish on both the pass and the fail path.
            runOnMainSync { browser.disconnect() }
        }
    }
}
